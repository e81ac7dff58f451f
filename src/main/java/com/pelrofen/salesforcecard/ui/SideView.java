/*
 * Vertical letter index strip. Letters are laid out in equal rows, each capped at 25 dp and
 * centred when the view is taller than the rows need. A touch reports the letter under the finger
 * to a listener. onDraw stores the top of the first row in topOffset, and dispatchTouchEvent uses
 * it to map the touch height to a row. While a press is active, the rows are drawn over a grey
 * highlight.
 */
package com.pelrofen.salesforcecard.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.pelrofen.salesforcecard.util.CommonUtils;

import java.util.ArrayList;

public class SideView extends View {
    private Paint letterPaint;
    private ArrayList<String> letters = new ArrayList<>();
    private Paint highlightPaint;
    private int highlightColor;
    private int textColor;
    private int topOffset;
    private int letterHeight;
    private boolean touching;
    private OnLetterChangedListener listener;

    public interface OnLetterChangedListener{
        void onLetterChanged(String letter);
    }
    public SideView(Context context) {
        super(context);
        initPaints();
    }

    public SideView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints(){
        topOffset = 0;
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        letterHeight = CommonUtils.dpToPx(25, metrics);
        highlightColor = Color.parseColor("#BFBFBF");
        textColor = Color.parseColor("#474747");

        letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(highlightColor);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int len = letters.size();
        // With no letters, the view does not consume any touch.
        if(len <= 0){
            return false;
        }
        int action = event.getAction();
        float y = event.getY();
        // Touches above the first row are not consumed, except the lift or cancel that ends one.
        if(y < topOffset && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL){
            return false;
        }
        // Maps height to a row by its share of the area between equal top and bottom margins. For
        // example, height 1000, topOffset 0, 20 letters and y 130 give 130/1000*20 = 2.6,
        // truncated to row 2. A touch below the last row gives a position past the end, which the
        // bounds checks below ignore.
        int position = (int) ((y - topOffset) / (getHeight() - topOffset * 2)  * len);
        switch (action) {
            // Lifting the finger, or a cancel, clears the highlight wherever the touch ended.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                // Only a press on a row starts the highlight and reports a letter. A press below
                // the rows is consumed with no effect.
                if(position > -1 && position < len){
                    touching = true;
                    if(listener != null){
                        listener.onLetterChanged(letters.get(position));
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Every move inside the rows reports a letter, even if it is the same letter as
                // the last report.
                if (position > -1 && position < len) {
                    if(listener != null){
                        listener.onLetterChanged(letters.get(position));
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int len = letters.size();
        if(len <= 0){
            return;
        }
        int startY = 0;
        int height = getHeight();
        int width = getWidth();
        // Example with 10 letters and a letterHeight of 75 px: height 500 gives itemHeight 50,
        // used as is. Height 1000 gives 100, so rows shrink to 75 and startY is (1000-750)/2 =
        // 125.
        int itemHeight = height / len;
        // Cap the row height and centre the letters vertically
        if(itemHeight > letterHeight){
            startY = (height - letterHeight * len) / 2;
            itemHeight = letterHeight;
        }
        topOffset = startY;
        if(touching){
            // With no margin, the rows fill the whole view, so the whole canvas is coloured.
            if(topOffset == 0){
                canvas.drawColor(highlightColor);
            }else{
                canvas.drawRect(0, topOffset, width, topOffset + itemHeight * len, highlightPaint);
            }
        }
        for (int i = 0; i < len; i++) {
            letterPaint.setColor(textColor);
            letterPaint.setAntiAlias(true);
            letterPaint.setTextSize(25);
            float x = width /2 - letterPaint.measureText(letters.get(i)) / 2;
            // Ascent is negative, so this sum is usually negative. Subtracting it moves the
            // baseline down, which centres the text in its row.
            int textHeight = (int) (letterPaint.descent() + letterPaint.ascent());
            float y = topOffset + itemHeight * i + (itemHeight - textHeight)/2;
            canvas.drawText(letters.get(i), x, y, letterPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setLetters(ArrayList<String> items){

        letters.clear();
        // Copies the items into the view's own list, so later changes to the caller's list are not
        // seen.
        letters.addAll(items);
        invalidate();
    }

    public void setOnLetterChangedListener(OnLetterChangedListener listener){
        this.listener = listener;
    }
}
