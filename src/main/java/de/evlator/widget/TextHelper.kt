package de.evlator.widget

import android.graphics.Canvas
import android.graphics.Typeface
import android.util.AttributeSet

import de.evlator.widget.util.IntStateList
import de.evlator.widget.util.TypefaceUtil

/**
 * Gives a text view the typeface of its pitFontStyle state list (weight|style flags per state,
 * e.g. another weight while pressed or selected). Built at the end of the view's init, after the
 * view's own attributes are read.
 */
internal class TextHelper(private val view: android.widget.TextView, attrs: AttributeSet?, defStyleAttr: Int) {

    private val styles: IntStateList = TypefaceUtil.loadStateListFromAttributes(view.context, attrs, defStyleAttr)

    /**
     * Flags of the typeface set last; INVALID until the first one is set.
     */
    private var style = TypefaceUtil.INVALID

    init {
        drawableStateChanged()
    }

    /**
     * Sets the typeface for the view's current drawable state when its flags differ from the last.
     */
    fun drawableStateChanged() {
        val flags = styles.getValueForState(view.drawableState)
        if (flags != style) {
            style = flags
            view.typeface = getTypeface(flags)
        }
    }

    fun getTypeface(style: Int): Typeface? {
        return TypefaceUtil.getTypeface(view.context, style)
    }

    fun onPreDraw(canvas: Canvas) {
    }

    fun onPostDraw(canvas: Canvas) {
    }
}
