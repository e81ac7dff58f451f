/*
 * Text view that shows its text in a font loaded from the app's assets, so character codes in the
 * text appear as icons. The font is created on first use and kept in a static field shared by
 * every instance.
 */
package com.pelrofen.salesforcecard.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class IconView extends AppCompatTextView {
    private static Typeface iconTypeface;
    public IconView(Context context) {
        super(context);
        loadIconFont(context);
    }

    public IconView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadIconFont(context);
    }

    private void loadIconFont(Context context){
        if(iconTypeface == null){
            iconTypeface = Typeface.createFromAsset(context.getAssets(), "iconfont.ttf");
        }
        setTypeface(iconTypeface);
    }
}
