/*
 * Turns press-and-hold into repeated callbacks. On the first touch down it calls onRepeatTick with
 * tick 0. If that returns true, it schedules the first repeat after the long-press timeout, then
 * every 150 ms while onRepeatTick keeps returning true. Up or cancel stops the schedule. One
 * RepeatRunner is kept per view, and its counter resets on each new press.
 */
package de.evlator.ui.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public abstract class RepeatTouchListener implements View.OnTouchListener {

	/**
	 * Created on the first down event, with one runner per view, held weakly.
	 */
	private WeakHashMap<View, RepeatRunner> map;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			if (map == null) {
				map = new WeakHashMap<View, RepeatRunner>();
			}
			RepeatRunner runner = map.get(view);
			// Cancels any pending repeat from a previous press before restarting at tick 0.
			if (runner != null) {
				view.removeCallbacks(runner);
				runner.tick = 0;
			} else {
				runner = new RepeatRunner(view, RepeatTouchListener.this);
				map.put(view, runner);
			}
			if (onRepeatTick(view, 0)) {
				view.postDelayed(runner, ViewConfiguration.getLongPressTimeout());
				view.setPressed(true);
				return true;
			} else {
				// Returning false declines the gesture, so nothing is scheduled and the view is
				// not marked pressed.
				return false;
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (action == MotionEvent.ACTION_UP) {
				// A click is performed on each release, in addition to the ticks already
				// delivered.
				view.performClick();
			}
			// stop repeating on up and cancel
			RepeatRunner runner = map.get(view);
			if (runner != null) {
				view.removeCallbacks(runner);
				runner.tick = 0;
			}
			view.setPressed(false);
			return true;
		}
		return false;
	}

	private static class RepeatRunner implements Runnable {

		/**
		 * Weak, so a pending runnable does not keep a detached view alive. If the view is gone,
		 * repeating stops.
		 */
		WeakReference<View> view;
		int tick;
		RepeatTouchListener listener;

		RepeatRunner(View view, RepeatTouchListener listener) {
			this.view = new WeakReference<View>(view);
			this.listener = listener;
		}

		@Override
		public void run() {
			View view = this.view.get();
			// The counter goes up before each call, so repeats are numbered 1, 2, 3 and so on.
			if (view != null && listener.onRepeatTick(view, ++tick)) {
				view.postDelayed(this, 150);
			}
		}
	}

	protected abstract boolean onRepeatTick(View view, int tick);
	
}
