/*
 * Shows data as equal-height text rows, with top and bottom padding of half the visible rows so
 * that any item can sit in the middle row. A LinearSnapHelper settles the nearest row there. A
 * scroll listener sets userMoved when the user starts dragging, and once scrolling stops it
 * reports the item under the centre if that differs from selectedPosition. setData and
 * setSelectedItemPosition jump the list and clear userMoved, so those jumps report nothing. Each
 * scroll and each layout recolours the rows so that only the centre one is dark.
 */
package com.pelrofen.salesforcecard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.salesforcecard.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker that snaps the nearest item to its centre row. The listener fires only when the
 * user moves the wheel to another item, never from setData or setSelectedItemPosition.
 */
public class WheelView<T> extends RecyclerView {
    private final List<T> data = new ArrayList<>();
    private final LinearLayoutManager layoutManager;
    /**
     * Fixed row height of 40 dp, which the padding, the view's height and each row's layout params
     * all use.
     */
    private final int itemHeight;
    /**
     * Read in onMeasure, so a change needs the requestLayout that setVisibleItems makes.
     */
    private int visibleItems = 5;
    /**
     * The last item reported or set. The listener fires only when the centre row differs from it.
     */
    private int selectedPosition;
    /**
     * Stays true through the fling and snap after a drag, so the idle state that follows still
     * reports.
     */
    private boolean userMoved;
    private OnWheelItemSelectedListener<T> listener;

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(WheelView<T> wheelView, T item, int position);
    }

    public WheelView(@NonNull Context context) {
        this(context, null);
    }

    public WheelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        itemHeight = CommonUtils.dpToPx(40, getResources().getDisplayMetrics());
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
        // With clipping off, rows scrolled into the padding are still drawn above and below the
        // centre row.
        setClipToPadding(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        new LinearSnapHelper().attachToRecyclerView(this);
        setAdapter(new Adapter<ViewHolder>() {
            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView textView = new TextView(parent.getContext());
                // Each row is exactly itemHeight tall, so the rows line up with the padding and
                // the centre.
                textView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(16);
                textView.setSingleLine();
                // The empty body is needed because ViewHolder is abstract.
                return new ViewHolder(textView) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(String.valueOf(data.get(position)));
            }

            @Override
            public int getItemCount() {
                return data.size();
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_DRAGGING) {
                    userMoved = true;
                } else if (newState == SCROLL_STATE_IDLE && userMoved) {
                    int position = findCenterPosition();
                    // NO_POSITION comes back when no row lies under the centre, as with empty
                    // data.
                    if (position != NO_POSITION && position != selectedPosition) {
                        selectedPosition = position;
                        if (listener != null) {
                            listener.onItemSelected(WheelView.this, data.get(position), position);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                highlightCenter();
            }
        });
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The height shows visibleItems rows; padding lets the first and last item reach the centre.
        int padding = itemHeight * (visibleItems / 2);
        setPadding(0, padding, 0, padding);
        // The parent's height is ignored. Example: with 5 visible rows the padding is 2 rows on
        // each side and the height is 5 rows, so at 40 dp that is 80 dp of padding and 200 dp in
        // all.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(itemHeight * visibleItems, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Colours the rows after any layout, so a data change or a jump shows correctly before any
        // scroll.
        highlightCenter();
    }

    private int findCenterPosition() {
        View child = findChildViewUnder(getWidth() / 2f, getHeight() / 2f);
        return child == null ? NO_POSITION : getChildAdapterPosition(child);
    }

    private void highlightCenter() {
        int center = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A row whose bottom edge sits exactly on the midline does not count, so of two
            // touching rows only the lower one is centred.
            boolean centered = child.getTop() <= center && child.getBottom() > center;
            ((TextView) child).setTextColor(centered ? 0xFF333333 : 0xFF999999);
        }
    }

    public void setData(List<T> items) {
        data.clear();
        data.addAll(items);
        getAdapter().notifyDataSetChanged();
        // A new list always starts at its first item, and the listener is not notified.
        setSelectedItemPosition(0);
    }

    public void setVisibleItems(int visibleItems) {
        this.visibleItems = visibleItems;
        requestLayout();
    }

    public void setSelectedItemPosition(int position) {
        selectedPosition = position;
        userMoved = false;
        // Stops a running fling so it cannot carry the list away from the jump.
        stopScroll();
        // The offset counts from the top padding, which is visibleItems / 2 rows deep, so the item
        // lands in the centre row. With 5 rows it becomes the third row down.
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    public void setOnItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        this.listener = listener;
    }
}
