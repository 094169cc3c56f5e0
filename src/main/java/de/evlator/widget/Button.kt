/*
 * Extends the AppCompat button so its label can come from TranslationService under a translation
 * key. It can also be measured in a separately chosen font style, and state changes and drawing
 * pass through a TextHelper. The key may be given as a styled attribute or set later. A listener
 * for it is registered with the service while the view is attached: it is added in
 * onAttachedToWindow or setKey and removed in onDetachedFromWindow or setKey. Each translation
 * update replaces the label through setText, which ignores text equal to the last text it applied.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import de.evlator.translation.OnTranslationTextChangeListener
import de.evlator.translation.Translatable
import de.evlator.translation.TranslationService
import de.evlator.widgets.R

/**
 * A custom [android.widget.Button].
 *
 */
open class Button @JvmOverloads constructor(inContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.buttonStyle): AppCompatButton(inContext, attrs, defStyleAttr), Translatable {

    //region attributes

    private var aTranslationKey: String? = null
    /**
     * Setting goes through setKey, which moves the service registration to the new key; reading
     * returns the stored key.
     */
    override var translationKey: String?
        get() = aTranslationKey
        set(value) = setKey(value)
    private var translationListener: OnTranslationTextChangeListener? = null
    /**
     * -1 means no measure style; any other value is handed to TextHelper.getTypeface during
     * onMeasure.
     */
    private var aMeasureWithStyle = -1
    /**
     * Last text passed on to the base setText, used to skip repeated identical updates such as the
     * same translation arriving twice.
     */
    private var aTextOriginal: CharSequence? = null
    private val aTextHelper: TextHelper

    //endregion

    //region constructors

    init {

        // Seeds the comparison value with the text the base constructor already applied.
        aTextOriginal = text

        val context = context

        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.Button, defStyleAttr, 0)
        array.apply {

            val indexCount = indexCount
            for (i in 0 until indexCount) {

                val attr = getIndex(i)

                when (attr) {
                    R.styleable.Button_pitFontMeasureWithStyle -> aMeasureWithStyle = getInt(attr, -1)
                    R.styleable.Button_pitTranslationKey -> {
                        val value = getString(attr)
                        if (value?.isNotEmpty() == true) {
                            // Runs setKey while the view is still detached, so the key is only
                            // stored and registration waits for onAttachedToWindow; empty strings
                            // are ignored.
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

        // Assigning the current key again does nothing.
        if (translationKey != value) {

            if (value == null) {

                // not attached, leave nothing to do

                if (ViewCompat.isAttachedToWindow(this)) {
                    // Uses the old key and its listener. The follow-up call still matches the old
                    // key, so the label is set to an empty string.
                    TranslationService.removeOnTranslationTextChangeListener(translationKey!!, translationListener!!)
                    onTranslationTextChanged(translationKey!!, null)
                }
                translationListener = null
            } else if (translationKey != null) {

                // not attached, no need to remove from service for now

                // attached, remove from service for now

                if (ViewCompat.isAttachedToWindow(this)) {
                    // When switching keys, the listener is unregistered from the old key here and,
                    // if attached, re-registered under the new key below, reusing the same
                    // instance.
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
                    // Pulls the current text at once, so the label shows the new key's translation
                    // without waiting for a change event.
                    onTranslationTextChanged(value, TranslationService.getText(value))
                }
            }
        }
    }

    //endregion

    //region overridden methods: Button

    override fun setText(text: CharSequence?, type: BufferType) {

        // Null becomes an empty string, so setText(null) and setText("") are treated alike.
        val value = text ?: ""

        // Content equal by TextUtils.equals to the last applied text leaves the view untouched.
        if (TextUtils.equals(value, aTextOriginal)) {
            return
        }

        aTextOriginal = value

        super.setText(value, type)
    }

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
                // Before Jelly Bean, a fractional text size is rounded to a whole number before
                // measuring, e.g. 14.6 becomes 15. Math.rint rounds halves to even, so 14.5
                // becomes 14.
                if (paint.textSize % 1f != 0f) {
                    paint.textSize = Math.rint(paint.textSize.toDouble()).toFloat()
                }
            }
        }

        when {
            -1 != aMeasureWithStyle && (MeasureSpec.EXACTLY != MeasureSpec.getMode(widthMeasureSpec) || MeasureSpec.EXACTLY != MeasureSpec.getMode(heightMeasureSpec)) -> {
                // This branch runs only when a measure style is set and at least one dimension is
                // not EXACTLY. The paint temporarily takes the style's typeface for
                // super.onMeasure, then gets its own typeface back, so drawing uses the original
                // one.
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

    //endregion

    //region internal methods

    private fun onTranslationTextChanged(key: String, value: CharSequence?) {
        // Updates for a key that is no longer current are ignored, e.g. a late event from a
        // replaced key.
        if (translationKey == key) {
            setText(value ?: "")
        }
    }

    //endregion

    //region overridden methods: View

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        translationKey?.let {
            // A fresh listener is created on each attach, registered under the key and followed by
            // an immediate text pull.
            translationListener = TranslationListener().also {
                listener ->
                TranslationService.addOnTranslationTextChangeListener(it, listener)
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

    //region what else

    private inner class TranslationListener: OnTranslationTextChangeListener {

        //region methods: OnTranslationTextChangeListener

        override fun onTranslationTextChanged(key: String, value: String?) {
            // The value passed in is not used; the text is read again from the service for the
            // key.
            this@Button.onTranslationTextChanged(key, TranslationService.getText(key))
        }

        //endregion
    }

    //endregion
}
