/*
 * Shows a horizontally scrolling strip of day views, one per calendar day, with the focused day
 * kept in the middle of the strip. refreshItems asks the ICalendarDayAdapter for one view per day.
 * It starts from the focused child and fills to the right and then to the left until both edges
 * are covered, parking views that scroll off screen in a stash for reuse. Touch handling turns
 * drags into a pending pixel offset and releases into a fling; computeScroll applies both, refills
 * gaps, fades side items and snaps the centred item into place. The focused day is held as
 * start-of-day millis together with the index of the child that shows it; when the centred child
 * changes, both are updated and the listener is told.
 */
package de.evlator.neunmonate.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import de.evlator.neunmonate.model.ICalendarDayAdapter;
import de.evlator.ui.IScroller;
import de.evlator.ui.ScrollerCompat;
import de.evlator.util.Array;

import java.util.Calendar;

public class CalendarCarousel extends ViewGroup {

    /**
     * Receives the focused day's millis; isFlying is true only while an animated scroll passes
     * over a day, and false once the focus has settled, was clicked, was set in code or is being
     * dragged.
     */
    public interface OnCarouselFocusChangedListener {
        public void onCarouselFocusChanged(long calTimeMillis, boolean isFlying);
    }

    private static final float MIN_SCALE = 0.55f;
    private static final float SCALE_ADJUST = 1.0f - MIN_SCALE;
    private ICalendarDayAdapter aAdapter;
    private DataSetObserver aObserver;
    private VelocityTracker aVelocityTracker;
    private PointF aTouchPoint = new PointF();
    private IScroller aScroller;
    /**
     * Drag distance in pixels collected by onTouchEvent and not yet applied; computeScroll
     * consumes it and resets it to zero.
     */
    private int aOffset;
    private int aTouchDragSlop;
    private int aVelocityMax;
    private boolean aTouchDrag;
    private boolean aDirty;
    private boolean aLaidOutOnce, aWindowAttached;
    private Calendar aCalendar;
    /**
     * Start-of-day millis of the focused day, or -1 when none has been chosen yet, in which case
     * getCarouselFocus resolves it to today.
     */
    private long aTimeFocus = -1;
    /**
     * True while refreshItems runs, so that adding, attaching and measuring children does not post
     * new layout passes or re-enter refreshItems.
     */
    private boolean aBlockRequestLayout;
    /**
     * Views detached from this parent but kept for reuse; they are handed to the adapter as reuse
     * candidates and removed for good on detach or when the adapter is cleared.
     */
    private Array<View> aRecycleStash = new Array<View>();
    /**
     * Set when the centred child changed in computeScroll but the listener has not yet been told
     * of a settled focus.
     */
    private boolean aChildFocusDirty;
    private OnCarouselFocusChangedListener aOnCarouselFocusChangedListener;
    /**
     * Last day reported with isFlying true, so a fling reports each day it crosses just once; -1
     * means nothing was reported.
     */
    private long aChildFocusFlying = -1;
    /**
     * Index of the child showing aTimeFocus; -1 makes the next refreshItems detach all children
     * and rebuild the strip around the centre.
     */
    private int aChildFocus = -1;


    public CalendarCarousel(Context context) {
        this(context, null);
    }


    public CalendarCarousel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CalendarCarousel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle, 0);
    }


    public CalendarCarousel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr, defStyleRes);
    }


    private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        aDirty = true;
        aCalendar = Calendar.getInstance();
        aTimeFocus = -1;

        aScroller = ScrollerCompat.createScroller(context, false);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        aTouchDragSlop = configuration.getScaledTouchSlop();
        aVelocityMax = configuration.getScaledMaximumFlingVelocity();

        // A tap makes the child under the last touch-down point the focus and scrolls it to the
        // centre.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                final int count = getChildCount();
                for (int i = 0; i < count; ++i) {
                    final View child = getChildAt(i);
                    if ((child.getLeft() <= aTouchPoint.x) && (child.getRight() > aTouchPoint.x)) {
                        // calc day diff
                        aCalendar.setTimeInMillis(aTimeFocus);
                        // The new day is found by child distance from the old focus child, e.g.
                        // focus index 2 and tapped index 4 moves aTimeFocus two days ahead.
                        aCalendar.add(Calendar.DAY_OF_YEAR, i - aChildFocus);

                        aTimeFocus = aCalendar.getTimeInMillis();
                        aChildFocus = i;
                        aChildFocusDirty = false;
                        // Marks this day as already reported, so the scroll that follows does not
                        // report it again as flying.
                        aChildFocusFlying = aTimeFocus;
                        if (aOnCarouselFocusChangedListener != null) {
                            aOnCarouselFocusChangedListener.onCarouselFocusChanged(aTimeFocus, false);
                        }

                        // The scroll distance puts the child's centre at the view's centre: width
                        // 1000, child width 200 at left 700 gives 500 - 100 - 700 = -300.
                        aScroller.startScroll(0, 0, (getWidth() / 2) - (child.getWidth() / 2) - child.getLeft(), 0);
                        invalidate();

                        break;
                    }
                }
            }
        });
    }


    public void setAdapter(ICalendarDayAdapter adapter) {
        if (aAdapter != adapter) {
            // The observer is only registered while attached, so it is only unregistered in that
            // state too.
            if (aWindowAttached && (aAdapter != null)) {
                aAdapter.unregisterDataSetObserver(aObserver);
            }

            aAdapter = adapter;
            // Clearing both focus values makes the next layout rebuild all children, starting from
            // today.
            aChildFocus = -1;
            aTimeFocus = -1;

            if ((aAdapter != null) && aWindowAttached) {
                if (aObserver == null) {
                    aObserver = new CarouselAdapterObserver();
                }
                aAdapter.registerDataSetObserver(aObserver);
            }

            requestLayout();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        aWindowAttached = true;

        if (aAdapter != null) {
            if (aObserver == null) {
                aObserver = new CarouselAdapterObserver();
            }
            aAdapter.registerDataSetObserver(aObserver);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        aWindowAttached = false;
        aLaidOutOnce = false;

        if (aAdapter != null) {
            aAdapter.unregisterDataSetObserver(aObserver);
        }

        // Stashed views are already detached, so they have to be removed through
        // removeDetachedView rather than removeView.
        while (!aRecycleStash.isEmpty()) {
            removeDetachedView(aRecycleStash.pop(), false);
        }
        super.onDetachedFromWindow();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        refreshItems(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        aLaidOutOnce = true;
        // refreshItems expects exact specs, so the laid-out bounds are turned into EXACTLY specs
        // before the refill.
        final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY);
        final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY);

        refreshItems(widthMeasureSpec, heightMeasureSpec);

        // align children
        final int aHeight = b - t;
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            // Only the vertical position changes here; the horizontal positions set by
            // refreshItems and computeScroll are kept.
            final int y = (aHeight - child.getMeasuredHeight()) / 2;
            child.layout(child.getLeft(), y, child.getLeft() + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }


    @Override
    public void requestLayout() {
        if (!aBlockRequestLayout) {
            super.requestLayout();
        }
    }

    private void layoutItems(int widthMeasureSpec, int heightMeasureSpec) {
    }


    /**
     * Fills the strip with day views. The focus child is placed first, then children to its right
     * until the right edge reaches the width, then children to its left until the left edge
     * reaches zero. Existing children at each index are offered to the adapter for reuse, and
     * surplus ones are moved to the stash.
     */
    private void refreshItems(int widthMeasureSpec, int heightMeasureSpec) {
        if (aBlockRequestLayout) {
            return;
        }
        aBlockRequestLayout = true;
        final ICalendarDayAdapter adapter = aAdapter;
        int childCount = getChildCount();
        if (adapter != null) {
            Calendar calendar = aCalendar;
            long calTimeMillis = getCarouselFocus(calendar).getTimeInMillis();
            final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

            int left;
            int top;
            int right;

            // Without a focus child no positions are known, so every child goes to the stash and
            // is offered back to the adapter in the steps below.
            if (aChildFocus == -1) {
                // all views to stash - will reassign from stash
                for (int i = 0; i < childCount; ++i) {
                    aRecycleStash.push(getChildAt(i));
                }
                detachAllViewsFromParent();
                childCount = 0;
            }

            int idx;

            calendar.setTimeInMillis(calTimeMillis);
            // The adapter decides reuse: returning reuseView keeps it, returning another view
            // means a new child is inserted.
            View reuseView = (aChildFocus != -1) ? getChildAt(aChildFocus) : aRecycleStash.peek();
            View v = adapter.getCarouselItemView(calendar, reuseView, this);
            if (v != reuseView) {
                // With aChildFocus still -1 the index -1 appends, which makes the first child
                // index 0.
                addViewInLayout(v, aChildFocus, v.getLayoutParams(), true);
                ++childCount;
            } else if (v == aRecycleStash.peek()) {
                attachViewToParent(v, aChildFocus, v.getLayoutParams());
                aRecycleStash.pop();
                ++childCount;
            }

            // get the fresh child size
            measureChild(v, widthMeasureSpec, heightMeasureSpec);
            // A fresh strip centres the focus child: width 1000 and item width 200 give left 400;
            // otherwise the child keeps its centre while its width changes.
            if (aChildFocus == -1) {
                left = (width / 2) - (v.getMeasuredWidth() / 2);
                aChildFocus = 0;
            } else {
                left = v.getLeft() + ((v.getWidth() - v.getMeasuredWidth()) / 2);
            }
            right = left + v.getMeasuredWidth();

            // place in center
            v.offsetLeftAndRight(left - v.getLeft());

            // right stash
            for (idx = aChildFocus + 1; /* -- */; ++idx) {
                // Each day is offset from the focus day by its index distance, so index focus+2
                // shows the focus day plus two days.
                calendar.setTimeInMillis(calTimeMillis);
                calendar.add(Calendar.DAY_OF_YEAR, idx - aChildFocus);

                // Past the existing children the top of the stash is offered instead.
                reuseView = (idx < childCount) ? getChildAt(idx) : aRecycleStash.peek();
                v = adapter.getCarouselItemView(calendar, reuseView, this);

                if (v != reuseView) {
                    ++childCount;
                    addViewInLayout(v, idx, v.getLayoutParams(), true);
                } else if (v == aRecycleStash.peek()) {
                    ++childCount;
                    attachViewToParent(v, idx, v.getLayoutParams());
                    aRecycleStash.pop();
                }

                // place
                measureChild(v, widthMeasureSpec, heightMeasureSpec);
                top = (height == 0) ? 0 : (height - v.getMeasuredHeight()) / 2;
                v.layout(right, top, right + v.getMeasuredWidth(), top + v.getMeasuredHeight());
                right += v.getMeasuredWidth();

                // With width 1000 and items of 200 starting at right 600, two items are placed
                // (ending at 800 and 1000) before the loop stops.
                if (right < width) {
                    continue;
                }

                // remaining childs are stash candidates
                final int nextStash = idx + 1;
                for (int i = nextStash; i < childCount; ++i) {
                    aRecycleStash.push(getChildAt(i));
                }
                detachViewsFromParent(nextStash, childCount - nextStash);
                break;
            }

            // left stash
            for (idx = aChildFocus - 1; /* -- */; --idx) {
                // Days to the left are earlier, so idx - aChildFocus is negative here.
                calendar.setTimeInMillis(calTimeMillis);
                calendar.add(Calendar.DAY_OF_YEAR, idx - aChildFocus);

                // Once idx passes below zero there is no existing child, so a stash view is
                // offered and inserted at the front.
                reuseView = (idx >= 0) ? getChildAt(idx) : aRecycleStash.peek();
                v = adapter.getCarouselItemView(calendar, reuseView, this);

                // Inserting before the focus child shifts it one index to the right, so
                // aChildFocus and idx both move up.
                if (v != reuseView) {
                    ++aChildFocus;
                    ++idx;
                    addViewInLayout(v, idx, v.getLayoutParams(), true);
                } else if (v == aRecycleStash.peek()) {
                    ++aChildFocus;
                    ++idx;
                    attachViewToParent(v, idx, v.getLayoutParams());
                    aRecycleStash.pop();
                }

                // place at front
                measureChild(v, widthMeasureSpec, heightMeasureSpec);
                top = (height == 0) ? 0 : (height - v.getMeasuredHeight()) / 2;

                // Items are laid out leftwards from the focus child's left edge: from 400 with
                // width 200 this gives 200 and then 0, where the loop stops.
                left -= v.getMeasuredWidth();

                v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());

                if (left > 0) {
                    continue;
                }

                // Children left of idx lie fully off screen; each one stashed moves the focus
                // index down by one.
                if (idx > 0) {
                    // stash remaining candidates
                    for (int i = idx - 1; i >= 0; --i) {
                        aRecycleStash.push(getChildAt(i));
                        --aChildFocus;
                    }
                    detachViewsFromParent(0, idx);
                }
                break;
            }

        } else {
            // Without an adapter all children and stashed views are discarded.
            while (!aRecycleStash.isEmpty()) {
                removeDetachedView(aRecycleStash.pop(), false);
            }
            removeAllViewsInLayout();
        }

        aBlockRequestLayout = false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A size change cancels any scroll and pending drag, then lines all children up edge to
        // edge again around the new centre.
        aScroller.forceFinished(true);
        aOffset = 0;
        // With no focus child the strip is rebuilt on the next layout instead.
        if (aChildFocus != -1) {
            final int centerX = w / 2;
            final int count = getChildCount();
            View v = getChildAt(aChildFocus);

            // v is focus view -> put in center
            v.offsetLeftAndRight((centerX - (v.getWidth() / 2)) - v.getLeft());
            int endX = v.getRight();
            int startX = v.getLeft();

            // move to the right
            for (int i = aChildFocus + 1; i < count; ++i) {
                v = getChildAt(i);
                v.offsetLeftAndRight(endX - v.getLeft());
                endX = v.getRight();
            }

            // move to left
            for (int i = aChildFocus - 1; i >= 0; --i) {
                v = getChildAt(i);
                // Each left neighbour ends where the previously placed child starts.
                v.offsetLeftAndRight(startX - v.getWidth() - v.getLeft());
                startX = v.getLeft();
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        int childCount = getChildCount();
        if (childCount == 0) {
            aScroller.forceFinished(true);
            return;
        }

        // Snapping to the centre is allowed only when no drag is in progress; a running scroller
        // also turns it off below.
        boolean autoAdjust = !aTouchDrag;

        int offset;
        if (aOffset != 0) {
            offset = aOffset;
            aOffset = 0;
        } else {
            offset = 0;
        }

        // The scroller's current delta is added to the drag offset, and invalidate keeps frames
        // coming until the scroller is finished.
        if (aScroller.computeScrollOffset()) {
            offset += aScroller.getCurrDeltaX();
            if (!aScroller.isFinished()) {
                invalidate();
                autoAdjust = false;
            }
        }

        // adjust all childs
        final int parentWidth = getWidth();
        final int parentHalfWidth = parentWidth / 2;
        int startX, endX;
        startX = Integer.MAX_VALUE;
        endX = Integer.MIN_VALUE;
        for (int i = 0; i < childCount; ++i) {
            final View child = getChildAt(i);
            if (offset != 0) {
                child.offsetLeftAndRight(offset);
            }
            final int left = child.getLeft();
            final int right = child.getRight();
            if (left < startX) {
                startX = left;
            }
            if (right > endX) {
                endX = right;
            }
        }

        View v;
        float s;
        // A gap at either edge after shifting means the strip needs refilling at the current size.
        if ((startX > 0) || (endX < parentWidth)) {
            refreshItems(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        }

        // adjust animation and alpha
        int left;
        int right;
        childCount = getChildCount();
        final float aTimeFocusCenter = (float) (parentHalfWidth);
        if (!aScroller.isFinished()) {
            aScroller.getFinalDeltaX();
        }

        for (int i = 0; i < childCount; ++i) {
            v = getChildAt(i);
            left = v.getLeft();
            right = v.getRight();
            // The child covering the horizontal centre is fully opaque and becomes the focus.
            if ((left <= parentHalfWidth) && (right > parentHalfWidth)) {
                s = 1.0f;

                // snap the centered child to the middle
                if (autoAdjust) {
                    // Snap distance: centre 500, child left 430 and width 200 give 500 - 430 - 100
                    // = -30 over 300 ms.
                    final int centerDiff = (right - left) / 2;
                    if ((parentHalfWidth - centerDiff) != left) {
                        aScroller.startScroll(0, 0, (parentHalfWidth - left) - centerDiff, 0, 300);
                        invalidate();
                    }
                }

                // The focus day moves by the index difference, e.g. centre moving from index 2 to
                // 3 adds one day.
                if (aChildFocus != i) {
                    aCalendar.setTimeInMillis(aTimeFocus);
                    aCalendar.add(Calendar.DAY_OF_YEAR, i - aChildFocus);

                    aChildFocus = i;
                    aTimeFocus = aCalendar.getTimeInMillis();
                    aChildFocusDirty = true;
                }
            } else {
                // Alpha falls with distance from the centre: at width 1000 a child ending at 250
                // or starting at 750 gets 0.5.
                s = (right < parentHalfWidth) ? right : parentWidth - left;
                s /= aTimeFocusCenter;
            }
            ViewCompat.setAlpha(v, s);
        }
        // end of iteration, check dirty focus
        if (aChildFocusDirty) {
            // A settled strip or a live drag reports the focus as not flying; during a scroller
            // animation each new day is reported once as flying.
            if (autoAdjust || aTouchDrag) {
                aChildFocusDirty = false;
                aChildFocusFlying = -1;
                if (aOnCarouselFocusChangedListener != null) {
                    aOnCarouselFocusChangedListener.onCarouselFocusChanged(aTimeFocus, false);
                }

            } else if (aTimeFocus != aChildFocusFlying) {
                aChildFocusFlying = aTimeFocus;
                if (aOnCarouselFocusChangedListener != null) {
                    aOnCarouselFocusChangedListener.onCarouselFocusChanged(aTimeFocus, true);
                }
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (aVelocityTracker == null) {
            aVelocityTracker = VelocityTracker.obtain();
        }
        aVelocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moving past the touch slop starts a drag, and returning true takes the gesture
                // away from the children.
                if (distanceX(event, aTouchPoint) >= aTouchDragSlop) {
                    aTouchDrag = true;
                    requestDisallowInterceptTouchEvent(true);
                    aTouchPoint.set(event.getX(), event.getY());
                    return true;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                aTouchPoint.set(event.getX(), event.getY());
                // A touch during a scroll stops it where it is and calls the onFlingStop hook.
                if (!aScroller.isFinished()) {
                    aScroller.forceFinished(true);
                    onFlingStop();
                    return false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The tracker is released at gesture end so each gesture starts with fresh
                // velocity data.
                if (aVelocityTracker != null) {
                    aVelocityTracker.recycle();
                    aVelocityTracker = null;
                }
                aTouchDrag = false;
                break;

            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (aVelocityTracker == null) {
            aVelocityTracker = VelocityTracker.obtain();
        }
        aVelocityTracker.addMovement(event);

        boolean requestLayout = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!aTouchDrag) {
                    if (distanceX(event, aTouchPoint) >= aTouchDragSlop) {
                        aTouchDrag = true;
                        aTouchPoint.set(event.getX(), event.getY());
                        requestDisallowInterceptTouchEvent(true);
                    }
                } else if (aTouchDrag) {
                    // Only whole pixels are applied and the touch point advances by the same
                    // amount, so fractions carry over: 100.0 to 103.7 applies 3 and leaves 0.7 for
                    // the next move.
                    final int offset = (int) (event.getX() - aTouchPoint.x);
                    if (offset != 0) {
                        aOffset += offset;
                        aTouchPoint.x += offset;
                        invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_DOWN:
                aTouchPoint.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_UP:
                if (aTouchDrag) {
                    requestLayout = true;
                    // Velocity is measured in pixels per 600 ms and limited to the system's
                    // maximum fling velocity; any nonzero value starts an unbounded horizontal
                    // fling.
                    aVelocityTracker.computeCurrentVelocity(600, aVelocityMax);
                    final int velX = (int) aVelocityTracker.getXVelocity();
                    if (Math.abs(velX) > 0) {
                        aScroller.fling(0, 0, velX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0, 0, 0);
                        onFlingStart();
                    }
                    invalidate();
                }
            // ACTION_UP falls through to here so the tracker and drag state are also cleared after
            // a release.
            case MotionEvent.ACTION_CANCEL:
                if (aVelocityTracker != null) {
                    aVelocityTracker.recycle();
                    aVelocityTracker = null;
                }
                aTouchDrag = false;
                break;

            default:
                break;
        }
        // Claiming ACTION_DOWN makes sure the rest of the gesture is delivered to this view.
        return (aTouchDrag || requestLayout || super.onTouchEvent(event) || (event.getActionMasked() == MotionEvent.ACTION_DOWN));
    }


    /**
     * Hook called after a fling is started from a release; it does nothing here.
     */
    protected void onFlingStart() {

    }


    /**
     * Hook called when a touch stops a running scroll; it does nothing here.
     */
    protected void onFlingStop() {

    }


    /**
     * Fills the given calendar, or a new one when null, with the focused day and returns it.
     */
    public Calendar getCarouselFocus(Calendar calendar) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        // With no focus set yet, today at the start of the day becomes the focus and is stored.
        if (aTimeFocus == -1) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            aTimeFocus = calendar.getTimeInMillis();
        } else {
            calendar.setTimeInMillis(aTimeFocus);
        }
        return calendar;
    }


    /**
     * Normalises the given time to the start of its day, and only a different day resets the
     * strip.
     */
    public void setCarouselFocus(Calendar calendar) {
        aCalendar.setTimeInMillis(calendar.getTimeInMillis());
        aCalendar.set(Calendar.HOUR_OF_DAY, 0);
        aCalendar.clear(Calendar.MINUTE);
        aCalendar.clear(Calendar.SECOND);
        aCalendar.clear(Calendar.MILLISECOND);

        if (aTimeFocus != aCalendar.getTimeInMillis()) {
            aTimeFocus = aCalendar.getTimeInMillis();
            // Resetting the child index makes the next layout rebuild all children around the new
            // day.
            aChildFocus = -1;
            aChildFocusDirty = false;
            aChildFocusFlying = -1;

            aScroller.forceFinished(true);

            if (aOnCarouselFocusChangedListener != null) {
                aOnCarouselFocusChangedListener.onCarouselFocusChanged(aTimeFocus, false);
            }

            requestLayout();
            invalidate();
        }
    }


    private static float distanceX(MotionEvent event, PointF p) {
        return Math.abs(event.getX() - p.x);
    }


    public void setOnCarouselFocusChangedListener(OnCarouselFocusChangedListener focusChangedListener) {
        aOnCarouselFocusChangedListener = focusChangedListener;
    }

    /**
     * Refills the strip in place once it has a size, and otherwise waits for the first layout.
     */
    private class CarouselAdapterObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            if (aLaidOutOnce) {
                refreshItems(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            } else {
                requestLayout();
            }
        }
    }
}
