/*
 * Lays out a header strip above one content child and moves both by one pixel offset, distance,
 * which the touch handlers and the open and retract animation set. A downward drag that starts
 * while the content cannot scroll further up is intercepted, turned into half its travel and
 * passed to setDistance, which asks for a new layout. onLayout then places the header so that its
 * bottom edge sits at distance. On release the offset either animates to the header's measured
 * height and onRefresh is called, or animates back to zero. The listener hears every offset change
 * during a drag and each time the threshold is crossed.
 */
package com.pelrofen.salesforcecard.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Pull-down container: when its content (the first child) is scrolled to the top, dragging down
 * reveals a header view. Released past the header's height it stays open and reports onRefresh
 * until setRefreshing(false) retracts it.
 */
public class SwipeRefreshLayout extends ViewGroup {
    /**
     * Holds the caller's header view. Its measured height is both the pull threshold and the
     * offset the layout rests at while refreshing.
     */
    private final FrameLayout headerContainer;
    private final int touchSlop;
    /**
     * Found by getTarget on first use and kept from then on.
     */
    private View target;
    private OnPullRefreshListener listener;
    /**
     * When true the content slides down together with the header. When false the header is drawn
     * over the content, which stays in place.
     */
    private boolean targetScrollWithLayout;
    /**
     * While this is true, canPull refuses new drags, so a second refresh cannot start until
     * setRefreshing(false) is called.
     */
    private boolean refreshing;
    private boolean dragging;
    /**
     * Null means onPullEnable has not been called yet in the current drag, so the first move
     * always reports. startDrag sets it back to null.
     */
    private Boolean pullEnabled;
    /**
     * Set at ACTION_DOWN, then moved to the finger's position when the drag starts, so the pulled
     * distance counts from there and not from the first touch.
     */
    private float downY;
    /**
     * Pixels from the top of this view to the header's bottom edge; 0 hides the header fully.
     */
    private int distance;
    private ValueAnimator animator;

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movement shorter than this is not treated as a pull, so taps and small jitters still
        // reach the content.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerContainer = new FrameLayout(context);
        // Added in the constructor, the header comes before any inflated child, which is why
        // getTarget has to skip it.
        addView(headerContainer);
    }

    public void setHeaderView(View headerView) {
        headerContainer.removeAllViews();
        // The height wraps the header, so the header's own height sets the pull threshold.
        headerContainer.addView(headerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHeaderViewBackgroundColor(int color) {
        headerContainer.setBackgroundColor(color);
    }

    public void setTargetScrollWithLayout(boolean targetScrollWithLayout) {
        this.targetScrollWithLayout = targetScrollWithLayout;
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * true keeps the header open (without calling onRefresh); false slides it back.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Until the first measure the header's measured height is 0, so setRefreshing(true) at
        // that point opens nothing.
        animateTo(refreshing ? headerContainer.getMeasuredHeight() : 0);
    }

    private View getTarget() {
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != headerContainer) {
                    target = getChildAt(i);
                    break;
                }
            }
        }
        return target;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The spec sizes are taken as they are, whatever the mode, so this view fills whatever its
        // parent offers.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (getTarget() != null) {
            getTarget().measure(MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        // Full width without padding and an unspecified height, so the header measures to its
        // natural height.
        headerContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = targetScrollWithLayout ? distance : 0;
        if (getTarget() != null) {
            getTarget().layout(getPaddingLeft(), getPaddingTop() + offset,
                    getPaddingLeft() + getTarget().getMeasuredWidth(), getPaddingTop() + offset + getTarget().getMeasuredHeight());
        }
        // Example: a 120 px header at distance 60 spans from -60 to 60, so its lower half shows.
        headerContainer.layout(0, distance - headerContainer.getMeasuredHeight(), r - l, distance);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The header is drawn above the content inflated after it.
        bringChildToFront(headerContainer);
    }

    private boolean canPull() {
        // canScrollVertically(-1) returning false means the content is already at its top.
        return !refreshing && getTarget() != null && !getTarget().canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_DOWN only records the start and returns false, so the child gets the gesture.
        // Once a MOVE goes down past touchSlop while canPull holds, dragging becomes true, and
        // returning it takes the rest of the gesture from the child.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && canPull()
                && ev.getY() - downY > touchSlop) {
            startDrag(ev.getY());
        }
        return dragging;
    }

    private void startDrag(float y) {
        dragging = true;
        // Restarting from the current y keeps the header from jumping by the slop already
        // travelled.
        downY = y;
        pullEnabled = null;
        // Stops a running retract so it does not fight the finger over distance.
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                // Reached only when no child took the down event. The stream is kept only if a
                // pull could start, so other touches fall through.
                return canPull();
            case MotionEvent.ACTION_MOVE:
                // Same start test as in onInterceptTouchEvent, for gestures that arrive here
                // directly.
                if (!dragging && canPull() && ev.getY() - downY > touchSlop) {
                    startDrag(ev.getY());
                }
                if (dragging) {
                    // Half the finger's travel, so the header follows with some resistance.
                    setDistance(Math.max(0, (int) ((ev.getY() - downY) / 2)));
                    // Example: with a 120 px header the threshold is met at distance 120, which is
                    // 240 px of finger travel. Travel above the start point clamps to 0.
                    boolean enable = distance >= headerContainer.getMeasuredHeight();
                    if (listener != null) {
                        listener.onPullDistance(distance);
                        // onPullDistance goes out on every move. onPullEnable goes out only on the
                        // first move and whenever the threshold is crossed in either direction.
                        if (pullEnabled == null || pullEnabled != enable) {
                            listener.onPullEnable(enable);
                        }
                    }
                    pullEnabled = enable;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // ACTION_CANCEL is handled like ACTION_UP, so a drag left past the threshold
                    // still refreshes. setRefreshing(true) animates from the current distance to
                    // the header's height before onRefresh is called.
                    if (Boolean.TRUE.equals(pullEnabled)) {
                        setRefreshing(true);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        animateTo(0);
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void setDistance(int distance) {
        this.distance = distance;
        // Every offset change triggers a relayout, because onLayout alone places the header and
        // the content from distance.
        requestLayout();
    }

    private void animateTo(int end) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current distance, so a new target continues smoothly from wherever the
        // header is.
        animator = ValueAnimator.ofInt(distance, end);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setDistance((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
