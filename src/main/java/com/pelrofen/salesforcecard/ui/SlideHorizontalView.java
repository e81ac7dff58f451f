/*
 * A horizontal list that snaps to one centered item at a time and reports which item is selected.
 * setAdapter wraps the caller's adapter in WrapperAdapter, which adds a blank spacer view at each
 * end so the first and last items can also reach the middle. onScrolled adds every dx to
 * totalScrollX, and selectedPosition is derived from it as whole item widths plus initPosition.
 * When scrolling stops, onScrollStateChanged snaps to the nearest item boundary, rebinds the old
 * and new selected rows and notifies the listener. slideToPosition starts a Scroller whose steps
 * computeScroll applies.
 */
package com.pelrofen.salesforcecard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.salesforcecard.util.LogUtil;

public class SlideHorizontalView extends RecyclerView {
    /**
     * Index that the one-time initial scroll centers. It is also the base that
     * updateSelectedPosition adds to the scrolled item count.
     */
    private int initPosition = 0;

    private LinearLayoutManager layoutManager;

    private RecyclerView.Adapter originAdapter;

    private WrapperAdapter wrapperAdapter;

    /**
     * Set by setAdapter and cleared by the layout listener after the initial scroll, so that
     * scroll runs once per adapter.
     */
    private boolean needsInitScroll;

    private OnSelectedPositionChangedListener selectedListener;

    //总共已经滚动过的宽度
    private int totalScrollX;
    //每次slideToPosition时已消费的滚动位置
    private int scrollStartX;
    //选中的索引
    private int selectedPosition = 0;

    /**
     * Animates slideToPosition; computeScroll reads its current x on each frame and scrolls by the
     * change.
     */
    private Scroller scroller;

    //上次选中的索引
    private int lastSelectedPosition = 0;
    // 是否静止
    private boolean isIdle = true;

    public SlideHorizontalView(@NonNull Context context) {
        super(context);
        setupLayoutListener();
    }

    public SlideHorizontalView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupLayoutListener();
    }

    /**
     * Integer division truncates toward zero. With itemWidth 200, totalScrollX 450 and
     * initPosition 1, the result is 450 / 200 + 1 = 3. itemWidth must be nonzero.
     */
    private void updateSelectedPosition() {
        int itemWidth = wrapperAdapter.getItemWidth();
        selectedPosition = totalScrollX / itemWidth + initPosition;
    }

    /**
     * After a removal, pulls the selection back onto the last remaining item if it now points past
     * the end. With 3 items left, selectedPosition 4 and itemWidth 200, totalScrollX drops by 200
     * * (4 - 3 + 1) = 400, and the selection becomes 2. Only the bookkeeping changes; no scroll is
     * issued here.
     */
    private void adjustForItemCount(RecyclerView.Adapter originAdapter) {
        if (originAdapter.getItemCount() <= selectedPosition) {
            totalScrollX -= wrapperAdapter.getItemWidth()
                    * (selectedPosition - originAdapter.getItemCount() + 1);
        }
        updateSelectedPosition();
    }

    private void setupLayoutListener() {
        scroller = new Scroller(getContext());
        // The listener fires on every layout but acts only while needsInitScroll is set, which is
        // after the wrapper has been measured and laid out.
        this.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (needsInitScroll) {
                            // Clamps to the last item. With an empty adapter this sets
                            // initPosition to -1.
                            if (initPosition >= originAdapter.getItemCount()) {
                                initPosition = originAdapter.getItemCount() - 1;
                            }
                            // Anchors the leading spacer at a negative offset of initPosition item
                            // widths, which centers that item. totalScrollX then counts from this
                            // point, which is why updateSelectedPosition adds initPosition back.
                            layoutManager.scrollToPositionWithOffset(0,
                                    -(initPosition * wrapperAdapter.getItemWidth()));
                            needsInitScroll = false;
                        }
                    }
                });
    }

    /**
     * An insertion at or before the selected index changes which item sits under it, so the
     * listener is told. selectedPosition itself is not shifted.
     */
    private void onItemsInserted(int positionStart) {
        // 插入位置不在当前索引之后时，通知选中监听
        if (positionStart <= selectedPosition) {
            if (selectedListener != null) {
                selectedListener.onSelected(selectedPosition);
            }
        }
    }

    private void dispatchSelected() {
        if (selectedListener != null) {
            selectedListener.onSelected(selectedPosition);
        }
    }

    /**
     * Both branches clamp the selection to the new item count; only a removal at or before the
     * selection notifies the listener.
     */
    private void onItemsRemoved(int positionStart) {
        // 删除位置不在当前索引之后时，校正索引并通知选中监听
        if (positionStart <= selectedPosition && selectedListener != null) {
            adjustForItemCount(originAdapter);
            selectedListener.onSelected(selectedPosition);
        } else {
            adjustForItemCount(originAdapter);
        }
    }


    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            if (wrapperAdapter == null) {
                return;
            }
            int itemWidth = wrapperAdapter.getItemWidth();
            int edgePadding = wrapperAdapter.getEdgePadding();
            // edgePadding stays 0 until a spacer view has been created, so there is no snapping
            // before the first layout.
            if (edgePadding == 0 || itemWidth == 0) { //not yet
                return;
            }
            // Snaps to the closer boundary. With itemWidth 200, a remainder of 70 scrolls back 70,
            // a remainder of 130 scrolls forward 70, and a remainder of -130 scrolls by -(200 -
            // 130) = -70. Each scrollBy passes through onScrolled, which leaves totalScrollX on a
            // multiple of itemWidth.
            int remainder = totalScrollX % itemWidth;
            if (remainder != 0) {
                if (Math.abs(remainder) <= itemWidth / 2) {
                    scrollBy(-remainder, 0);
                } else {
                    if (remainder > 0) {
                        scrollBy(itemWidth - remainder, 0);
                    } else {
                        scrollBy(-(itemWidth + remainder), 0);
                    }
                }
            }
            updateSelectedPosition();
            // Adds 1 to turn data indexes into wrapper positions past the leading spacer.
            // Rebinding both rows lets onBindViewHolder report the new selected state.
            wrapperAdapter.notifyItemChanged(lastSelectedPosition + 1);
            wrapperAdapter.notifyItemChanged(selectedPosition + 1);
            lastSelectedPosition = selectedPosition;
            if (selectedListener != null) {
                selectedListener.onSelected(selectedPosition);
            }
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Every scroll, whether a drag, a snap or a Scroller step, passes through here, which
        // keeps totalScrollX and selectedPosition in step.
        totalScrollX += dx;
        updateSelectedPosition();
    }

    /**
     * 包装设置的adapter
     *
     * @param adapter adapter
     */
    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.originAdapter = adapter;
        this.wrapperAdapter = new WrapperAdapter(adapter, getContext());
        // Every change to the original adapter is forwarded as a full refresh, because the
        // wrapper's positions are shifted by the spacer and the ranges cannot be passed on as they
        // are.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                wrapperAdapter.notifyDataSetChanged();
                dispatchSelected();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                wrapperAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                wrapperAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                wrapperAdapter.notifyDataSetChanged();
                onItemsInserted(positionStart);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                wrapperAdapter.notifyDataSetChanged();
                onItemsRemoved(positionStart);
            }
        });
        // The scroll count restarts for the new adapter; selectedPosition is left as it was until
        // the next scroll.
        totalScrollX = 0;
        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(getContext());

        }
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Calls super because the overridden setLayoutManager only stores the field; the stored
        // manager is installed here and forced horizontal.
        super.setLayoutManager(layoutManager);
        super.setAdapter(wrapperAdapter);
        this.needsInitScroll = true;
    }

    /**
     * Sets all three indexes so that the chosen item counts as selected before any scroll. It
     * takes effect when the pending initial scroll runs at the next layout.
     */
    public void setInitPos(int pos) {
        this.initPosition = pos;
        this.selectedPosition = pos;
        this.lastSelectedPosition = pos;
    }


    @Override
    public void setLayoutManager(LayoutManager layout) {
        // The cast throws ClassCastException for any manager that is not a LinearLayoutManager.
        // The manager is installed only by the next setAdapter call.
        this.layoutManager = (LinearLayoutManager) layout;
    }

    /**
     * Shifts the inner adapter by one position and puts spacers at the first and last positions,
     * using view type -1. The inner adapter's own view types must not use -1.
     */
    class WrapperAdapter extends RecyclerView.Adapter {

        private Adapter innerAdapter;

        private int edgePadding;

        private int itemWidth;

        private Context context;

        public WrapperAdapter(Adapter innerAdapter, Context context) {
            this.innerAdapter = innerAdapter;
            this.context = context;
            // 默认条目宽度的 dimen 资源
            itemWidth = context.getResources()
                    .getDimensionPixelSize(2131165374);
            // A positive width from a SlideHorizontalAdapter overrides the dimension resource.
            if (innerAdapter instanceof SlideHorizontalAdapter) {
                SlideHorizontalAdapter slideHorizontalAdapter = (SlideHorizontalAdapter) innerAdapter;
                if (slideHorizontalAdapter.getItemWidth() > 0) {
                    itemWidth = slideHorizontalAdapter.getItemWidth();
                }
            }
            LogUtil.logError("slide itemWidth = " + itemWidth);
        }

        class EdgeViewHolder extends ViewHolder {

            EdgeViewHolder(View itemView) {
                super(itemView);
            }

        }

        private boolean isEdgeItem(int pos) {
            return pos == 0 || pos == getItemCount() - 1;
        }

        public int getEdgePadding() {
            return edgePadding;
        }

        public int getItemWidth() {
            return itemWidth;
        }

        @Override
        public int getItemCount() {
            // With 5 inner items this gives 7 positions, with spacers at 0 and 6.
            return 2 + innerAdapter.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 || position == getItemCount() - 1) {
                return -1;
            }
            return innerAdapter.getItemViewType(position - 1);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (isEdgeItem(position)) {
                return;
            }
            // Reads the outer view's selectedPosition to tell a listening inner adapter whether
            // this row is selected.
            innerAdapter.onBindViewHolder(holder, position - 1);
            if (innerAdapter instanceof OnItemSelectStateListener) {
                OnItemSelectStateListener selectStateListener = (OnItemSelectStateListener) innerAdapter;
                if (selectedPosition == position - 1) {
                    selectStateListener.onItemSelectStateChanged(true, holder);
                } else {
                    selectStateListener.onItemSelectStateChanged(false, holder);
                }
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == -1) {
                View edge = new View(context);
                // Each spacer is half of the width left beside one item, so an item lying against
                // it is centered. With a parent width of 1080 and an item width of 400, each
                // spacer is 340. This also sets edgePadding, which enables snapping.
                edgePadding = (parent.getMeasuredWidth() - itemWidth) / 2;
                edge.setLayoutParams(new LayoutParams(edgePadding, LayoutParams.MATCH_PARENT));
                return new EdgeViewHolder(edge);
            }
            return innerAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * 选中监听
     */
    public interface OnSelectedPositionChangedListener {
        void onSelected(int position);
    }

    /**
     * 选中状态监听
     */
    public interface OnItemSelectStateListener {
        /**
         * 选中状态
         *
         * @param isSelected 是否选中
         * @param holder     holder
         */
        void onItemSelectStateChanged(boolean isSelected, RecyclerView.ViewHolder holder);
    }

    public void setOnSelectedPositionChangedListener(OnSelectedPositionChangedListener listener) {
        this.selectedListener = listener;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // The delta currentX - scrollStartX turns the Scroller's absolute x into an incremental
        // scrollBy, and scrollStartX then tracks the x already applied.
        if (scroller.computeScrollOffset()) {
            /* 获得当前的位置 */
            int currentX = scroller.getCurrX();
            scrollBy(currentX - scrollStartX, 0);
            scrollStartX += (currentX - scrollStartX);
        } else if (scroller.isFinished()) {
            // isIdle is false only after slideToPosition, so the rebind and notification run once
            // per slide and not on every redraw.
            if (isIdle) {
                return;
            }
            wrapperAdapter.notifyItemChanged(lastSelectedPosition + 1);
            wrapperAdapter.notifyItemChanged(selectedPosition + 1);
            lastSelectedPosition = selectedPosition;
            if (selectedListener != null) {
                selectedListener.onSelected(selectedPosition);
            }
            isIdle = true;
        }
    }


    /**
     * 滚动到指定位置
     *
     * @param position 索引
     */
    public void slideToPosition(int position) {
        // 边界限制
        if (position < 0 || position > originAdapter.getItemCount() - 1) {
            return;
        }
        // Each slide measures its Scroller offsets from its own start.
        scrollStartX = 0;
        isIdle = false;
        int itemWidth = wrapperAdapter.getItemWidth();
        // The offset is counted in items. From selected index 1 to position 4 with itemWidth 200,
        // the scroll is 600 px. If position equals the selection, isIdle is still cleared, so the
        // next computeScroll with the Scroller finished rebinds and notifies.
        int offset = position - selectedPosition;
        if (position != selectedPosition) {
            // 从当前的位置滚动到指定的位置
            scroller.startScroll(this.getScrollX(), this.getScrollY(), offset * itemWidth, 0);
            this.postInvalidate();
        }
    }

}
