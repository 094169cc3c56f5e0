package de.evlator.ui;

import android.content.Context;

/**
 * OverScroller that records the position from the previous step, so callers can read per-step
 * deltas, as Scroller does.
 */
public class OverScroller extends android.widget.OverScroller implements IScroller {

	private int aLastX;
	private int aLastY;
	private int aCurrDeltaX;
	private int aCurrDeltaY;

	public OverScroller(Context pContext) {

		super(pContext);

	}

	/**
	 * The 8-argument fling of the framework lands here as well.
	 */
	@Override
	public void fling(int pStartX, int pStartY, int pVelocityX, int pVelocityY,
					  int pMinX, int pMaxX, int pMinY, int pMaxY,
					  int pOverX, int pOverY) {

		super.fling(pStartX, pStartY, pVelocityX, pVelocityY, pMinX, pMaxX, pMinY, pMaxY, pOverX, pOverY);

		aLastX = pStartX;
		aLastY = pStartY;
		aCurrDeltaX = 0;
		aCurrDeltaY = 0;

	}

	/**
	 * The 4-argument startScroll of the framework lands here as well.
	 */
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
		return true;
	}

	@Override
	public int getCurrDeltaX() {
		return aCurrDeltaX;
	}

	@Override
	public int getFinalDeltaX() {
		// Measured from the position before the latest step, as in Scroller.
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
