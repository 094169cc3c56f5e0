package de.evlator.ui;

/**
 * Common face of Scroller and OverScroller. The deltas are the movement of the latest
 * computeScrollOffset step.
 */
public interface IScroller {

	boolean computeScrollOffset();

	boolean isFinished();

	void forceFinished(boolean pFinished);

	void startScroll(int pStartX, int pStartY, int pDx, int pDy);

	void startScroll(int pStartX, int pStartY, int pDx, int pDy, int pDuration);

	void fling(int pStartX, int pStartY, int pVelocityX, int pVelocityY,
			   int pMinX, int pMaxX, int pMinY, int pMaxY,
			   int pOverX, int pOverY);

	boolean isOverScroller();

	boolean isOverScrolled();

	int getCurrDeltaX();

	int getFinalDeltaX();

	void setFinalDeltaX(int pFinalDeltaX);

	int getCurrDeltaY();

	int getFinalDeltaY();

	void setFinalDeltaY(int pFinalDeltaY);

}
