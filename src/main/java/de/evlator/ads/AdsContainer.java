/*
 * A ViewGroup that measures its children against optional minimum and maximum heights and keeps
 * each visible child centered, in onLayout and, by shifting offsets, in computeScroll.
 * setMinHeight and setMaxHeight set the limits, where 0 means no limit; aLaidOut records whether a
 * layout pass has run since the last attach or detach.
 */
package de.evlator.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

public class AdsContainer extends ViewGroup {
	private final static String TAG = "AdsContainer";
	private int aMinHeight;
	private int aMaxHeight;
	private boolean aLaidOut;
	/**
	 * Placement data for the ad; AditionPrisoner assigns it after creating the container.
	 */
	AdPrison.PlacementData placement;
	protected int placeholderCount;

	AdsContainer(final Context context) {
		this(context, null);
	}

	AdsContainer(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	AdsContainer(final Context context, final AttributeSet attrs, final int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	AdsContainer(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int childHeightMeasureSpec = heightMeasureSpec;
		final int mMaxH = aMaxHeight;
		// height limit the children are measured against
		int limitH = mMaxH;
		// With no maximum, an unbounded or AT_MOST parent spec is passed through unchanged and
		// limitH stays 0.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			if (mMaxH > 0) {
				// unbounded: limit children to the max height
				childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxH, MeasureSpec.AT_MOST);
			}
		} else {
			if (mMaxH > 0) {
				// bounded: limit children to the smaller of max height and available height
				limitH = Math.max(0, Math.min(mMaxH, MeasureSpec.getSize(heightMeasureSpec)));
				childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(limitH, MeasureSpec.AT_MOST);
			} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
				limitH = MeasureSpec.getSize(heightMeasureSpec);
				childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(limitH, MeasureSpec.AT_MOST);
			}
		}

		int maxW = 0, maxH = 0;
		for (int i = 0, c = getChildCount(); i < c; ++i) {
			final View childView = getChildAt(i);
			if (childView.getVisibility() != GONE) {
				measureChild(childView, widthMeasureSpec, childHeightMeasureSpec);
				int mh = childView.getMeasuredHeight();
				// A child that fills the limit is measured again at exactly its height. With
				// maxHeight 200 and a parent AT_MOST 150, limitH is 150, and a child reporting 150
				// is pinned at 150.
				if (limitH > 0 && mh >= limitH) {
					measureChild(childView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY));
					mh = childView.getMeasuredHeight();
				}
				maxW = Math.max(maxW, childView.getMeasuredWidth());
				maxH = Math.max(maxH, mh);
			}
		}

		// The minimum is applied first and the maximum last, so with min 300 and max 200 the
		// result is 200.
		maxH = Math.max(aMinHeight, maxH);
		if (mMaxH > 0 && maxH > mMaxH) {
			maxH = mMaxH;
		}

		setMeasuredDimension(resolveSize(maxW, widthMeasureSpec), resolveSize(maxH, heightMeasureSpec));
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		aLaidOut = true;
		final int w = r - l;
		final int h = b - t;
		for (int i = 0, c = getChildCount(); i < c; ++i) {
			final View v = getChildAt(i);
			if(v.getVisibility() != GONE) {
				int vw = v.getMeasuredWidth();
				int vh = v.getMeasuredHeight();
				// A child larger than the container gets a negative offset and overhangs equally
				// on both sides, e.g. width 400 and child 500 give vl -50.
				final int vl = (w - vw) / 2;
				final int vt = (h - vh) / 2;
				v.layout(vl, vt, vl+vw, vt + vh);
			}
		}
	}

	/**
	 * setzt feste Mindesthoehe (resp. Hoehe, falls Hoehe geringer) - sollte vermieden werden
	 */
	public void setMinHeight(final int height) {

		final int mHeight = Math.max(0, height);
		if (mHeight == aMinHeight) {
			return;
		}
		aMinHeight = mHeight;
		// Lowering the minimum, or raising it while the current height already fits, skips the
		// relayout; before the first layout after attach, any change requests one.
		if (!aLaidOut || getHeight() < mHeight) {
			// relayout needed for setMinHeight
			requestLayout();
		}
	}

	public void setMaxHeight(final int height) {

		final int mHeight = Math.max(0, height);
		if (aMaxHeight == mHeight) {
			return;
		}
		aMaxHeight = mHeight;
		// Any change of the limit, including clearing (0) or raising it, causes a relayout.
		requestLayout();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resetting aLaidOut here and on detach makes setMinHeight request a layout for any change
		// made before the next layout pass.
		aLaidOut = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		aLaidOut = false;
	}

	@Override
	public void computeScroll() {

		super.computeScroll();

		// keep every child centered
		final int childCount = getChildCount();
		final int parentWidth = getWidth();
		final int parentHeight = getHeight();
		for (int i = 0; i < childCount; i++) {
			final View childView = getChildAt(i);
			if (childView.getVisibility() != View.GONE) {
				final int cx = (parentWidth - childView.getWidth()) / 2;
				if (cx != childView.getLeft()) {
					// Offsetting moves the child directly, without a new measure or layout pass,
					// using the same centering formula as onLayout.
					ViewCompat.offsetLeftAndRight(childView, cx - childView.getLeft());
				}
				final int cy = (parentHeight - childView.getHeight()) / 2;
				if (cy != childView.getTop()) {
					ViewCompat.offsetTopAndBottom(childView, cy - childView.getTop());
				}
			}
		}
	}
}
