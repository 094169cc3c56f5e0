package de.evlator.neunmonate.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.evlator.neunmonate.R;
import de.evlator.ui.FadeFrameLayout;
import de.evlator.ui.util.WindowInsetsHelper;

/**
 * {@link View} to show a short piece of information.
 * Works like a {@link android.widget.Toast}, but more versatile.
 * Supports fading in/out, positioning relative to an anchor view and arbitrary layouts.
 */
public class OverlayView extends android.view.ViewGroup {

    // style attributes
    private static final int[] ATTRS = {R.attr.fitsSystemWindows};

    /**
     * The active fields describe what is shown now; the pending fields describe what the next
     * showPending() will show. Each request sets only one of layout id, string id, text or view.
     */
    private CharSequence aActiveCharSequence;
    private CharSequence aPendingCharSequence;
    private Rect aThisRect;
    private Rect aAnchorRect;
    private TextView aTextView;
    private View aActiveAnchorView;
    private View aActiveView;
    private View aPendingAnchorView;
    private View aPendingView;
    private int aActiveStringResId;
    private int aPendingStringResId;
    private int aActiveLayoutResId;
    private int aPendingLayoutResId;
    /**
     * True only inside showPending(), so layout requests caused by swapping and measuring the
     * frame are swallowed.
     */
    private boolean aBlockRequestLayout;
    private FadeFrameLayout aFadeFrame;

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // read attributes
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, defStyleRes);
        // auto detect and fit system windows
        WindowInsetsHelper.apply(this, typedArray, 0);
        // finish read attributes
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // take all space available
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
            getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // layout all children in same space as previously measured
        for (int i = 0, c = getChildCount(); i < c; ++i) {
            // get child and skip invisible ones
            final View child = getChildAt(i);
            // Children keep the bounds showPending() gave them, so an ordinary layout pass never
            // moves the frame.
            if (child.getVisibility() == GONE) continue;
            // layout child
            child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        }
    }

    public boolean showView(View anchorView, int layoutResId) {
        // Returns false and changes nothing when the same layout is already shown at the same
        // anchor. A null anchor always shows again, and a zero id is ignored.
        if ((layoutResId != 0) && ((aActiveAnchorView != anchorView) || (anchorView == null) || (aActiveLayoutResId != layoutResId))) {
            aPendingAnchorView = anchorView;
            aPendingLayoutResId = layoutResId;
            aPendingStringResId = 0;
            aPendingCharSequence = null;
            aPendingView = null;
            triggerPending();
            return true;
        }
        return false;
    }

    public boolean showView(View anchorView, View view) {
        if ((aActiveAnchorView != anchorView) || (anchorView == null) || (aActiveView != view)) {
            aPendingAnchorView = anchorView;
            aPendingLayoutResId = 0;
            aPendingStringResId = 0;
            aPendingCharSequence = null;
            aPendingView = view;
            triggerPending();
            return true;
        }
        return false;
    }

    public boolean showText(View anchorView, int stringResId) {
        if ((stringResId != 0) && ((aActiveAnchorView != anchorView) || (aActiveStringResId != stringResId))) {
            aPendingAnchorView = anchorView;
            aPendingLayoutResId = 0;
            aPendingStringResId = stringResId;
            aPendingCharSequence = null;
            aPendingView = null;
            triggerPending();
            return true;
        }
        return false;
    }

    public boolean showText(View anchorView, CharSequence charSequence) {
        // charSequence must not be null. Empty text is ignored. Text is compared by identity, so
        // an equal but different object is shown again.
        if ((charSequence.length() != 0) && ((aActiveAnchorView != anchorView) || (aActiveCharSequence != charSequence))) {
            aPendingAnchorView = anchorView;
            aPendingLayoutResId = 0;
            aPendingStringResId = 0;
            aPendingCharSequence = charSequence;
            aPendingView = null;
            triggerPending();
            return true;
        }
        return false;
    }

    /**
     * Builds the frame lazily on the first request. R.layout.toast must have a TextView as its
     * first child, and that TextView becomes the first active view.
     */
    private void ensureFadeFrame() {
        if (aFadeFrame == null) {
            // create fade frame
            aFadeFrame = new FadeFrameLayout(getContext());
            // load & inflate default layout
            inflate(getContext(), R.layout.toast, aFadeFrame);
            // get text view
            aTextView = (TextView) aFadeFrame.getChildAt(0);
            // set active view and remove background drawable
            aActiveView = aTextView;
            // The background moves to the frame so it stays when the content is replaced by
            // another view; the text view's padding is dropped with it.
            final Drawable textViewBackground = aTextView.getBackground();
            aTextView.setBackgroundDrawable(null);
            aTextView.setPadding(0, 0, 0, 0);
            // set background drawable
            aFadeFrame.setBackgroundDrawable(textViewBackground);
            // add fade frame
            addView(aFadeFrame, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            aAnchorRect = new Rect();
            aThisRect = new Rect();
        }
    }

    /**
     * While the frame is still visible, the current content fades out first. dispatchDraw() calls
     * back here once the frame is completely hidden, and the pending content is shown then.
     * Clearing the active anchor keeps show calls made during the fade from being dropped as
     * duplicates.
     */
    private void triggerPending() {
        // anything pending?
        if (!((aPendingStringResId == 0) && (aPendingCharSequence == null) && (aPendingLayoutResId == 0) && (aPendingView == null))) {
            // make sure fade frame first
            ensureFadeFrame();
            // are we currently hidden?
            if (aFadeFrame.isCompletelyHidden())
                // immediately show pending
                showPending();
            else {
                // make sure we are called the next draw cycle to maybe show new pending message
                setWillNotDraw(false);
                // pretend we do not have any message at the moment
                aActiveAnchorView = null;
                // hide current message
                aFadeFrame.hide();
            }
        }
    }

    private void showPending() {
        // ensure we do not execute requestLayout()
        aBlockRequestLayout = true;
        // start showing pending content
        // set new view?
        if (aPendingLayoutResId != 0) {
            // The same layout resource reuses the inflated view instead of inflating it again.
            if (aActiveLayoutResId == aPendingLayoutResId)
                aPendingView = aActiveView;
            else aPendingView = LayoutInflater.from(getContext()).inflate(aPendingLayoutResId, aFadeFrame, false);
        } else {
            if (aPendingStringResId != 0) {
                if (aActiveStringResId == aPendingStringResId)
                    aPendingCharSequence = aActiveCharSequence;
                else {
                    aPendingCharSequence = getContext().getString(aPendingStringResId);
                    aTextView.setText(aPendingCharSequence);
                }
                aPendingView = aTextView;
            } else {
                if (aPendingCharSequence != null) {
                    if (aActiveCharSequence != aPendingCharSequence)
                        aTextView.setText(aPendingCharSequence);
                    aPendingView = aTextView;
                }
            }
        }
        // set new active view
        if (aActiveView != aPendingView) {
            // removeAllViewsInLayout() requests no layout. The request from addView() reaches this
            // view and is swallowed while aBlockRequestLayout is set.
            aFadeFrame.removeAllViewsInLayout();
            aFadeFrame.addView(aPendingView);
        }
        // set active parameters
        aActiveAnchorView = aPendingAnchorView;
        aActiveLayoutResId = aPendingLayoutResId;
        aActiveStringResId = aPendingStringResId;
        aActiveCharSequence = aPendingCharSequence;
        aActiveView = aPendingView;
        // show fade frame
        aFadeFrame.show();
        // pretend a onMeasure() run to get fade frame width the way it was before any fade
        // was already applied to it
        getGlobalVisibleRect(aThisRect);
        aThisRect.left += getPaddingLeft();
        aThisRect.top += getPaddingTop();
        aThisRect.right -= getPaddingRight();
        aThisRect.bottom -= getPaddingBottom();
        // Width is capped by the padded area; height is unrestricted.
        aFadeFrame.measure(MeasureSpec.makeMeasureSpec(aThisRect.width(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // calculate measurements for onLayout() run
        final int l = (aThisRect.width() - aFadeFrame.getMeasuredWidth()) / 2 + getPaddingLeft();
        final int h = aFadeFrame.getMeasuredHeight();
        int t;
        // Without an anchor the frame is centred on the full height, with padding ignored.
        if (aActiveAnchorView != null) {
            aActiveAnchorView.getGlobalVisibleRect(aAnchorRect);
            // Placed below the anchor if it fits, otherwise above it, then clamped into the padded
            // area. For example, with area 100..900, h 100 and anchor bottom 850: 950 > 900, so
            // the frame goes to anchor top - 100.
            int visibleTop = ((aAnchorRect.bottom + h) > aThisRect.bottom) ? aAnchorRect.top - h : aAnchorRect.bottom;
            if ((visibleTop + h) > aThisRect.bottom)
                visibleTop = aThisRect.bottom - h;
            if (visibleTop < aThisRect.top)
                visibleTop = aThisRect.top;
            // Converts global to local: aThisRect.top already includes the top padding, so adding
            // it back gives the offset from this view's top.
            t = visibleTop - aThisRect.top + getPaddingTop();
        } else t = (getHeight() - h) / 2;
        // layout fade frame
        aFadeFrame.layout(l, t, l + aFadeFrame.getMeasuredWidth(), t + aFadeFrame.getMeasuredHeight());
        // finished, call requestLayout() as usual for further layout draws
        aBlockRequestLayout = false;
    }

    /**
     * Also clears pending content, so the draw callback after the fade finds nothing to show.
     */
    public void hide() {
        aPendingAnchorView = null;
        aPendingLayoutResId = 0;
        aPendingStringResId = 0;
        aPendingCharSequence = null;
        aPendingView = null;
        aActiveAnchorView = null;
        aActiveStringResId = 0;
        aActiveCharSequence = null;
        if (aFadeFrame != null) {
            aFadeFrame.hide();
            setWillNotDraw(true);
        }
    }

    @Override
    public void requestLayout() {
        // ignore layout requests while fading (it may seem that the layout has been invalidated
        // due to fading, which is not true)
        if (!aBlockRequestLayout) super.requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // any touch?
        if ((ev.getActionMasked() == MotionEvent.ACTION_DOWN) && (aFadeFrame != null)) {
            // Any touch start dismisses the message; the event is still passed on.
            hide();
        }
        // call super
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // fade frame prepared?
        if (aFadeFrame != null) {
            // not shown?
            if (aFadeFrame.isCompletelyHidden()) {
                // trigger pending
                triggerPending();
                // Once the fade is done and any pending content is shown, draw callbacks are no
                // longer needed.
                setWillNotDraw(true);
            }
        } else
            setWillNotDraw(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // hide fade frame
        if (aFadeFrame != null) {
            aFadeFrame.hide();
            // Clearing the active anchor lets the same content be shown again after reattaching.
            // Pending content is kept.
            aActiveAnchorView = null;
        }
    }
}
