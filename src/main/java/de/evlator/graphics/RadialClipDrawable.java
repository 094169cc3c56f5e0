/*
 * Wraps a drawable loaded from resources and draws it with a pie-shaped sector erased, so the
 * visible arc grows with the drawable level from 0 to 10000. onLevelChange passes the level to the
 * wrapped drawable and starts a 250 ms ValueAnimator from the level currently shown to the new
 * one. draw reads the animated value through getCurrentLevel and keeps invalidating itself until
 * the animator stops. Bounds, state, alpha and color filter go to the wrapped drawable, and its
 * invalidation and scheduling requests come back through this object as its callback.
 */
package de.evlator.graphics;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

public class RadialClipDrawable extends Drawable implements Drawable.Callback {

	private final Drawable drawable;
	private final Paint paint;
	/**
	 * Copy of the current bounds, used both as the extent of the saved layer and as the oval for
	 * the erased arc.
	 */
	private final RectF rect = new RectF();
	private final float degreeMin, degreeMax;
	
	/**
	 * Level last shown on screen; it starts at 0, so nothing is drawn until a level is set.
	 */
	private int lastLevel;
	private ValueAnimator animator;
	
	/**
	 * create a new RadialClipDrawable.
	 * 
	 * @param res used to load the resource
	 * @param id to load
	 * @param degreeMin clip in degree to 0
	 * @param degreeMax clip in degree to 360 
	 */
	public RadialClipDrawable(final Resources res, final int id, final float degreeMin, float degreeMax) {
		super();
		drawable = res.getDrawable(id);
		drawable.setCallback(this);
		this.degreeMin = degreeMin;
		// When degreeMax is below degreeMin it is replaced by 360 minus it, for example min 90 and
		// max 45 gives 315.
		this.degreeMax = degreeMax < degreeMin ? (360 - degreeMax) : degreeMax;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		// CLEAR mode makes the arc drawn in draw erase pixels of the layer instead of painting
		// them.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}
	
	public RadialClipDrawable(final Resources res, final int id) {
		this(res, id, 0, 360);
	}

	@Override
	public void draw(final Canvas canvas) {
		final int level = getCurrentLevel();
		if (level == 10000) {
			drawable.draw(canvas);
        } else if (level != 0) {
    		// A separate layer lets the CLEAR arc erase only the wrapped drawable and not what is
    		// already on the canvas below it.
    		canvas.saveLayer(rect.left, rect.top, rect.right, rect.bottom, null, Canvas.ALL_SAVE_FLAG);
        	drawable.draw(canvas);
        	final float f = level / 10000.0F;
        	// With the defaults and level 2500, f is 0.25, the arc starts at 90 degrees and sweeps
        	// 270, so only the quarter from 0 to 90 degrees stays visible.
        	canvas.drawArc(rect, degreeMin + f * degreeMax, degreeMax - f * degreeMax, true, paint);
        	canvas.restore();
        }
		// Requests another frame while an animation exists, so the arc keeps moving until
		// getCurrentLevel drops the finished animator.
		if (animator != null) invalidateSelf();
	}
	
	/**
	 * @return returns the level during a animation.
	 */
	private int getCurrentLevel() {
		if (animator != null) {
			// Caches the animated value so the final level remains in lastLevel after the animator
			// is dropped.
			lastLevel = (Integer) animator.getAnimatedValue();
			if (!animator.isRunning()) animator = null;
		}
		return lastLevel;
	}
	
	@Override
	public void setAlpha(final int alpha) {
		drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(final ColorFilter cf) {
		drawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}
	
	@Override
	public void invalidateDrawable(final Drawable who) {
		if (who == drawable) invalidateSelf();
	}

	@Override
	public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
		if (who == drawable) scheduleSelf(what, when);
	}

	@Override
	public void unscheduleDrawable(final Drawable who, final Runnable what) {
		if (who == drawable) unscheduleSelf(what);
	}
	
	@Override
	protected void onBoundsChange(final Rect bounds) {
		drawable.setBounds(bounds);
		rect.set(bounds);
	}
	
	@Override
	protected boolean onLevelChange(final int level) {
		// Starts the animation from the level on screen, even mid-animation, so a new change
		// continues from where the arc currently is.
		final int old = getCurrentLevel();		
		drawable.setLevel(level);
		invalidateSelf();
		animator = ValueAnimator.ofInt(old, level);
		animator.setDuration(250);
		animator.start();
		return true;
	}
	
	@Override
	protected boolean onStateChange(final int[] state) {
		return drawable.setState(state);
	}
	
	@Override
	public Region getTransparentRegion() {
		return drawable.getTransparentRegion();
	}
	
	@Override
	public int getIntrinsicWidth() {
		return drawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return drawable.getIntrinsicHeight();
	}
}
