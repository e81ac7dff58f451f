/*
 * Reserves space above the first item of each titled section in a RecyclerView and turns taps on
 * header bands into callbacks. Subclasses supply titles through getSectionTitle, and a section
 * starts wherever a position's title differs from the one before it. getItemOffsets gives those
 * items, or in a grid the first row of them, a top gap of headerHeight. onDrawOver attaches a
 * gesture detector to the list once. A single tap is then matched against the sections map and its
 * click areas, and dispatchHeaderClick calls the listener.
 */
package com.pelrofen.salesforcecard.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Item decoration that reserves space above section starts and dispatches header clicks.
 */
public abstract class Decoration extends RecyclerView.ItemDecoration {

    int headerHeight = 120;
    int titleColor = Color.parseColor("#48BDFF");
    /**
     * Adapter items that come before the data items. toDataPosition subtracts this count, so these
     * items get a negative position and no offset.
     */
    int headerCount;
    int itemOffset = 0;
    Paint paint;
    int dividerColor = Color.parseColor("#CCCCCC");
    protected OnHeaderClickListener listener;
    /**
     * Keyed by the section value handed to the listener. onDrawOver empties it on each pass, so a
     * tap only matches entries present at that moment.
     */
    protected HashMap<Integer, Section> sections = new HashMap<>();
    private boolean headerTouched;
    private GestureDetector gestureDetector;

    public Decoration() {
        paint = new Paint();
        paint.setColor(dividerColor);
    }

    protected int getSectionStart(int pos) {
        return findSectionStart(pos);
    }

    /**
     * Walks back one position per recursive call until a title change; with titles A, A, B, B, B,
     * position 4 returns 2.
     */
    private int findSectionStart(int pos) {
        if (pos <= 0) {
            return 0;
        }
        if (isSectionStart(pos)) {
            return pos;
        }
        return findSectionStart(pos - 1);
    }

    protected int toDataPosition(int adapterPosition) {
        return adapterPosition - headerCount;
    }

    protected boolean isFirstInRow(int pos, int itemsInLine) {
        if (pos < 0) {
            return false;
        }
        if (pos == 0) {
            return true;
        }
        int sectionStart = getSectionStart(pos);
        // In a grid, the whole first row of a section gets the header gap. With 3 spans and a
        // section starting at 2, positions 2 to 4 qualify and 5 does not.
        return (pos - sectionStart) < itemsInLine;
    }

    protected boolean isFirstColumn(int pos, int column) {
        return pos >= 0 && column == 0;
    }

    protected boolean isInvalidPosition(int pos) {
        return pos < 0;
    }

    protected boolean isSectionStart(int pos) {
        if (pos < 0) return false;
        if (pos == 0) return true;
        String lastTitle = pos <= 0 ? null : getSectionTitle(pos - 1);
        String title = getSectionTitle(pos);
        if (title == null) return false;
        return !TextUtils.equals(lastTitle, title);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // An unbound view yields NO_POSITION, which stays negative here and leaves the offsets
        // untouched.
        int pos = toDataPosition(parent.getChildAdapterPosition(view));

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            int itemsInRow = ((GridLayoutManager) layoutManager).getSpanCount();
            if (!isInvalidPosition(pos)) {
                if (isFirstInRow(pos, itemsInRow)) {
                    outRect.top = headerHeight;
                } else {
                    outRect.top = itemOffset;
                }
            }
        } else {
            if (!isInvalidPosition(pos)) {
                if (isSectionStart(pos)) {
                    outRect.top = headerHeight;
                } else {
                    outRect.top = itemOffset;
                }
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Created on the first draw because the context comes from the RecyclerView;
        // setOnTouchListener replaces any touch listener already set on that view.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(parent.getContext(), gestureListener);
            parent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // onDown returns false, so the down event still reaches the list; a single tap
                    // returns handleTap's result.
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
        sections.clear();
    }

    protected boolean isSectionEnd(RecyclerView parent, int pos) {
        if (pos < 0) {
            return true;
        }
        String title = getSectionTitle(pos);
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int delta = 1;
        if (layoutManager instanceof GridLayoutManager) {
            int itemInRow = ((GridLayoutManager) layoutManager).getSpanCount();
            // In a grid, delta steps to the first item of the next row. With 3 spans, a section
            // start of 2 and position 6, delta is 2, so position 8 is checked.
            delta = itemInRow - (pos - getSectionStart(pos)) % itemInRow;
        }
        int nextPos = pos + delta;
        String nextTitle;
        try {
            nextTitle = getSectionTitle(nextPos);
        } catch (Exception e) {
            // A failing lookup counts as the same title, so the position is not reported as a
            // section end.
            nextTitle = title;
        }
        if (nextTitle == null) {
            return true;
        }
        return !TextUtils.equals(title, nextTitle);
    }


    /**
     * Must return null for positions without a title; isSectionStart then reports no start and
     * isSectionEnd reports an end.
     */
    abstract String getSectionTitle(int position);

    public void onTouchDown(MotionEvent event) {
        if (event == null) {
            headerTouched = false;
            return;
        }
        // Records whether the press fell strictly inside the top headerHeight pixels of the view;
        // handleTouch taps only if the current event is in that band too.
        headerTouched = event.getY() > 0 && event.getY() < headerHeight;
    }

    public boolean handleTouch(MotionEvent event) {
        if (headerTouched) {
            boolean isHeader = event.getY() > 0 && event.getY() < headerHeight;
            if (isHeader) {
                return handleTap(event);
            }
        }
        return false;
    }

    private boolean handleTap(MotionEvent event) {
        for (Map.Entry<Integer, Section> item : sections.entrySet()) {
            Section section = sections.get(item.getKey());
            float y = event.getY();
            float x = event.getX();
            // sectionPosition is the bottom edge of the header band; with 300 and a headerHeight
            // of 120, y from 180 to 300 matches. When bands overlap, the section that wins depends
            // on HashMap iteration order.
            if (section.sectionPosition - headerHeight <= y && y <= section.sectionPosition) {
                if (section.areas == null || section.areas.size() == 0) {
                    dispatchHeaderClick(item.getKey(), section.defaultIndex);
                    return true;
                }
                boolean find = false;
                // The first area containing the point, edges included, supplies the index; with no
                // hit, defaultIndex (-1 unless set) is sent.
                for (Section.ClickArea area : section.areas) {
                    if (area.top <= y && y <= area.bottom
                            && area.left <= x && area.right >= x) {
                        find = true;
                        dispatchHeaderClick(item.getKey(), area.itemIndex);
                        break;
                    }
                }
                if (!find) {
                    dispatchHeaderClick(item.getKey(), section.defaultIndex);
                }
                return true;
            }
        }
        return false;
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return handleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    public interface OnHeaderClickListener {
        /**
         * sectionPos is the sections map key; index is an area's itemIndex or the section's
         * defaultIndex.
         */
        void onHeaderClick(int sectionPos, int index);
    }


    public interface TitleProvider {
        String getTitle(int pos);
    }

    public static class Section {
        public static class ClickArea {
            public int itemIndex;
            public int top;
            public int bottom;
            public int left;
            public int right;
        }
        public int sectionPosition;
        public List<ClickArea> areas;
        public int defaultIndex = -1;

        public Section(int sectionPosition) {
            this.sectionPosition = sectionPosition;
        }


    }

    private void dispatchHeaderClick(int sectionPosition, int index) {
        if (listener != null) {
            listener.onHeaderClick(sectionPosition, index);
        }
    }
}
