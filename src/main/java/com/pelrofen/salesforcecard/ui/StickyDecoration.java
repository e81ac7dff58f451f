/*
 * Draws section header bands over a list and pins the header of the topmost visible section,
 * pushing it up as that section's last row scrolls away. The Builder creates one decoration around
 * a TitleProvider and writes colors, sizes and margins into its fields and paints. onDrawOver
 * checks each visible child, decides whether a header belongs there, computes the header's bottom
 * edge and passes it to drawStickyHeader. The section helpers, headerHeight, titleColor, listener
 * and sections are inherited from Decoration.
 */
package com.pelrofen.salesforcecard.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 吸顶的分割线
 */
public class StickyDecoration extends Decoration {

    /**
     * Field initializers run before this body, so the text paint starts white at size 50.
     */
    private StickyDecoration(TitleProvider titleProvider) {
        groupNameProvider = titleProvider;
        backgroundPaint = new Paint();
        backgroundPaint.setColor(titleColor);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        final int itemCount = state.getItemCount();
        final int childCount = parent.getChildCount();
        final int left = paddingLeft;
        final int right = parent.getWidth() - rightMargin;
        View child;
        int adapterPosition;
        int position;
        for (int i = 0; i < childCount; i++) {
            child = parent.getChildAt(i);
            adapterPosition = parent.getChildAdapterPosition(child);
            position = toDataPosition(adapterPosition);
            boolean isFirstColumn = isFirstColumn(position, i);
            // A header is drawn for the first child of a section and for any child in the first
            // column, which is where the pinned header comes from.
            if (isSectionStart(position) || isFirstColumn) {
                int top;
                // Pinned headers rest at headerHeight. The others follow the child's top but never
                // go above headerHeight; with headerHeight 80 and a child top of 30 the result is
                // 80, then stickyOffset is subtracted.
                if (isFirstColumn) {
                    top = headerHeight;
                } else {
                    top = Math.max(headerHeight, child.getTop() + parent.getPaddingTop());
                    top -= stickyOffset;
                }
                // Pushes a header up when its section's last row ends above it. With top 80, a row
                // bottom of 50 and headerGap 0, top becomes 50 and the band spans -30 to 50. The
                // very last adapter item is skipped.
                if (adapterPosition + 1 < itemCount) {
                    int viewBottom = child.getBottom() + headerGap;
                    boolean isSectionEnd = isSectionEnd(parent, position);
                    if (isSectionEnd) {
                        if (viewBottom < top) {
                            top = viewBottom;
                        }
                    }
                }
                drawStickyHeader(c, position, left, right, top);
                // The header's bottom edge is stored per data position only when a listener is
                // set.
                if (listener != null) {
                    sections.put(position, new Section(top));
                }
            }
        }
    }


    /**
     * 绘制吸顶
     */
    private void drawStickyHeader(Canvas c, int position, int left, int right, int top) {
        // The top argument is the header's bottom edge; the band extends headerHeight above it.
        // The baseline centers the text vertically: with headerHeight 80 and font metrics top -46
        // and bottom 12, the offset is (80 - 58) / 2 + 12 = 23 above the bottom.
        String groupName = getSectionTitle(getSectionStart(position));
        int bottom = top;
        top = bottom - headerHeight;
        c.drawRect(left, top, right, bottom, backgroundPaint);
        if (groupName != null) {
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float textHeight = (headerHeight - (fontMetrics.bottom - fontMetrics.top)) / 2 + fontMetrics.bottom;
            float y = bottom - textHeight;
            // A negative margin is stored back as its absolute value.
            textLeftMargin = Math.abs(textLeftMargin);
            c.drawText(groupName, left + textLeftMargin, y, textPaint);
        }
    }

    /**
     * 获取标题
     *
     * @param position position
     */
    @Override
    String getSectionTitle(int position) {
        return null != groupNameProvider ? groupNameProvider.getTitle(position) : null;
    }

    /**
     * Every setter changes the single decoration that build returns, so calls made after build
     * still affect that instance.
     */
    public static class Builder {

        private StickyDecoration decoration;
        
        
        private Builder(TitleProvider titleProvider) {
            this.decoration = new StickyDecoration(titleProvider);
        }

        public static Builder of(TitleProvider titleProvider) {
            return new Builder(titleProvider);
        }

        public StickyDecoration build() {
            return this.decoration;
        }

        public Builder setBackgroundColor(int color) {
            this.decoration.titleColor = color;
            this.decoration.backgroundPaint.setColor(this.decoration.titleColor);
            return this;
        }

        /**
         * Only stores the height; it is read on the next draw.
         */
        public Builder setHeaderHeight(int height) {
            this.decoration.headerHeight = height;

            return this;
        }

        public Builder setTextColor(int textColor) {
            this.decoration.textColor = textColor;
            this.decoration.textPaint.setColor(this.decoration.textColor);
            return this;
        }

        public Builder setTextSize(int textSize) {
            this.decoration.textSize = textSize;
            this.decoration.textPaint.setTextSize(this.decoration.textSize);
            return this;
        }

        public Builder setRightMargin(int rightMargin) {
            this.decoration.rightMargin = rightMargin;
            return this;
        }

        public Builder setTextLeftMargin(int textLeftMargin) {
            this.decoration.textLeftMargin = textLeftMargin;
            return this;
        }
    }

    private int stickyOffset;

    private int headerGap;

    private int paddingLeft;

    private int rightMargin;

    private int textColor = Color.WHITE;

    private int textLeftMargin = 10;

    private int textSize = 50;

    private TitleProvider groupNameProvider;

    private Paint backgroundPaint;

    private TextPaint textPaint;

}
