/*
 * Extends the AppCompat auto-complete field with a styled attribute that decides whether gaining
 * focus opens the suggestion drop-down. It also routes drawable-state changes and drawing through
 * a TextHelper. The mode is read once from the theme in the constructor, and afterwards it steers
 * both enoughToFilter and onFocusChanged. showDropDown is guarded, so neither path opens the popup
 * while the view is detached.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.core.view.ViewCompat
import de.evlator.widgets.R

/**
 * A custom [android.widget.AutoCompleteTextView].
 *
 */
open class AutoCompleteTextView @JvmOverloads constructor(inContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.autoCompleteTextViewStyle): AppCompatAutoCompleteTextView(inContext, attrs, defStyleAttr) {

    //region attributes

    private var aFilterOnFocus = FILTER_ON_FOCUS_NEVER
    /**
     * Built after the styled attributes are read; it receives every drawable-state change and
     * wraps each onDraw call with pre- and post-draw hooks.
     */
    private val aTextHelper: TextHelper

    //endregion

    //region constructors

    init {

        val context = context

        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.AutoCompleteTextView, defStyleAttr, 0)
        array.apply {

            val indexCount = indexCount
            for (i in 0 until indexCount) {

                val attr = getIndex(i)

                when (attr) {
                    // Unknown indices are ignored; the int is matched against the companion's
                    // FILTER_ON_FOCUS_* values, with NEVER as the fallback.
                    R.styleable.AutoCompleteTextView_pitFilterOnFocus -> aFilterOnFocus = getInt(attr, FILTER_ON_FOCUS_NEVER)
                }
            }

            // The TypedArray must be recycled once the loop is done and not touched afterwards.
            recycle()
        }

        aTextHelper = TextHelper(this, attrs, defStyleAttr)
    }

    //endregion

    //region overridden methods: AutoCompleteTextView

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        aTextHelper.drawableStateChanged()
    }

    override fun onDraw(canvas: Canvas) {
        aTextHelper.onPreDraw(canvas)
        super.onDraw(canvas)
        aTextHelper.onPostDraw(canvas)
    }

    override fun enoughToFilter(): Boolean {
        // In ALWAYS mode a focused field counts as having enough text even when empty, so
        // filtering runs with zero typed characters; in every other case the base threshold check
        // decides.
        if (aFilterOnFocus == FILTER_ON_FOCUS_ALWAYS && isFocused) {
            return true
        }
        return super.enoughToFilter()
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        if (focused) {
            when (aFilterOnFocus) {
                FILTER_ON_FOCUS_THRESHOLD -> {
                    text?.let {
                        // For example, with a threshold of 2, focusing on "ab" opens the drop-down
                        // while "a" leaves it closed; without a filter nothing is shown.
                        if (it.length >= threshold && filter != null) {
                            if (isPopupShowing) {
                                // An open popup is dismissed first so that showDropDown opens it
                                // afresh.
                                dismissDropDown()
                            }
                            showDropDown()
                        }
                    }
                }
                // Opens the drop-down on every focus gain, whatever the text length, as long as a
                // filter exists.
                FILTER_ON_FOCUS_ALWAYS -> {
                    if (filter != null) {
                        if (isPopupShowing) {
                            dismissDropDown()
                        }
                        showDropDown()
                    }
                }
            }
        }
    }

    override fun showDropDown() {

        // the popup can only be shown while attached to a window
        if (ViewCompat.isAttachedToWindow(this)) {
            super.showDropDown()
        }

    }

    //endregion

    //region what else

    companion object {

        //region constants

        private const val FILTER_ON_FOCUS_NEVER = 0x0000
        private const val FILTER_ON_FOCUS_THRESHOLD = 0x0001
        private const val FILTER_ON_FOCUS_ALWAYS = 0x0002

        //endregion
    }

    //endregion
}
