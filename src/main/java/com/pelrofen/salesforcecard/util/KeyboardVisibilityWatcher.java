/*
 * Detects the soft keyboard showing or hiding by checking the visible height of an activity's
 * window on every global layout pass. Jumps larger than 200 pixels are reported to a listener. The
 * constructor registers the layout listener immediately, and setListener can be called later.
 * detach() unregisters it and drops all references.
 */
package com.pelrofen.salesforcecard.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityWatcher {

    public interface KeyboardListener {
        void onKeyboardShown(int size);

        void onKeyboardHidden(int size);
    }

    private View rootView;
    private int lastHeight;
    private KeyboardListener listener;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public KeyboardVisibilityWatcher(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int height = r.height();
                // The first layout pass only records a baseline height.
                if (lastHeight == 0) {
                    lastHeight = height;
                    return;
                } else if (lastHeight == height) {
                    return;
                }

                // A drop of more than 200 px counts as shown: going from 1800 to 1000 reports 800.
                // Smaller changes leave lastHeight untouched, so the next pass is still measured
                // against the old baseline.
                if (lastHeight - height > 200) {
                    if (listener != null)
                        listener.onKeyboardShown(lastHeight - height);
                    // The baseline moves even when no listener is set, which keeps later deltas
                    // relative to the current state.
                    lastHeight = height;
                } else if (height - lastHeight > 200) {
                    if (listener != null)
                        listener.onKeyboardHidden(height - lastHeight);
                    lastHeight = height;
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void detach() {
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            layoutListener = null;
        }
        listener = null;
        // Once detached, the watcher has no way to register again, so a new instance is needed.
        rootView = null;
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }
}
