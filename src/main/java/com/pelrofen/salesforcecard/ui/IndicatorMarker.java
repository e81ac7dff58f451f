/*
 * Page-indicator marker that crossfades between two icon children found by id: a selected icon and
 * an unselected icon. The selected icon also scales between half and full size. Each state change
 * happens either instantly or over a 175 ms animation, as the caller chooses.
 */
package com.pelrofen.salesforcecard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelrofen.salesforcecard.R;

public class IndicatorMarker extends FrameLayout {

    private ImageView selectedIcon;
    private ImageView unselectedIcon;

    public IndicatorMarker(Context context) {
        this(context, null);
    }

    public IndicatorMarker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorMarker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void showSelected(boolean withoutAnimation) {
        // The instant path cancels any running animation first, so a half-finished fade cannot
        // later overwrite the values set here.
        if (withoutAnimation) {
            selectedIcon.animate().cancel();
            selectedIcon.setAlpha(1f);
            selectedIcon.setScaleX(1f);
            selectedIcon.setScaleY(1f);
            unselectedIcon.animate().cancel();
            unselectedIcon.setAlpha(0f);
        } else {
            selectedIcon.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(175).start();
            unselectedIcon.animate().alpha(0f).setDuration(175).start();
        }
    }

    void showUnselected(boolean withoutAnimation) {
        if (withoutAnimation) {
            unselectedIcon.animate().cancel();
            unselectedIcon.setAlpha(1f);
            selectedIcon.animate().cancel();
            selectedIcon.setAlpha(0f);
            selectedIcon.setScaleX(0.5f);
            selectedIcon.setScaleY(0.5f);
        } else {
            unselectedIcon.animate().alpha(1f).setDuration(175).start();
            selectedIcon.animate().alpha(0f).scaleX(0.5f).scaleY(0.5f).setDuration(175).start();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The icons come from the inflated layout, so showSelected and showUnselected depend on
        // inflation having completed before they are called.
        selectedIcon = findViewById(R.id.icon_selected);
        unselectedIcon = findViewById(R.id.icon_unselected);
    }
}
