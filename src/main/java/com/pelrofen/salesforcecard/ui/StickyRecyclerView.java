/*
 * A list that remembers the last Decoration added and passes it touch-down and touch-up events so
 * it can react to taps on drawn headers. When the decoration reports on touch-up that it handled
 * the touch, the list intercepts the event and takes the gesture from its children.
 */
package com.pelrofen.salesforcecard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class StickyRecyclerView extends RecyclerView {

    public StickyRecyclerView(Context context) {
        super(context);
    }

    public StickyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addItemDecoration(ItemDecoration decor) {
        // Only the most recent Decoration is kept for touch handling; every decoration is still
        // added normally.
        if (decor != null) {
            if (decor instanceof Decoration) {
                stickyDecoration = (Decoration) decor;
            }
        }
        super.addItemDecoration(decor);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (stickyDecoration != null) {
            // getAction is not masked, so multi-pointer action codes fall to the default branch.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    stickyDecoration.onTouchDown(e);
                    break;
                case MotionEvent.ACTION_UP:
                    if (stickyDecoration.handleTouch(e)) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    private Decoration stickyDecoration;

}
