/*
 * Row of page markers that shows at most 15 at a time, in a window placed around the active page.
 * Markers are kept in a list in page order, and only those inside the window are attached as
 * children. After a marker is added or the active page changes, updateVisibleMarkers re-syncs the
 * attached children and each marker's selected state.
 */
package com.pelrofen.salesforcecard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.util.LogUtil;

import java.util.ArrayList;

public class PageIndicator extends LinearLayout {

    private int activeIndex;
    private LayoutInflater inflater;
    private int maxVisible;
    private int[] visibleRange = new int[2];
    private ArrayList<IndicatorMarker> markers = new ArrayList<>();

    public PageIndicator(Context context) {
        super(context);
        initView(context);
        LogUtil.logError("PageIndicator 1");
    }


    public PageIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        LogUtil.logError("PageIndicator 2");
    }

    private void initView(Context context){
        maxVisible = 15;
        visibleRange[0] = visibleRange[1] = 0;

        inflater = LayoutInflater.from(context);
    }

    public void addMarker(int index) {
        // Clamps the position into 0..size, so Integer.MAX_VALUE appends at the end.
        index = Math.max(0, Math.min(index, markers.size()));

        final IndicatorMarker marker = (IndicatorMarker) inflater.inflate(R.layout.view_indicator_marker, this, false);
        markers.add(index, marker);

        this.updateVisibleMarkers(activeIndex);
    }

    // Shows a window of at most maxVisible markers centred on the active one
    void updateVisibleMarkers(int activeIndex) {
        if (activeIndex < 0) new Throwable().printStackTrace();
        final int max = Math.min(markers.size(), maxVisible);
        // Example with 20 markers and active 12: max is 15, start 12-7=5, end 20, visibleStart
        // 20-15=5. With active 18: start 11, end min(20,26)=20, visibleStart 5, so the window
        // stops at the last marker.
        final int start = Math.max(0, activeIndex - (max / 2));
        final int end = Math.min(markers.size(), start + this.maxVisible);
        final int visibleStart = end - Math.min(markers.size(), max);

        // If the window has moved, markers switch state instantly; otherwise the change animates.
        boolean refresh = visibleRange[0] != visibleStart || visibleRange[1] != end;

        // Walks backwards so that removing a child does not shift the indexes still to be visited.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            IndicatorMarker view = (IndicatorMarker) getChildAt(i);

            int markerIndex = markers.indexOf(view);
            if (markerIndex < visibleStart || markerIndex >= end) {
                removeView(view);
            }
        }

        for (int i = 0; i < markers.size(); i++) {
            IndicatorMarker marker = markers.get(i);

            if (visibleStart <= i && i < end) {
                if (indexOfChild(marker) < 0) {
                    // The child index equals the marker's offset inside the window. Markers are
                    // visited in ascending order, so the earlier ones are already in place.
                    addView(marker, i - visibleStart);
                }

                if (i == activeIndex) {
                    marker.showSelected(refresh);
                } else {
                    marker.showUnselected(refresh);
                }
            } else {
                marker.showUnselected(true);
            }
        }

        visibleRange[0] = visibleStart;
        visibleRange[1] = end;
    }

    public void setActiveMarker(int index) {
        this.activeIndex = index;
        updateVisibleMarkers(activeIndex);
    }

    public void setMarkersCount(int count) {
        for(int i = 0; i < count; i++){
            addMarker(Integer.MAX_VALUE);
        }
    }
}
