package de.evlator.widget.util

import android.content.Context
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Flags layout: bits 0-9 weight (0x3ff), bits 10-11 style (0x400 normal, 0x800 italic),
 * sign bit set if weight and style are applied relative to the current typeface.
 */
public class TypefaceStyleSpan : MetricAffectingSpan {
    private val context: Context
    private val flags: Int

    public constructor(context: Context, styleOrFlags: Int, isStyle: Boolean, append: Boolean) {
        this.context = context
        // -1 marks an unknown style; both update methods then leave the paint untouched.
        flags = if (isStyle) {
            // styleOrFlags is one of Typeface.NORMAL, BOLD, ITALIC, BOLD_ITALIC
            if (append) {
                when (styleOrFlags) {
                    // NORMAL is absolute even when appending: it resets to weight 400, upright.
                    0 -> 0x400 or 400
                    // Bold is appended as +300 weight with no style bits, so the current style is
                    // kept.
                    1 -> Int.MIN_VALUE or 300
                    2 -> Int.MIN_VALUE or 0x800
                    3 -> Int.MIN_VALUE or 0x800 or 300
                    else -> -1
                }
            } else {
                when (styleOrFlags) {
                    0 -> 0x400 or 400
                    1 -> 0x400 or 700
                    2 -> 0x800 or 400
                    3 -> 0x800 or 700
                    else -> -1
                }
            }
        } else {
            // Unless appending, a zero style or zero weight defaults to normal or 400, e.g. flags
            // 0x800 become italic 400.
            val style = styleOrFlags and 0xc00
            val weight = styleOrFlags and 0x3ff
            (if (style == 0 && !append) 0x400 else style) or
                    (if (weight == 0 && !append) 400 else weight) or
                    (if (append) Int.MIN_VALUE else 0)
        }
    }

    override fun updateMeasureState(p: TextPaint) {
        val flags = this.flags
        if (flags != -1)
            apply(context, p, flags)
    }

    override fun updateDrawState(tp: TextPaint) {
        val flags = this.flags
        if (flags != -1)
            apply(context, tp, flags)
    }

    public val isBold: Boolean
        get() = when (flags) {
            -1 -> false
            else -> when ((flags and Int.MIN_VALUE) != 0) {
                // A relative span adds weight, so any nonzero amount counts as bold.
                true -> (flags and 0x3ff) > 0
                false -> (flags and 0x3ff) >= 700
            }
        }

    public companion object {
        private fun apply(context: Context, paint: TextPaint, inFlags: Int) {
            var flags = inFlags
            val typeface = paint.typeface
            if (typeface != null) {
                // Find the entry of the current typeface
                val base = TypefaceUtil.searchEntry(typeface)
                if (base != null) {
                    // Relative flags: add the weight to the current one, keep the current style unless one is given
                    if ((flags and Int.MIN_VALUE) != 0) {
                        // Relative weights add to the current one and are capped at 1000, e.g. a
                        // base of 400 plus 300 gives 700. The result has no sign bit, so the
                        // nearest-entry search receives absolute flags.
                        flags = ((base.flags and 0x3ff) + (flags and 0x3ff)).coerceAtMost(1000) or
                                when (flags and 0xc00) {
                                    0 -> base.flags and 0xc00
                                    else -> flags and 0xc00
                                }
                    }
                    // Find the best matching typeface of the same family
                    val entry = TypefaceUtil.searchNearestEntry(base, flags)
                    // The current typeface already matches best, so the paint is left as it is.
                    if (entry == base)
                        return
                    val font = entry.getTypeface(context.assets)
                    if (font != null) {
                        if (font !== typeface)
                            paint.typeface = font
                        return
                    }
                    // Typeface could not be loaded: remove the entry and fall back to the default typeface
                    TypefaceUtil.removeEntry(entry)
                }
            }
            // Fallback: apply bold and italic to the default typeface
            val font = when ((flags and Int.MIN_VALUE) != 0) {
                // For relative flags, any added weight counts as bold, and fake bold or skew
                // already on the paint is kept as bold or italic.
                true -> Typeface.defaultFromStyle(when ((flags and 0x3ff) > 0 || paint.isFakeBoldText) {
                    true -> Typeface.BOLD
                    else -> Typeface.NORMAL
                } or when ((flags and 0xc00) == 0x800 || paint.textSkewX != 0f) {
                    true -> Typeface.ITALIC
                    else -> Typeface.NORMAL
                }
                )
                else -> Typeface.defaultFromStyle(when ((flags and 0x3ff) >= 700) {
                    true -> Typeface.BOLD
                    else -> Typeface.NORMAL
                } or when ((flags and 0xc00) == 0x800) {
                    true -> Typeface.ITALIC
                    else -> Typeface.NORMAL
                }
                )
            }
            if (font !== typeface)
                paint.typeface = font
        }
    }
}
