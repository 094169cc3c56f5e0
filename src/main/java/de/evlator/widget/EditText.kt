/*
 * Extends the AppCompat edit field so its hint, not its text, comes from TranslationService under
 * a translation key. It can hide the hint while focused, measure in a chosen font style, and run
 * TextHelper hooks around state changes and drawing. Translation registration follows attachment:
 * onAttachedToWindow and setKey add a listener while attached, and onDetachedFromWindow and setKey
 * remove it. Hint changes from translations go through updateHint. While the field is focused and
 * hiding is on, updateHint parks the value in aLastHint, so onFocusChanged can restore it when
 * focus leaves.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ViewCompat
import de.evlator.translation.OnTranslationTextChangeListener
import de.evlator.translation.Translatable
import de.evlator.translation.TranslationService
import de.evlator.widgets.R

/**
 * A custom [android.widget.EditText].
 *
 */
open class EditText @JvmOverloads constructor(inContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle): AppCompatEditText(inContext, attrs, defStyleAttr), Translatable {

    //region attributes

    private var aTranslationKey: String? = null
    override var translationKey: String?
        get() = aTranslationKey
        set(value) = setKey(value)
    private var translationListener: OnTranslationTextChangeListener? = null
    private var aMeasureWithStyle = -1
    /**
     * Holds the hint while it is hidden during focus; onFocusChanged resets it to null when focus
     * leaves.
     */
    private var aLastHint: CharSequence? = null
    /**
     * Bit set of FLAG_ constants, of which FLAG_HINT_FOCUS_HIDE is the only one read here.
     */
    private var aFlags = 0
    private val aTextHelper: TextHelper

    //endregion

    //region constructors

    init {

        val context = context

        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.EditText, defStyleAttr, 0)
        array.apply {

            val indexCount = indexCount
            for (i in 0 until indexCount) {

                val attr = getIndex(i)

                when (attr) {
                    // Clears the hide bit, then sets it again only when the attribute is true,
                    // leaving any other bits unchanged.
                    R.styleable.EditText_pitHintFocusHide -> aFlags = aFlags and FLAG_HINT_FOCUS_HIDE.inv() or if (getBoolean(attr, false)) FLAG_HINT_FOCUS_HIDE else 0
                    R.styleable.EditText_pitFontMeasureWithStyle -> aMeasureWithStyle = getInt(attr, -1)
                    R.styleable.EditText_pitTranslationKey -> {
                        val value = getString(attr)
                        if (value?.isNotEmpty() == true) {
                            // Only stores the key, since the view is not yet attached.
                            translationKey = value
                        }
                    }
                }
            }

            recycle()
        }

        aTextHelper = TextHelper(this, attrs, defStyleAttr)
    }

    //endregion

    //region methods: Translatable

    private fun setKey(value: String?) {

        if (translationKey != value) {

            if (value == null) {

                // not attached, leave nothing to do

                if (ViewCompat.isAttachedToWindow(this)) {
                    TranslationService.removeOnTranslationTextChangeListener(translationKey!!, translationListener!!)
                    // The key is still the old one, so this passes null into updateHint, which
                    // clears the visible hint or the parked copy.
                    onTranslationTextChanged(translationKey!!, null)
                }
                translationListener = null
            } else if (translationKey != null) {

                // not attached, no need to remove from service for now

                // attached, remove from service for now

                if (ViewCompat.isAttachedToWindow(this)) {
                    // The same listener instance is re-registered under the new key below when
                    // attached.
                    TranslationService.removeOnTranslationTextChangeListener(translationKey!!, translationListener!!)
                }
            }
            aTranslationKey = value

            if (value != null) {

                // not attached, leave nothing to do for now

                // attached, register listener, and we also want a quick update

                if (ViewCompat.isAttachedToWindow(this)) {
                    if (translationListener == null) {
                        translationListener = TranslationListener()
                    }
                    TranslationService.addOnTranslationTextChangeListener(value, translationListener!!)
                    // An immediate pull, so the hint reflects the new key right away.
                    onTranslationTextChanged(value, TranslationService.getText(value))
                }
            } else {

                // clean up the hint
                if (hint?.isNotEmpty() == true) {
                    // Reached whether or not the view is attached, so a detached field that drops
                    // its key still loses its translated hint.
                    updateHint(null)
                }
            }
        }
    }

    //endregion

    //region internal methods

    private fun onTranslationTextChanged(key: String, value: CharSequence?) {
        if (translationKey == key) {
            // Stale keys are ignored; for a matching key, a null value clears the hint.
            updateHint(value)
        }
    }

    //endregion

    //region overridden methods: View

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        translationKey?.let {
            translationListener = TranslationListener().also {
                listener ->
                TranslationService.addOnTranslationTextChangeListener(it, listener)
                // Each attach creates a new listener and fetches the current text.
                onTranslationTextChanged(it, TranslationService.getText(it))
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        translationKey?.let {
            key ->
            TranslationService.removeOnTranslationTextChangeListener(key, translationListener!!)
            translationListener = null
        }
    }

    //endregion

    //region overridden methods: EditText

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        aTextHelper.drawableStateChanged()
    }

    override fun onDraw(canvas: Canvas) {
        aTextHelper.onPreDraw(canvas)
        super.onDraw(canvas)
        aTextHelper.onPostDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN -> {
                val paint = getPaint()
                // Before Jelly Bean, fractional text sizes are rounded with Math.rint, so 14.6
                // becomes 15 and 14.5 becomes 14.
                if (paint.textSize % 1f != 0f) {
                    paint.textSize = Math.rint(paint.textSize.toDouble()).toFloat()
                }
            }
        }

        when {
            -1 != aMeasureWithStyle -> {
                // Unlike in Button, the measure style applies whatever the measure spec modes are;
                // the paint's own typeface is restored after super.onMeasure.
                val typeface = paint.typeface
                paint.typeface = aTextHelper.getTypeface(aMeasureWithStyle)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                paint.typeface = typeface
            }
            else -> {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    private fun updateHint(newHint: CharSequence?) {
        // When focused with hiding on, the visible hint stays empty and the new value waits in
        // aLastHint. For example, a translation that arrives while typing appears once focus
        // leaves.
        if (FLAG_HINT_FOCUS_HIDE and aFlags != 0 && isFocused) {

            // we are focused and hide while focus

            aLastHint = newHint
        } else if (!TextUtils.equals(hint, newHint)) {

            // we are not focused or don't hide while focus and the hint differs

            hint = newHint
        }
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        // Runs before super, so the hint is already swapped when the base class handles the focus
        // change.
        if (FLAG_HINT_FOCUS_HIDE and aFlags != 0) {

            // we hide hints during focus

            when {
                focused -> {

                    // we get focused

                    aLastHint = hint
                    // Gaining focus stores the current hint and empties the visible one.
                    hint = null
                }
                else -> {

                    // we lose focus

                    hint = aLastHint
                    // Losing focus restores the stored or updated hint and clears the parked copy.
                    aLastHint = null
                }
            }
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
    }

    //endregion

    //region what else

    private inner class TranslationListener: OnTranslationTextChangeListener {

        //region methods: OnTranslationTextChangeListener

        override fun onTranslationTextChanged(key: String, value: String?) {
            // Ignores the delivered value and reads the service again for the key.
            this@EditText.onTranslationTextChanged(key, TranslationService.getText(key))
        }

        //endregion
    }

    /**
     * Holds the flag bits kept in aFlags.
     */
    companion object {

        //region constants

        private const val FLAG_HINT_FOCUS_HIDE = 0x0001

        //endregion
    }

    //endregion
}
