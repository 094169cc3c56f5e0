/*
 * A ScrollView that reads the fitsSystemWindows attribute at construction and hands it to
 * WindowInsetsHelper. It keeps inset data in a field exposed through the IViewWindowInsets getter
 * and setter. At the start of every measure pass it reapplies padding through the helper.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.neunmonate.app.R;
import de.evlator.ui.util.WindowInsetsHelper;

public class ScrollView extends android.widget.ScrollView implements WindowInsetsHelper.IViewWindowInsets {

	/**
	 * Holds one attribute, so index 0 passed to WindowInsetsHelper.apply refers to
	 * fitsSystemWindows.
	 */
	private static final int[] ATTRS = new int[] {
		R.attr.fitsSystemWindows
	};
	
	private WindowInsetsHelper.ViewWindowInsetsData aWindowInsetData;
	
	public ScrollView(Context pContext) {

		this(pContext, null); 

	}

	public ScrollView(Context pContext, AttributeSet pAttrs) {

		this(pContext, pAttrs, android.R.attr.scrollViewStyle); 

	}

	public ScrollView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		
		super(pContext, pAttrs, pDefStyle);
		
		final TypedArray aArray = pContext.obtainStyledAttributes(pAttrs, ATTRS, pDefStyle, 0);
		
		WindowInsetsHelper.apply(this, aArray, 0);
		
		aArray.recycle();
		
	}

	@Override
	public WindowInsetsHelper.ViewWindowInsetsData getCompatWindowInsetsData() {

		return aWindowInsetData;

	}

	@Override
	public void setCompatWindowInsetsData(WindowInsetsHelper.ViewWindowInsetsData pData) {

		aWindowInsetData = pData;

	}
	
	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
		
		// Runs before super.onMeasure so the measured size already includes the padding the helper
		// sets.
		WindowInsetsHelper.setPadding(this);
		
		super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
		
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		return super.dispatchTouchEvent(ev);

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		return super.onTouchEvent(ev);

	}

}
