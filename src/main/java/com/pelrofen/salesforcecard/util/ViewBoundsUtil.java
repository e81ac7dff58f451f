/*
 * Returns a view's on-screen rectangle by adding its width and height to its screen location, so
 * bounds of views in different parents line up.
 */
package com.pelrofen.salesforcecard.util;

import android.graphics.RectF;
import android.view.View;

public class ViewBoundsUtil {

    /**
     * The view's bounds in screen coordinates, so rects of different views can be compared.
     */
    public static RectF getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
