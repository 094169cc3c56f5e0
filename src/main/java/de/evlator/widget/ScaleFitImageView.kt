/*
 * Draws one drawable scaled to the padded content area with its aspect ratio kept, placed by
 * gravity and, during measuring, used to size the view. With adjustViewBounds the image is scaled
 * to fit wholly inside that area; otherwise it is scaled to fill it and the overflow is clipped.
 * Setting an image or level records the drawable's intrinsic size, then either requests a layout
 * when that size changed or only recomputes the placement. onLayout rebuilds the shared matrix
 * through configureBounds, and onDraw applies that matrix under a clip to the padding box.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import de.evlator.widgets.R

class ScaleFitImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
	companion object {
		/**
		 * Bit in flags that holds the adjustViewBounds state.
		 */
		private const val FLAG_ADJUST_VIEW_BOUNDS = 0x01

		/**
		 * Liefert die Skalierung, die die Inhalte mindestens einhalten muss, um den
		 * Inhaltsbereich vollstaendig zu fuellen. Da sich das Seitenverhaeltnis nicht aendern
		 * darf, muss gegebenenfalls stellenweise ueber den Inhalt hinaus gezeichnet werden.
		 * Ist die Mindestskalierung groesser 1, so sind die Inhalte zu klein und muessen
		 * vergroessert werden.
		 * Es ist darauf zu achten, dass nur Groessen > 0 uebergeben werden.
		 *
		 * @param targetWidth  zur Verfuegung stehende Breite
		 * @param targetHeight zur Verfuegung stehende Hoehe
		 * @param sourceWidth  Breite des Inhalts
		 * @param sourceHeight Hoehe des Inhalts
		 * @return Mindestskalierung
		 */
		fun measureOverscale(targetWidth: Float, targetHeight: Float, sourceWidth: Float, sourceHeight: Float): Float {
			if (targetWidth <= 0f || targetHeight <= 0f)
				return 0f
			val scale = targetWidth / sourceWidth
			// Example: target 200x100, source 100x100 gives scale 2; 100/2 = 50 is not above 100,
			// so 2 is returned, drawing 200x200 and overflowing vertically.
			return if (targetHeight / scale > sourceHeight) targetHeight / sourceHeight else scale
		}

		/**
		 * Liefert die Skalierung, mit der der Inhalt gerade noch vollstaendig in den Inhaltsbereich
		 * passt. Soll der Inhalt im Inhaltsbereich vollstaendig sichtbar sein, so ist dies die
		 * Maximalskalierung. Ist sie groesser 1, so sind die Inhalte zu klein und muessen
		 * vergroessert werden.
		 * Es ist darauf zu achten, dass nur Groessen > 0 uebergeben werden.
		 *
		 * @param targetWidth  zur Verfuegung stehende Breite
		 * @param targetHeight zur Verfuegung stehende Hoehe
		 * @param sourceWidth  Breite des Inhalts
		 * @param sourceHeight Hoehe des Inhalts
		 * @return Maximalskalierung
		 */
		fun measureScale(targetWidth: Float, targetHeight: Float, sourceWidth: Float, sourceHeight: Float): Float {
			if (targetWidth <= 0f || targetHeight <= 0f)
				return 0f
			val scale = targetWidth / sourceWidth
			// Same input as measureOverscale: 50 < 100, so 100/100 = 1 is returned and the 100x100
			// image fits inside.
			return if (targetHeight / scale < sourceHeight) targetHeight / sourceHeight else scale
		}

		/**
		 * Scratch rects for configureBounds, one pair per thread and shared by all instances, so a
		 * layout pass allocates nothing.
		 */
		private val tmpRectSrc = ThreadLocal<Rect?>()
		private val tmpRectDst = ThreadLocal<Rect?>()
	}

	private var resId = 0
	private var drawable: Drawable? = null
	/**
	 * Natural size used for measuring and bounds; -1 when no drawable is set, and it may stay
	 * negative for drawables without an intrinsic size.
	 */
	private var drawableWidth = 0
	private var drawableHeight = 0
	/**
	 * Created on the first configureBounds; onDraw skips the transform while it is null.
	 */
	private var matrix: Matrix? = null

	private var flags: Int = 0

	var adjustViewBounds: Boolean
		get() = flags and FLAG_ADJUST_VIEW_BOUNDS != 0
		set(value) {
			// True when the flag is clear, so the branch below runs only when value differs from
			// the current state.
			val adjustViewBounds = flags and FLAG_ADJUST_VIEW_BOUNDS == 0
			if (adjustViewBounds == value) {
				flags = flags and FLAG_ADJUST_VIEW_BOUNDS.inv() or if (value) FLAG_ADJUST_VIEW_BOUNDS else 0
				if (drawable != null) {
					requestLayout()
				}
			}
		}

	/**
	 * The setter is private, so only the init block assigns it.
	 */
	var gravity: Int = 0
		private set(value) {
			if (field != value) {
				field = value
				if (drawable != null) {
					invalidate()
				}
			}
		}

	private var level: Int = 0

	init {
		val a = context.theme.obtainStyledAttributes(attrs, R.styleable.ScaleFitImageView, defStyleAttr, 0)
		// Collected during the loop and applied once afterwards, so the drawable is loaded after
		// adjustViewBounds and gravity are read, whatever the attribute order.
		var resId = 0
		for (i in 0 until a.indexCount) {
			val attr = a.getIndex(i)
			when (attr) {
				R.styleable.ScaleFitImageView_android_adjustViewBounds ->
					adjustViewBounds = a.getBoolean(attr, false)
				R.styleable.ScaleFitImageView_android_gravity ->
					gravity = a.getInt(attr, Gravity.CENTER)
				R.styleable.ScaleFitImageView_android_src,
				R.styleable.ScaleFitImageView_srcCompat ->
					resId = a.getResourceId(attr, 0)
			}
		}
		a.recycle()
		setImageResource(resId)
	}

	fun setImageResource(resId: Int) {
		if (this.resId != resId) {
			// Old sizes decide whether a new layout is needed or a fresh matrix is enough.
			val oldWidth = drawableWidth
			val oldHeight = drawableHeight
			// Detaches the previous drawable and resets the sizes to -1, which remain if resId is
			// 0.
			updateDrawable(null)
			this.resId = resId
			if (resId != 0)
				updateDrawable(AppCompatResources.getDrawable(context, resId))
			if (drawableWidth != oldWidth || drawableHeight != oldHeight)
				requestLayout()
			else
				configureBounds()
			invalidate()
		}
	}

	fun setImageDrawable(drawable: Drawable?) {
		if (this.drawable !== drawable) {
			// A drawable set directly no longer belongs to any resource, so a later
			// setImageResource with the previous id reloads it.
			resId = 0
			val oldWidth = drawableWidth
			val oldHeight = drawableHeight
			updateDrawable(drawable)
			if (oldWidth != drawableWidth || oldHeight != drawableHeight)
				requestLayout()
			else
				configureBounds()
			invalidate()
		}
	}

	fun setImageLevel(level: Int) {
		if (this.level != level) {
			this.level = level
			drawable?.let {
				it.level = level
				// A level change can change the intrinsic size, for example in a level-list
				// drawable.
				resizeFromDrawable()
			}
		}
	}

	private fun resizeFromDrawable() {
		drawable?.let {
			var w = it.intrinsicWidth
			// A negative intrinsic size keeps the previously recorded one instead of overwriting
			// it.
			if (w < 0) w = drawableWidth
			var h = it.intrinsicHeight
			if (h < 0) h = drawableHeight
			if (w != drawableWidth || h != drawableHeight) {
				drawableWidth = w
				drawableHeight = h
				requestLayout()
			} else {
				configureBounds()
			}
		}
	}

	private fun updateDrawable(drawable: Drawable?) {
		this.drawable?.let {
			// The old drawable is unhooked before replacement so that its invalidations and
			// scheduled frames no longer reach this view.
			it.callback = null
			unscheduleDrawable(it)
			if (ViewCompat.isAttachedToWindow(this))
				it.setVisible(false, false)
		}
		this.drawable = drawable
		drawable?.let {
			it.callback = this

			DrawableCompat.setLayoutDirection(it, ViewCompat.getLayoutDirection(this))
			if (it.isStateful)
				it.state = drawableState

			if (ViewCompat.isAttachedToWindow(this)) {
				val visible = this.windowVisibility == View.VISIBLE && isShown
				it.setVisible(visible, true)
			}
			it.level = level
			// Layout, matrix and drawing all use these copies instead of asking the drawable
			// again.
			drawableWidth = it.intrinsicWidth
			drawableHeight = it.intrinsicHeight
		} ?: run {
			drawableWidth = -1
			drawableHeight = -1
		}
	}

	private fun configureBounds() {
		drawable?.let { drawable ->
			val dw = drawableWidth
			val dh = drawableHeight

			val paddingLeft = paddingLeft
			val paddingTop = paddingTop
			val paddingRight = paddingRight
			val paddingBottom = paddingBottom
			val availW = (width - paddingLeft - paddingRight).toFloat()
			val availH = (height - paddingTop - paddingBottom).toFloat()
			// Example: area 100x100 and a 50x25 drawable give 2 with adjustViewBounds (100x50) and
			// 4 without it (200x100, clipped in onDraw).
			val scale = if (adjustViewBounds) measureScale(availW, availH, dw.toFloat(), dh.toFloat()) else measureOverscale(availW, availH, dw.toFloat(), dh.toFloat())
			val w = (dw * scale + 0.5f).toInt()
			val h = (dh * scale + 0.5f).toInt()

			// Reuse the thread's rect or create and store one on first use.
			val tmpR = tmpRectSrc.get().let { r ->
				if (r != null) {
					r
				} else {
					val t = Rect()
					tmpRectSrc.set(t)
					t
				}
			}
			val tmpLdRect = tmpRectDst.get().let { r ->
				if (r != null) {
					r
				} else {
					val t = Rect()
					tmpRectDst.set(t)
					t
				}
			}
			tmpR.set(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
			// Positions a w by h box inside the padded area according to gravity; only its left
			// and top are used.
			Gravity.apply(gravity, w, h, tmpR, tmpLdRect)

			matrix?.let { m ->
				m.reset()
			} ?: run {
				matrix = Matrix()
			}
			matrix?.let { m ->
				m.setTranslate(tmpLdRect.left / scale, tmpLdRect.top / scale)
				m.postScale(scale, scale)
			}
			// Bounds stay at the natural size; all scaling and placement come from the matrix.
			drawable.setBounds(0, 0, dw, dh)
		}
	}

	/**
	 * Lets the current drawable's invalidate and scheduling callbacks act on this view.
	 */
	override fun verifyDrawable(who: Drawable) =
		who === drawable || super.verifyDrawable(who)

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val wSpec = MeasureSpec.getMode(widthMeasureSpec)
		var wSize = MeasureSpec.getSize(widthMeasureSpec)
		val hSpec = MeasureSpec.getMode(heightMeasureSpec)
		var hSize = MeasureSpec.getSize(heightMeasureSpec)
		val paddingWidth = paddingLeft + paddingRight
		val paddingHeight = paddingTop + paddingBottom

		// With no constraint in either direction the natural size plus padding is reported.
		if (wSpec == MeasureSpec.UNSPECIFIED && hSpec == MeasureSpec.UNSPECIFIED) {
			val w = if (drawableWidth != -1) drawableWidth else 0
			val h = if (drawableHeight != -1) drawableHeight else 0
			setMeasuredDimension(w + paddingWidth, h + paddingHeight)
		} else if (wSpec == MeasureSpec.EXACTLY && hSpec == MeasureSpec.EXACTLY) {
			setMeasuredDimension(wSize, hSize)
		} else if (drawableWidth <= 0 || drawableHeight <= 0) {
			setMeasuredDimension(paddingWidth, paddingHeight)
		} else {
			val scale =
				if (wSpec == MeasureSpec.UNSPECIFIED) {
					// Float.MAX_VALUE for width makes the width ratio huge, so the height decides:
					// a 50x100 drawable with 200 free pixels of height gets scale 2.
					measureScale(Float.MAX_VALUE, (hSize - paddingHeight).coerceAtLeast(0).toFloat(), drawableWidth.toFloat(), drawableHeight.toFloat())
				} else if (hSpec == MeasureSpec.UNSPECIFIED) {
					measureScale((wSize - paddingWidth).coerceAtLeast(0).toFloat(), Float.MAX_VALUE, drawableWidth.toFloat(), drawableHeight.toFloat())
				} else if (adjustViewBounds) {
					measureScale((wSize - paddingWidth).coerceAtLeast(0).toFloat(), (hSize - paddingHeight).coerceAtLeast(0).toFloat(), drawableWidth.toFloat(), drawableHeight.toFloat())
				} else {
					measureOverscale(
						(wSize - paddingWidth.coerceAtLeast(0)).toFloat(),
						(hSize - paddingHeight).coerceAtLeast(0).toFloat(),
						drawableWidth.toFloat(),
						drawableHeight.toFloat()
					)
				}
			if (wSpec == MeasureSpec.UNSPECIFIED) {
				wSize = (drawableWidth * scale + 0.5f).toInt() + paddingWidth
			} else if (wSpec == MeasureSpec.AT_MOST) {
				// AT_MOST caps the scaled size at the offered space, here before padding is added
				// back.
				wSize = (drawableWidth * scale + 0.5f).toInt().coerceAtMost(wSize - paddingWidth) + paddingWidth
			}
			if (hSpec == MeasureSpec.UNSPECIFIED) {
				hSize = (drawableHeight * scale + 0.5f).toInt() + paddingHeight
			} else if (hSpec == MeasureSpec.AT_MOST) {
				hSize = ((drawableHeight * scale + 0.5f).toInt() + paddingHeight).coerceAtMost(hSize)
			}
			setMeasuredDimension(wSize, hSize)
		}
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)
		// Runs after the size is known, so the matrix matches the final width and height.
		configureBounds()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		drawable?.let { drawable ->
			if (drawableWidth > 0 && drawableHeight > 0) {
				canvas.save()
				// Clipping to the padding box hides the parts an overscaled drawable draws beyond
				// it.
				canvas.clipRect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
				matrix?.let { m ->
					canvas.concat(m)
				}
				drawable.draw(canvas)
				canvas.restore()
			}
		}
	}
}
