/*
 * A text view that can fade out the last allowed line instead of cutting it off, measure itself
 * with a different typeface style, shrink to its widest laid-out line, show the text for a
 * translation key, and send link clicks to a listener. When text overflows configuredMaxLines and
 * a fading length is set, onLayout builds a spannable copy of textOriginal with a FadeSpan, shows
 * it, and measures and lays out again. During that pass PFLAG_EAT_REQUEST_LAYOUT stops
 * requestLayout from undoing the work. Any later requestLayout puts textOriginal back, so the fade
 * is worked out again. The translation listener is registered only while the view is attached, so
 * the key setter and the attach and detach callbacks must keep it in step.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.URLSpan
import android.text.style.UpdateAppearance
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat

import de.evlator.translation.OnTranslationTextChangeListener
import de.evlator.translation.Translatable
import de.evlator.translation.TranslationService
import de.evlator.widgets.R

import kotlin.math.ceil
import kotlin.math.max

/**
 * Public options and internal guards share one bit set in flags; textOriginal holds the caller's
 * text and textModified holds the view's own faded copy.
 */
open class TextView @JvmOverloads constructor(
    inContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(inContext, attrs, defStyleAttr), Translatable {

    /**
     * When true and the width spec is AT_MOST, onMeasure narrows the view to its widest laid-out
     * line.
     */
    var adjustViewBounds: Boolean
        get() = (this.flags and FLAG_ADJUST_VIEW_BOUNDS) != 0
        set(adjustViewBounds) {
            // Acts only when the stored bit differs from the requested value, so setting the same
            // value again causes no layout pass.
            if ((this.flags and FLAG_ADJUST_VIEW_BOUNDS != 0) == !adjustViewBounds) {
                // Kotlin infix calls group left to right, so this clears the bit first and then
                // ORs the new value in.
                flags = flags and FLAG_ADJUST_VIEW_BOUNDS.inv() or if (adjustViewBounds) FLAG_ADJUST_VIEW_BOUNDS else 0
                requestLayout()
            }
        }

    /**
     * -1 turns this off; any other value is passed to textHelper.getTypeface to pick the typeface
     * used only while measuring.
     */
    private var measureWithStyle: Int = -1
    /**
     * Kept separately because onLayout compares the real line count against it; a value of zero or
     * less turns fading off.
     */
    private var configuredMaxLines = -1
    /**
     * Non-null while the view shows its own faded copy; setText recognises that copy by reference,
     * and onMeasure and requestLayout change their behaviour while it is set.
     */
    private var textModified: CharSequence? = null
    /**
     * The text last set by a caller; requestLayout restores it and onLayout builds the faded copy
     * from it.
     */
    private var textOriginal: CharSequence = ""
    private var flags = 0
    private var onURLClickListener: OnURLClickListener? = null
    override var translationKey: String? = null
        set(translationKey) {
            if (field != translationKey) {
                if (translationKey == null) {
                    if (ViewCompat.isAttachedToWindow(this)) {
                        // field cannot be null here, because it differs from the new value, which
                        // is null.
                        TranslationService.removeOnTranslationTextChangeListener(field!!, translationListener!!)
                        // Runs before field changes, so the key still matches and the shown text
                        // is cleared to an empty string.
                        onTranslationTextChanged(field!!, null)
                    }
                    translationListener = null
                } else if (field != null) {
                    if (ViewCompat.isAttachedToWindow(this)) {
                        TranslationService.removeOnTranslationTextChangeListener(field!!, translationListener!!)
                    }
                }
                // Stored before registering so that onTranslationTextChanged's key comparison
                // matches the new key.
                field = translationKey
                if (translationKey != null && ViewCompat.isAttachedToWindow(this)) {
                    if (translationListener == null) {
                        translationListener = TranslationListener()
                    }
                    TranslationService.addOnTranslationTextChangeListener(translationKey, translationListener!!)
                    // Shows the current translation at once instead of waiting for the next
                    // change.
                    onTranslationTextChanged(translationKey, TranslationService.getText(translationKey))
                }
            }
        }

    /**
     * Gradient width in pixels at the end of the last allowed line; zero turns fading off.
     */
    private var textFadingLength = 0f
    private val textHelper: TextHelper

    init {
        // Property initializers run after the superclass constructor, which may already have set
        // text through the overridden setText, so the text is read again here.
        textOriginal = text
        val theAttri = context.theme.obtainStyledAttributes(attrs,
            R.styleable.TextView,
            defStyleAttr, 0)
        // Only attributes actually present are visited, so absent ones keep their field defaults.
        val size = theAttri.indexCount
        for (i in 0 until size) {
            val idx = theAttri.getIndex(i)
            if (idx == R.styleable.TextView_pitFontMeasureWithStyle) {
                measureWithStyle = theAttri.getInt(idx, -1)
            } else if (idx == R.styleable.TextView_android_adjustViewBounds) {
                // Written straight into flags, bypassing the property setter so construction does
                // not call requestLayout.
                this.flags = this.flags and FLAG_ADJUST_VIEW_BOUNDS.inv() or
                    if (theAttri.getBoolean(idx, false)) FLAG_ADJUST_VIEW_BOUNDS else 0
            } else if (idx == R.styleable.TextView_android_maxLines) {
                this.configuredMaxLines = theAttri.getInt(idx, -1)
            } else if (idx == R.styleable.TextView_pitCollapsible) {
                this.flags = this.flags and FLAG_COLLAPSIBLE.inv() or
                    if (theAttri.getBoolean(idx, false)) FLAG_COLLAPSIBLE else 0
            } else if (idx == R.styleable.TextView_pitTranslationKey) {
                val key = theAttri.getString(idx)
                if (key != null && key.isNotEmpty()) {
                    // The view is not attached yet, so the setter only stores the key;
                    // registration happens in onAttachedToWindow.
                    this.translationKey = key
                }
            } else if (idx == R.styleable.TextView_pitTextFadingLength) {
                this.textFadingLength = theAttri.getDimension(idx, 0f)
                if (this.textFadingLength > 0) {
                    // When fading is on, API 23+ switches to the simple break strategy, the same
                    // strategy onLayout enforces before building the faded copy.
                    if (Build.VERSION.SDK_INT >= 23 && this.breakStrategy != 0) {
                        this.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
                    }
                }
            }
        }
        theAttri.recycle()
        // Created last, after the attribute array is recycled.
        this.textHelper = TextHelper(this, attrs, defStyleAttr)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpecLocal = widthMeasureSpec
        var heightMeasureSpecLocal = heightMeasureSpec

        if (this.textModified != null) {
            // While the faded copy is shown, width is unspecified so the hand-broken lines are
            // measured unwrapped, and height is held at the current height; the measured width is
            // then set back to the current width.
            widthMeasureSpecLocal = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            heightMeasureSpecLocal = MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY)
        }
        if (Build.VERSION.SDK_INT < 16) {
            // Before API 16 a fractional text size is rounded, for example 14.6 to 15.
            if (this.paint.getTextSize() % 1 != 0f) {
                this.paint.setTextSize(Math.rint(this.paint.getTextSize().toDouble()).toFloat())
            }
        }

        // recalculate with a different font family, unless both width and height are exact
        if (this.measureWithStyle != -1 && (MeasureSpec.getMode(widthMeasureSpecLocal) != MeasureSpec.EXACTLY || MeasureSpec.getMode(heightMeasureSpecLocal) != MeasureSpec.EXACTLY)) {
            val typeface: Typeface? = this.paint.getTypeface()
            // The typeface is swapped only for measuring and restored right after, so drawing
            // still uses the original typeface.
            this.paint.setTypeface(this.textHelper.getTypeface(this.measureWithStyle))
            super.onMeasure(widthMeasureSpecLocal, heightMeasureSpecLocal)
            this.paint.setTypeface(typeface)
        } else {
            super.onMeasure(widthMeasureSpecLocal, heightMeasureSpecLocal)
        }
        if (this.textModified != null) {
            setMeasuredDimension(getWidth(), getMeasuredHeight())
        }
        // special handling if adjustViewBounds is enabled
        if (this.adjustViewBounds && MeasureSpec.getMode(widthMeasureSpecLocal) == MeasureSpec.AT_MOST) {
            if (this.getLayout() != null) {
                val laysize = this.getLayout().getLineCount()
                var maxwidth = 0f
                // Takes the widest line, rounded up; for lines of 80.2 and 95.7 this gives 96.
                for (i in 0 until laysize) {
                    val w = this.getLayout().getLineWidth(i)
                    if (w > maxwidth) {
                        maxwidth = ceil(w.toDouble()).toFloat()
                    }
                }
                // Adds the compound paddings, for example 96 + 8 + 8 = 112.
                maxwidth = (maxwidth.toInt() + (this.getCompoundPaddingLeft() + this.getCompoundPaddingRight())).toFloat()
                val compounds = this.getCompoundDrawables()
                // Indices 1 and 3 are the top and bottom compound drawables; the width is raised
                // to at least their intrinsic width.
                if (compounds[1] != null) {
                    maxwidth = max(maxwidth.toInt().toDouble(), compounds[1]!!.intrinsicWidth.toDouble()).toFloat()
                }
                if (compounds[3] != null) {
                    maxwidth = max(maxwidth.toInt().toDouble(), compounds[3]!!.intrinsicWidth.toDouble()).toFloat()
                }
                // Measures again only when the width changes; the EXACTLY spec makes the nested
                // onMeasure skip this block.
                if (maxwidth.toInt() != this.getMeasuredWidth()) {
                    this.measure(MeasureSpec.makeMeasureSpec(maxwidth.toInt(),
                        MeasureSpec.EXACTLY),
                        heightMeasureSpecLocal)
                }
            }
        }
    }

    override fun requestLayout() {
        // While the guard bit is set the request is dropped entirely, so onLayout's own setText
        // and breakStrategy changes cannot restore the original text.
        if ((this.flags and PFLAG_EAT_REQUEST_LAYOUT) == 0) {
            if (this.textModified != null) {
                // Cleared before setText so that a layout request made inside that call does not
                // enter this branch again.
                this.textModified = null
                super.setText(this.textOriginal)
            }
            super.requestLayout()
        }
    }

    override fun setMaxLines(maxlines: Int) {
        // Recorded because onLayout needs the configured limit to detect overflow.
        this.configuredMaxLines = maxlines
        super.setMaxLines(maxlines)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The nested measure and layout calls below re-enter onLayout; this guard stops them after
        // super has run.
        if ((this.flags and PFLAG_IN_LAYOUT) != 0) {
            return
        }
        this.flags = this.flags or PFLAG_IN_LAYOUT

        if (this.textModified == null && this.configuredMaxLines > 0 && this.textFadingLength > 0) {
            var l = this.getLayout()
            // The layout holds every line even when maxLines limits the height, so a line count
            // above the limit means the text overflows.
            if (l != null && l.lineCount > this.configuredMaxLines) {
                // switch to BREAK_STRATEGY_SIMPLE and lay out again without triggering requestLayout()
                if ((Build.VERSION.SDK_INT >= 23) && (this.breakStrategy != Layout.BREAK_STRATEGY_SIMPLE)) {
                    // Setting breakStrategy would normally request a layout and restore the text,
                    // so the request is swallowed while the view measures and lays out again at
                    // its current bounds.
                    this.flags = this.flags or PFLAG_EAT_REQUEST_LAYOUT
                    this.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE

                    this.measure(
                        MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY))
                    this.layout(left, top, right, bottom)

                    this.flags = this.flags and PFLAG_EAT_REQUEST_LAYOUT.inv()
                    l = this.getLayout()
                }

                val stringBuilder = SpannableStringBuilder(this.textOriginal)

                if ((this.flags and FLAG_COLLAPSIBLE) == 0) {
                    var insert = 0
                    // Hard breaks go in after each of the first configuredMaxLines-1 lines, last
                    // line first, so earlier offsets stay valid; insert tracks the net characters
                    // added before the last allowed line.
                    for (i in this.configuredMaxLines - 2 downTo 0) {
                        val end = l.getLineVisibleEnd(i)
                        stringBuilder.insert(end, "\n")
                        insert++
                        while (true) {
                            val x = end + 1
                            // Removes the spaces that follow the new break; with one space after
                            // each line end every insert is cancelled and the offset stays 0.
                            if (!Character.isSpaceChar(stringBuilder.get(x))) {
                                break
                            }
                            stringBuilder.delete(x, x + 1)
                            insert--
                        }
                    }
                    // create fading span
                    val width = (right - left - this.compoundPaddingLeft - this.compoundPaddingRight).toFloat()
                    // The gradient runs over the last textFadingLength pixels of the content
                    // width, for example from 260 to 300 for width 300 and fade 40.
                    val span = FadeSpan(width - this.textFadingLength, width)

                    // Covers the last allowed line, shifted by insert, through the end; that line
                    // now holds all the rest of the text.
                    stringBuilder.setSpan(span, l.getLineStart(this.configuredMaxLines - 1) + insert, stringBuilder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                    this.flags = this.flags or PFLAG_EAT_REQUEST_LAYOUT
                    this.textModified = stringBuilder
                    // Calling super bypasses this class's setText, so textModified stays set; the
                    // unspecified width lets the last line run past the view edge and fade out.
                    super.setText(stringBuilder, BufferType.SPANNABLE)

                    this.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY))
                    this.layout(left, top, right, bottom)

                    this.flags = this.flags and PFLAG_EAT_REQUEST_LAYOUT.inv()
                    this.invalidate()
                } else {
                    // Collapsible text is not broken by hand; the fade is placed at the right end
                    // of the last allowed line, for example from 210 to 250 when the line starts
                    // at 0 and is 250 wide with a fade of 40.
                    val x = l.getPrimaryHorizontal(l.getLineStart(this.configuredMaxLines - 1))
                    val span = FadeSpan(x + l.getLineWidth(this.configuredMaxLines - 1) - this.textFadingLength, x + l.getLineWidth(this.configuredMaxLines - 1))

                    stringBuilder.setSpan(span, l.getLineStart(this.configuredMaxLines - 1), l.getText().length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                    this.flags = this.flags or PFLAG_EAT_REQUEST_LAYOUT
                    super.setText(stringBuilder, BufferType.SPANNABLE)
                    this.flags = this.flags and PFLAG_EAT_REQUEST_LAYOUT.inv()
                }
            }
        }

        this.flags = this.flags and PFLAG_IN_LAYOUT.inv()
    }

    override fun setText(text: CharSequence?, type: BufferType) {
        var type1 = type
        // Null becomes an empty string.
        var text: CharSequence = if (text != null) text else ""
        // Text other than the view's own faded copy (compared by reference) is new caller text, so
        // the copy is dropped and the text recorded; passing the copy back is skipped if its
        // content equals the original.
        if (text !== this.textModified) {
            this.textModified = null
            this.textOriginal = text
        } else if (TextUtils.equals(text, this.textOriginal)) {
            return
        }
        super.setText(text, type1)
        // Read again because the superclass may have wrapped the text or added link spans.
        text = this.text

        // Link spans are replaced only when autoLink is on.
        if (this.autoLinkMask == 0) return
        if (type1 == BufferType.SPANNABLE && text is Spanned) {
            if ((text as? Spanned)!!.getSpans(0, text.length, URLSpan::class.java).isNotEmpty()) {
                if (text is Spannable) {
                    var unlink = true
                    for (tempSpan in text.getSpans(0, text.length, URLSpan::class.java)) {
                        // Each URLSpan is swapped for a subclass chosen by the "mailto:" prefix,
                        // keeping its range and flags; the array is fetched before the loop, so
                        // new spans are not visited.
                        val span = if (tempSpan.getURL().startsWith("mailto:")) {
                            MailToURLSpan(tempSpan.getURL())
                        } else {
                            SimpleURLSpan(tempSpan.getURL())
                        }
                        val start = text.getSpanStart(tempSpan)
                        val end = text.getSpanEnd(tempSpan)
                        val flags = text.getSpanFlags(tempSpan)
                        text.removeSpan(tempSpan)
                        text.setSpan(span, start, end, flags)
                        unlink = false
                    }
                    if (unlink) {
                        for (tempSpan in (text as Spanned).getSpans(0, text.length, URLSpan::class.java)) {
                            val span = if (tempSpan.getURL().startsWith("mailto:")) {
                                MailToURLSpan(tempSpan.getURL())
                            } else {
                                SimpleURLSpan(tempSpan.getURL())
                            }
                            val start = (text as Spanned).getSpanStart(tempSpan)
                            val end = (text as Spanned).getSpanEnd(tempSpan)
                            val flags = (text as Spanned).getSpanFlags(tempSpan)
                            text.removeSpan(tempSpan)
                            text.setSpan(span, start, end, flags)
                            unlink = false
                        }
                    }
                    if (!unlink) {
                        // LinkMovementMethod is needed for taps to reach the spans' onClick.
                        this.movementMethod = LinkMovementMethod.getInstance()
                    }
                }
            }
        }
    }

    fun setOnURLClickListener(onURLClickListener: OnURLClickListener?) {
        this.onURLClickListener = onURLClickListener
    }

    fun getOnURLClickListener(): OnURLClickListener? {
        return this.onURLClickListener
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Lets the helper react to pressed and other state changes after the superclass has
        // updated.
        this.textHelper.drawableStateChanged()
    }

    override fun onDraw(canvas: Canvas) {
        // The helper draws before and after the normal text drawing.
        this.textHelper.onPreDraw(canvas)
        super.onDraw(canvas)
        this.textHelper.onPostDraw(canvas)
    }

    private fun onTranslationTextChanged(key: String, value: CharSequence?) {
        // Updates for any other key are ignored; a null value shows an empty string.
        if (TextUtils.equals(this.translationKey, key)) {
            this.text = if (value != null) value else ""
        }
    }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (this.translationKey != null) {
            // A new listener is made on each attach and dropped on detach, so none is registered
            // while the view is detached.
            translationListener = TranslationListener()
            TranslationService.addOnTranslationTextChangeListener(this.translationKey!!, translationListener!!)
            onTranslationTextChanged(this.translationKey!!, TranslationService.getText(this.translationKey!!))
        }
    }

    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (this.translationKey != null) {
            TranslationService.removeOnTranslationTextChangeListener(this.translationKey!!, translationListener!!)
            translationListener = null
        }
    }

    companion object {
        /**
         * Values 2 and 4 hold the public options; 8 and 16 are internal guards used during layout.
         */
        private const val FLAG_ADJUST_VIEW_BOUNDS = 1 shl 1
        private const val FLAG_COLLAPSIBLE = 1 shl 2
        private const val PFLAG_EAT_REQUEST_LAYOUT = 1 shl 3
        private const val PFLAG_IN_LAYOUT = 1 shl 4

        /**
         * DEFINITION of on url click listener callback's.
         */
        interface OnURLClickListener {
            /**
             * CALLED if an URL was clicked.
             *
             * @param   view    the affected view to which the text span is attached to.
             * @param   url     the url of the link.
             */
            fun onURLClick(view: View, url: String)

            /**
             * CALLED if a mail address was clicked.
             *
             * @param   view    the affected view to which the text span is attached to.
             * @param   url     the mail address.
             */
            fun onMailURLClick(view: View, url: String)
        }

        /**
         * Draws text with a horizontal gradient from the full text colour at startX to the same
         * colour with alpha cleared at endX; CLAMP keeps text before startX opaque and text after
         * endX invisible.
         */
        private class FadeSpan(private val startX: Float, private val endX: Float) : CharacterStyle(), UpdateAppearance {
            private var shader: Shader? = null
            private var shaderColor = 0
            override fun updateDrawState(tp: TextPaint) {
                // The shader is cached and rebuilt only when the paint colour changes, for example
                // on a pressed-state colour change.
                if (this.shader == null || this.shaderColor != tp.color) {
                    this.shaderColor = tp.color
                    this.shader = LinearGradient(this.startX,
                        0f,
                        this.endX,
                        0f,
                        this.shaderColor,
                        this.shaderColor and 0xFFFFFF,
                        Shader.TileMode.CLAMP)
                }
                tp.setShader(this.shader)
            }
        }

        private open class SimpleURLSpan(url: String?) : URLSpan(url) {
            override fun onClick(widget: View) {
                // Passes the click to the view's listener if one is set; otherwise the default
                // URLSpan behaviour applies.
                if (widget is TextView && widget.getOnURLClickListener() != null) {
                    widget.getOnURLClickListener()!!.onURLClick(widget, getURL())
                } else {
                    super.onClick(widget)
                }
            }
        }

        private class MailToURLSpan(url: String) : SimpleURLSpan(url) {
            override fun onClick(widget: View) {
                if (widget is TextView && widget.getOnURLClickListener() != null) {
                    // Gets the full URL, including the "mailto:" prefix.
                    widget.getOnURLClickListener()!!.onMailURLClick(widget, getURL())
                } else {
                    super.onClick(widget)
                }
            }
        }
    }

    private inner class TranslationListener : OnTranslationTextChangeListener {
        override fun onTranslationTextChanged(key: String, value: String?) {
            // The value passed in is ignored; the text is read again from TranslationService.
            this@TextView.onTranslationTextChanged(key, TranslationService.getText(key))
        }
    }

    /**
     * Declared after the init block, so its null initializer runs after it; a listener is created
     * only on attach or when the key changes while attached.
     */
    private var translationListener: TranslationListener? = null
}
