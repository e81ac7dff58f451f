/*
 * Wraps a PopupWindow configured once through a Builder, whose defaults are a bottom gravity,
 * touchable, clipped, wrap-content width and no animation. The constructor inflates the layout,
 * optionally stacks a drawn arrow above it, copies the flags onto the window and bridges the
 * platform dismiss callback to this class's own listener. Callers then use show, dismiss and
 * findViewById to reach views inside the inflated layout. The anchor must be set before show, and
 * the arrow reads the anchor's width every time it draws.
 */
package com.pelrofen.salesforcecard.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pelrofen.salesforcecard.util.CommonUtils;

/**
 * PopupWindow shown as a drop-down under its anchor, built from a content layout. The dismiss
 * listener runs on every dismissal: dismiss(), a tap outside or Back.
 */
public class DropDownPopup {
    private final PopupWindow popupWindow;
    /**
     * Read both by show and by the arrow's onDraw, which uses its width to place the tip.
     */
    private final View anchorView;
    /**
     * Passed straight to showAsDropDown; Builder defaults it to Gravity.BOTTOM.
     */
    private final int gravity;

    public interface OnDismissListener {
        void onDismiss(DropDownPopup popup);
    }

    public static class Builder {
        private final Activity activity;
        private View anchorView;
        private int gravity = Gravity.BOTTOM;
        private boolean outsideTouchable;
        private boolean focusable;
        /**
         * Touchable and clipping start enabled, while outside-touch, focus, arrow and animation
         * start disabled.
         */
        private boolean touchable = true;
        private boolean clippingEnabled = true;
        private boolean showArrow;
        private boolean animated;
        /**
         * Stays 0 unless setContentView is called, and build inflates it, so a real layout id must
         * be set before build.
         */
        private int layoutId;
        /**
         * Height is always WRAP_CONTENT; only the width can be configured.
         */
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private OnDismissListener dismissListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAnchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public Builder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder setTouchable(boolean touchable) {
            this.touchable = touchable;
            return this;
        }

        public Builder setClippingEnabled(boolean clippingEnabled) {
            this.clippingEnabled = clippingEnabled;
            return this;
        }

        public Builder setShowArrow(boolean showArrow) {
            this.showArrow = showArrow;
            return this;
        }

        public Builder setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder setContentView(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public DropDownPopup build() {
            return new DropDownPopup(this);
        }
    }

    private DropDownPopup(Builder builder) {
        anchorView = builder.anchorView;
        gravity = builder.gravity;
        // Inflated without a parent, so the layout root's own layout_ attributes are not applied
        // here.
        View contentView = LayoutInflater.from(builder.activity).inflate(builder.layoutId, null);
        if (builder.showArrow) {
            // A small white triangle above the content points up at the anchor's centre.
            LinearLayout wrapper = new LinearLayout(builder.activity);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            // Used both for the arrow strip's height and for the triangle's half-width.
            int arrowSize = CommonUtils.dpToPx(8, builder.activity.getResources().getDisplayMetrics());
            wrapper.addView(new View(builder.activity) {
                private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                private final Path path = new Path();

                @Override
                protected void onDraw(Canvas canvas) {
                    // The tip sits halfway across the narrower of anchor and popup; for an anchor
                    // 200px wide and a popup 300px wide, the tip is 100px from the popup's left
                    // edge.
                    float x = Math.min(anchorView.getWidth(), getWidth()) / 2f;
                    path.reset();
                    // The triangle's base lies along the strip's bottom edge at y = arrowSize, and
                    // its tip is at the top edge, y = 0.
                    path.moveTo(x - arrowSize, arrowSize);
                    path.lineTo(x, 0);
                    path.lineTo(x + arrowSize, arrowSize);
                    path.close();
                    paint.setColor(Color.WHITE);
                    canvas.drawPath(path, paint);
                }
            }, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, arrowSize));
            wrapper.addView(contentView);
            contentView = wrapper;
        }
        // Focusability is fixed when the window is created, not changed afterwards.
        popupWindow = new PopupWindow(contentView, builder.width, ViewGroup.LayoutParams.WRAP_CONTENT, builder.focusable);
        popupWindow.setOutsideTouchable(builder.outsideTouchable);
        popupWindow.setTouchable(builder.touchable);
        popupWindow.setClippingEnabled(builder.clippingEnabled);
        // A background lets a tap outside (and Back) dismiss the window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!builder.animated) {
            // Animation style 0 turns off the window's enter and exit animations.
            popupWindow.setAnimationStyle(0);
        }
        // Copied into a local variable so the anonymous listener captures it rather than the
        // Builder.
        OnDismissListener dismissListener = builder.dismissListener;
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    // The listener receives this wrapper, not the PopupWindow, whichever way the
                    // dismissal happened.
                    dismissListener.onDismiss(DropDownPopup.this);
                }
            }
        });
    }

    public <T extends View> T findViewById(int id) {
        // Searches from the window's content view, which is the arrow wrapper when an arrow is
        // shown, so ids from the inflated layout are still found.
        return popupWindow.getContentView().findViewById(id);
    }

    /**
     * Shows the popup below the anchor; gravity's horizontal part (none for Gravity.BOTTOM) aligns it.
     */
    public void show() {
        // No x or y offset is applied.
        popupWindow.showAsDropDown(anchorView, 0, 0, gravity);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }
}
