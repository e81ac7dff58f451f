/*
 * Lays out an adapter's items left to right at their natural widths and shows the window that
 * scrollX selects. Drags change scrollX directly, while flings drive it through a Scroller stepped
 * by a posted Runnable; both only request a layout. On every layout, onLayout measures all items
 * to learn the row width, clamps scrollX, and attaches just the items that overlap the view. Views
 * cycle through the recycled queue between measuring, layout and the adapter's getView, and taps
 * are matched to children by x position.
 */
package com.pelrofen.salesforcecard.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayDeque;

/**
 * AdapterView that lays its items out in one horizontal row and scrolls it by drag and fling.
 * Only the items in view are attached; the others wait in a recycle queue for getView.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * May stray outside 0..maxScrollX during a drag or after scrollTo; the next onLayout clamps
     * it.
     */
    private int scrollX;
    /** The row's width beyond the view's, as the last layout measured it: where scrolling ends. */
    private int maxScrollX;
    /**
     * The adapter position of the leftmost attached child, or -1 when nothing is attached. Taps
     * add the child index to it.
     */
    private int firstPosition;
    /**
     * Holds views from the last layout and from measuring passes, which obtainView hands back to
     * getView as convertView.
     */
    private final ArrayDeque<View> recycled = new ArrayDeque<>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A new layout re-reads getCount and re-measures every item, so no extra bookkeeping
            // is needed on data changes.
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };
    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset returns false once the fling has ended, which stops the chain of
            // posted steps.
            if (scroller.computeScrollOffset()) {
                scrollX = scroller.getCurrX();
                requestLayout();
                post(this);
            }
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops any running fling, and returning true lets the detector go on to
                // see scrolls and flings.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Once the finger drags, the parent may no longer steal the gesture, for example a
                // vertical scroll container.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is positive when the finger moves left, which moves the row further
                // left.
                scrollX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a leftward fling must increase scrollX; the bounds
                // come from the last layout's maxScrollX.
                scroller.fling(scrollX, 0, (int) -velocityX, 0, 0, maxScrollX, 0, 0);
                post(flingStep);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Only x is compared, since all children sit side by side in one row.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = firstPosition + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered before the new one is registered, so only one adapter
        // notifies this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Views from the previous adapter are dropped rather than recycled, since the new adapter
        // may not accept them.
        removeAllViewsInLayout();
        recycled.clear();
        scrollX = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Selection is not supported: this does nothing and getSelectedView returns null.
     */
    @Override
    public void setSelection(int position) {
    }

    /**
     * Scrolls the row so that x pixels of it lie left of the view; kept within the row's ends.
     */
    public void scrollTo(int x) {
        // Stops a running fling, which would otherwise overwrite scrollX on its next step.
        scroller.forceFinished(true);
        scrollX = x;
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children see the event first, and the gesture detector still gets every event, so a drag
        // that starts on a child scrolls the row.
        boolean handled = super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev) || handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without an exact height the row is as tall as its first item.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            // A height of 0 means a MATCH_PARENT item is measured unbounded here. The view is
            // queued so that onLayout can reuse it.
            View child = obtainView(0, 0);
            recycled.add(child);
            setMeasuredDimension(getMeasuredWidth(), child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
        }
    }

    /**
     * Gets the item's view from the adapter, re-using a recycled one, and measures it at its own
     * width; a MATCH_PARENT height fills the given height when that is known.
     */
    private View obtainView(int position, int height) {
        // poll returns null when the queue is empty, so the adapter then creates a new view.
        View child = adapter.getView(position, recycled.poll(), this);
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(generateDefaultLayoutParams());
        }
        int childHeight = child.getLayoutParams().height;
        // A fixed height of 48 is measured exactly at 48; MATCH_PARENT with height 100 becomes
        // exactly 100; anything else, such as WRAP_CONTENT, is measured unbounded.
        int heightSpec = childHeight >= 0 ? MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
                : childHeight == ViewGroup.LayoutParams.MATCH_PARENT && height > 0
                ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // An unspecified width lets every item take its natural width, which sets its slot in the
        // row.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
        return child;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every attached child is returned to the queue before the row is rebuilt from scratch.
        for (int i = 0; i < getChildCount(); i++) {
            recycled.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int width = right - left;
        // Children get the view's height minus vertical padding.
        int height = bottom - top - getPaddingTop() - getPaddingBottom();
        int[] widths = new int[count];
        int total = 0;
        // Every item is measured on each layout to find the total row width; each view goes
        // straight back to the queue.
        for (int i = 0; i < count; i++) {
            View view = obtainView(i, height);
            widths[i] = view.getMeasuredWidth();
            total += widths[i];
            recycled.add(view);
        }
        // For example, items totalling 1500px in a 1000px view give maxScrollX 500, and a scrollX
        // of 700 is clamped to 500.
        maxScrollX = Math.max(0, total - width);
        scrollX = Math.max(0, Math.min(scrollX, maxScrollX));
        // x is the left edge of the current item in view coordinates, starting left of the view by
        // scrollX.
        int x = -scrollX;
        firstPosition = -1;
        int childTop = getPaddingTop();
        for (int i = 0; i < count; i++) {
            // An item is attached only if it overlaps 0..width; one 300px wide at x = -350 ends at
            // -50 and is skipped.
            if (x + widths[i] > 0 && x < width) {
                // Only rows in view are attached; getView runs again for them with their own view.
                View child = obtainView(i, height);
                if (firstPosition < 0) {
                    firstPosition = i;
                }
                // addViewInLayout attaches the child without asking for another layout pass.
                addViewInLayout(child, -1, child.getLayoutParams(), true);
                child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            }
            x += widths[i];
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Items without layout params default to their natural width and the row's full height.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
