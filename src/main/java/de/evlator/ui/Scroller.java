/*
 * Wraps the platform Scroller to report how far the position moved between successive
 * computeScrollOffset calls. It also lets callers read or change the end point as a distance from
 * the position before the latest step.
 */
package de.evlator.ui;

import android.content.Context;
import android.view.animation.Interpolator;

public class Scroller extends android.widget.Scroller implements IScroller {

	/**
	 * Position seen at the previous step; set to the start position when a fling or scroll begins.
	 */
	private int aLastX;
	private int aLastY;
	/**
	 * Movement made by the most recent computeScrollOffset step; left unchanged once the scroll
	 * finishes.
	 */
	private int aCurrDeltaX;
	private int aCurrDeltaY;

	public Scroller(Context pContext) {

		super(pContext);

	}

	public Scroller(Context pContext, Interpolator pInterpolator) {

		super(pContext, pInterpolator);

	}

	public Scroller(Context pContext, Interpolator pInterpolator, boolean pFlywheel) {

		super(pContext, pInterpolator, pFlywheel);

	}

	@Override
	public void fling(int pStartX, int pStartY, int pVelocityX, int pVelocityY, int pMinX, int pMaxX, int pMinY, int pMaxY) {

		super.fling(pStartX, pStartY, pVelocityX, pVelocityY, pMinX, pMaxX, pMinY, pMaxY);

		aLastX = pStartX;
		aLastY = pStartY;
		aCurrDeltaX = 0;
		aCurrDeltaY = 0;

	}

	@Override
	public void fling(int pStartX, int pStartY, int pVelocityX, int pVelocityY,
					  int pMinX, int pMaxX, int pMinY, int pMaxY,
					  int pOverX, int pOverY) {

		// The over-scroll ranges are dropped, so this class never over-scrolls.
		fling(pStartX, pStartY, pVelocityX, pVelocityY, pMinX, pMaxX, pMinY, pMaxY);

	}

	@Override
	public void startScroll(int pStartX, int pStartY, int pDx, int pDy, int pDuration) {

		super.startScroll(pStartX, pStartY, pDx, pDy, pDuration);

		aLastX = pStartX;
		aLastY = pStartY;
		aCurrDeltaX = 0;
		aCurrDeltaY = 0;

	}

	@Override
	public boolean computeScrollOffset() {
		
		if (super.computeScrollOffset()) {
			
			// The delta is taken before the last position advances: last 100 and current 130 give
			// delta 30, and last becomes 130.
			aCurrDeltaX = getCurrX() - aLastX;
			aLastX = getCurrX();
			aCurrDeltaY = getCurrY() - aLastY;
			aLastY = getCurrY();
			return true;
			
		}

		else {
			
			return false;
			
		}
		
	}

	@Override
	public boolean isOverScroller() {
		return false;
	}

	@Override
	public boolean isOverScrolled() {
		return false;
	}

	@Override
	public int getCurrDeltaX() {
		return aCurrDeltaX;
	}

	@Override
	public int getFinalDeltaX() {
		// aLastX minus aCurrDeltaX is the position before the latest step: last 130, delta 30 and
		// final 200 give 100, and setFinalDeltaX(100) sets final X back to 200.
		return getFinalX() - (aLastX - aCurrDeltaX);
	}

	@Override
	public void setFinalDeltaX(int pFinalDeltaX) {
		setFinalX(aLastX - aCurrDeltaX + pFinalDeltaX);
	}

	@Override
	public int getCurrDeltaY() {
		return aCurrDeltaY;
	}

	@Override
	public int getFinalDeltaY() {
		return getFinalY() - (aLastY - aCurrDeltaY);
	}

	@Override
	public void setFinalDeltaY(int pFinalDeltaY) {
		setFinalY(aLastY - aCurrDeltaY + pFinalDeltaY);
	}


}
