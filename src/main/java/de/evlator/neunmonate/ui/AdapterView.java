/*
 * Base adapter view that lets an attached touch delegate handle touches first, and below API 11
 * emulates alpha by storing it in a field and drawing children through a translucent layer; on
 * newer levels alpha goes to the platform.
 */
package de.evlator.neunmonate.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.widget.Adapter;

import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.ViewUtil;

public abstract class AdapterView<T extends Adapter> extends android.widget.AdapterView<T> implements IViewAlphaBackport {

	// emulated alpha for API levels below 11
	private float aBackportAlpha = 1f;

	public AdapterView(final Context context) {
		this(context, null);
	}

	public AdapterView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdapterView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// Both shorter constructors chain here, so shared attribute parsing runs once per
		// instance.
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final TouchDelegate touchDelegate = getTouchDelegate();
		// Normal handling runs only when no delegate is set or the delegate declines the event.
		if ((touchDelegate == null) || !touchDelegate.onTouchEvent(event)) {
			return super.onTouchEvent(event);
		}

		return true;
	}

	@Override
	public float getAlpha() {
		// Below 11 the stored value starts at 1, meaning opaque.
		return Build.VERSION.SDK_INT >= 11 ? super.getAlpha() : aBackportAlpha;
	}

	@Override
	public void setAlpha(final float alpha) {
		if (Build.VERSION.SDK_INT >= 11) {
			super.setAlpha(alpha);
		}
		else {
			if (alpha != aBackportAlpha) {
				aBackportAlpha = alpha;

				// Notify onSetAlpha, then always invalidate since dispatchDraw applies the alpha;
				// unchanged values return early above.
				onSetAlpha((int)(alpha * 255));
				invalidate();
			}
		}
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		if ((Build.VERSION.SDK_INT < 11) && (aBackportAlpha < 1)) {
			// Fully opaque drawing skips the offscreen layer; alpha 0.25 composites children at
			// 63.
			final int savedCount = canvas.saveLayerAlpha(0f, 0f, canvas.getWidth(), canvas.getHeight(), (int)(aBackportAlpha * 255),
					Canvas.ALL_SAVE_FLAG);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(savedCount);
		}
		else {
			super.dispatchDraw(canvas);
		}
	}
}
