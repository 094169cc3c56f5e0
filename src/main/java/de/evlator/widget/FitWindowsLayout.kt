/*
 * A ViewGroup that places every non-gone child at the top-left of its padding, offset by that
 * child's margins, and sizes itself to the largest child. On API 21 and later, when the layout
 * fits system windows, a listener stores the latest window insets and requests a layout. The next
 * measure pass then handles each child in one of two ways: a child that fits system windows has
 * the insets dispatched to it, and otherwise, if the margin fallback is on, the insets are written
 * into its margins. A per-child bit mask can drop single sides. Below API 21 every compat call is
 * empty.
 */
package de.evlator.widget

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.core.view.ViewCompat
import de.evlator.widgets.R
import kotlin.math.max

open class FitWindowsLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {
	companion object {
		/**
		 * Chosen once, when the class loads. Because the base variant does nothing, no listener is
		 * installed below API 21 and mLastInsets stays null.
		 */
		private val IMPL = if (Build.VERSION.SDK_INT < 21) CompatImplBase() else CompatImplApi21()
	}

	/**
	 * Set only by the insets listener. While it is null, onMeasure skips all inset handling.
	 */
	private var mLastInsets: WindowInsets? = null

	init {
		// This is checked only at construction, so setting fitsSystemWindows later does not
		// install the listener.
		if (ViewCompat.getFitsSystemWindows(this)) {
			IMPL.configureApplyInsets(this)
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// Insets are applied before measureChildWithMargins. Margins written here therefore feed
		// into both the child's size and its position.
		val applyInsets = mLastInsets != null && ViewCompat.getFitsSystemWindows(this)
		var maxWidth = 0
		var maxHeight = 0

		for (i in 0 until childCount) {
			val child = getChildAt(i)
			if (child.visibility != View.GONE) {
				val lp = child.layoutParams as LayoutParams
				if (applyInsets) {
					if (ViewCompat.getFitsSystemWindows(child)) {
						IMPL.dispatchChildInsets(child, mLastInsets)
					} else if (lp.useMarginFallback) {
						IMPL.applyMarginInsets(child.layoutParams as LayoutParams, mLastInsets)
					}
				}

				// The used sizes are 0 because measureChildWithMargins already subtracts padding
				// and margins itself.
				measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
				maxWidth = max(maxWidth, child.measuredWidth + lp.leftMargin + lp.rightMargin)
				maxHeight = max(maxHeight, child.measuredHeight + lp.topMargin + lp.bottomMargin)
			}
		}

		// Example: a child 100 wide with margins of 10 and 20, plus padding of 8 on each side,
		// gives 146. resolveSize then keeps that within AT_MOST or replaces it with an EXACTLY
		// size.
		setMeasuredDimension(resolveSize(max(suggestedMinimumWidth, maxWidth + paddingLeft + paddingRight), widthMeasureSpec),
							 resolveSize(max(suggestedMinimumHeight, maxHeight + paddingTop + paddingBottom), heightMeasureSpec))
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		val pl = paddingLeft
		val pt = paddingTop

		for (i in 0 until childCount) {
			val child = getChildAt(i)
			if (child.visibility != View.GONE) {
				val lp = child.layoutParams as LayoutParams
				// There is no gravity, so children overlap at the same corner. Right and bottom
				// margins only affect measurement.
				child.layout(pl + lp.leftMargin, pt + lp.topMargin, pl + lp.leftMargin + child.measuredWidth, pt + lp.topMargin + child.measuredHeight)
			}
		}
	}

	/**
	 * requestLayout makes onMeasure run again so that it picks up the new insets.
	 */
	private fun setChildInsets(insets: WindowInsets) {
		mLastInsets = insets
		requestLayout()
	}

	override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
		return p is LayoutParams
	}

	override fun generateDefaultLayoutParams(): LayoutParams {
		return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
	}

	override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
		// In the first branch p is smart-cast, which selects the margin-copying constructor.
		return if (p is ViewGroup.MarginLayoutParams) LayoutParams(p) else LayoutParams(p)
	}

	override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
		return LayoutParams(context, attrs)
	}

	class LayoutParams: ViewGroup.MarginLayoutParams {
		/**
		 * With the default of true, any child without fitsSystemWindows receives the insets as
		 * margins.
		 */
		var useMarginFallback: Boolean = true
		// bit flags of the insets to drop: 1 left, 2 top, 4 right, 8 bottom
		var eatWindowInsets: Int = 0

		constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
			val a = c.obtainStyledAttributes(attrs, R.styleable.FitWindowsLayout_Layout, 0, 0)
			useMarginFallback = a.getBoolean(R.styleable.FitWindowsLayout_Layout_layout_pitUseMarginFallback, true)
			eatWindowInsets = a.getInt(R.styleable.FitWindowsLayout_Layout_layout_pitEatWindowInsets, 0)
			a.recycle()
		}

		constructor(width: Int, height: Int) : super(width, height)
		constructor(source: ViewGroup.MarginLayoutParams) : super(source)
		constructor(source: ViewGroup.LayoutParams) : super(source)
	}

	private interface CompatImpl {
		fun configureApplyInsets(layout: FitWindowsLayout)
		fun dispatchChildInsets(child: View, insets: Any?)
		fun applyMarginInsets(lp: LayoutParams, insets: Any?)
	}
	private class CompatImplBase : CompatImpl {
		override fun configureApplyInsets(layout: FitWindowsLayout) { }
		override fun dispatchChildInsets(child: View, insets: Any?) { }
		override fun applyMarginInsets(lp: LayoutParams, insets: Any?) { }
	}

	@TargetApi(21)
	private class CompatImplApi21 : CompatImpl {
		override fun configureApplyInsets(layout: FitWindowsLayout) {
			layout.setOnApplyWindowInsetsListener(InsetsListener())
			layout.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		}

		/**
		 * The insets are non-null here, because onMeasure calls this only when mLastInsets is set.
		 * Sides are cleared in the order left, right, top, bottom. The first change copies the
		 * insets, and sides that are already 0 are skipped. Example: mask 0x05 on (10, 24, 10, 0)
		 * gives (0, 24, 0, 0).
		 */
		override fun dispatchChildInsets(child: View, insets: Any?) {
			val windowInsets = insets as WindowInsets?
			val lp = child.layoutParams as LayoutParams
			var childInsets = windowInsets

			if (lp.eatWindowInsets != 0) {
				if (0 != lp.eatWindowInsets and 0x01) {
					if (0 != childInsets!!.systemWindowInsetLeft) {
						if (childInsets === windowInsets) childInsets = WindowInsets(childInsets)
						@Suppress("DEPRECATION")
						childInsets = childInsets.replaceSystemWindowInsets(0, childInsets.systemWindowInsetTop, childInsets.systemWindowInsetRight, childInsets.systemWindowInsetBottom)
					}
				}
				if (0 != lp.eatWindowInsets and 0x04) {
					if (0 != childInsets!!.systemWindowInsetRight) {
						if (childInsets === windowInsets) childInsets = WindowInsets(childInsets)
						@Suppress("DEPRECATION")
						childInsets = childInsets.replaceSystemWindowInsets(childInsets.systemWindowInsetLeft, childInsets.systemWindowInsetTop, 0, childInsets.systemWindowInsetBottom)
					}
				}
				if (0 != lp.eatWindowInsets and 0x02) {
					if (0 != childInsets!!.systemWindowInsetTop) {
						if (childInsets === windowInsets) childInsets = WindowInsets(childInsets)
						@Suppress("DEPRECATION")
						childInsets = childInsets.replaceSystemWindowInsets(childInsets.systemWindowInsetLeft, 0, childInsets.systemWindowInsetRight, childInsets.systemWindowInsetBottom)
					}
				}
				if (0 != lp.eatWindowInsets and 0x08) {
					if (0 != childInsets!!.systemWindowInsetBottom) {
						if (childInsets === windowInsets) childInsets = WindowInsets(childInsets)
						@Suppress("DEPRECATION")
						childInsets = childInsets.replaceSystemWindowInsets(childInsets.systemWindowInsetLeft, childInsets.systemWindowInsetTop, childInsets.systemWindowInsetRight, 0)
					}
				}
			}

			// The child then handles the adjusted insets according to its own fitsSystemWindows
			// setting.
			child.dispatchApplyWindowInsets(childInsets)
		}

		override fun applyMarginInsets(lp: LayoutParams, insets: Any?) {
			// Sides named in the mask get a margin of 0, and every other side takes its inset
			// size.
			val insets1 = insets as WindowInsets?
			@Suppress("DEPRECATION")
			lp.leftMargin = if ((lp.eatWindowInsets and 0x01) != 0) 0 else insets1!!.systemWindowInsetLeft
			@Suppress("DEPRECATION")
			lp.topMargin = if ((lp.eatWindowInsets and 0x02) != 0) 0 else insets1!!.systemWindowInsetTop
			@Suppress("DEPRECATION")
			lp.rightMargin = if ((lp.eatWindowInsets and 0x04) != 0) 0 else insets1!!.systemWindowInsetRight
			@Suppress("DEPRECATION")
			lp.bottomMargin = if ((lp.eatWindowInsets and 0x08) != 0) 0 else insets1!!.systemWindowInsetBottom
		}

		class InsetsListener : View.OnApplyWindowInsetsListener {
			/**
			 * Setting this listener replaces the view's default inset handling, so the layout's
			 * own padding is not changed. The insets are only stored and then returned as they
			 * came.
			 */
			override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
				(v as FitWindowsLayout).setChildInsets(insets)
				return insets
			}
		}
	}
}
