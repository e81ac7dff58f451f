package com.pelrofen.salesforcecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.edit.EditFragment;
import com.pelrofen.salesforcecard.edit.EditViewModel;
import com.pelrofen.salesforcecard.files.FilesViewModel;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.search.SearchFragment;
import com.pelrofen.salesforcecard.select.SelectFragment;
import com.pelrofen.salesforcecard.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /** Job 20: Files lists the unsynced cards grouped by date, newest first; re-sorts by name and status; pulls to refresh. */
    @Test
    public void browseSortAndRefreshFiles() throws Exception {
        SalesActivity app = start();
        save(app, card("Cleo", "Zane", "Acme", 1, 1), card("Bob", "Young", "Globex", 2, 0),
                card("Al", "Xu", "Initech", 24 * 40, 1), card("Dan", "Synced", "Hooli", 3, 2));
        RecyclerView list = app.findViewById(R.id.recycler_view);
        assertEquals("Files(3)", text(app.findViewById(R.id.tv_title)));
        assertEquals(List.of("Zane", "Young", "Xu"), names(list, R.id.item_name));
        // date groups: the two cards of the last hours share one header, the old card has its own
        RecyclerView.LayoutManager lm = list.getLayoutManager();
        assertTrue(lm.getTopDecorationHeight(list.getChildAt(0)) > 0);
        assertEquals(0, lm.getTopDecorationHeight(list.getChildAt(1)));
        assertTrue(lm.getTopDecorationHeight(list.getChildAt(2)) > 0);

        AppDriver.click(app, R.id.ll_sort);
        click(R.id.ll_name);
        assertEquals(List.of("Xu", "Young", "Zane"), names(list, R.id.item_name));
        AppDriver.click(app, R.id.ll_sort);
        click(R.id.ll_status);
        assertEquals(List.of("Young", "Zane", "Xu"), names(list, R.id.item_name));
        assertEquals(app.getString(R.string.cs_645_status_unconfirmed), text(list.getChildAt(0).findViewById(R.id.tv_sync_state)));

        View pull = app.findViewById(R.id.swipe_refresh_layout);
        TextView hint = app.findViewById(R.id.tv_hint);
        touch(pull, MotionEvent.ACTION_DOWN, 10);
        touch(pull, MotionEvent.ACTION_MOVE, 60);
        touch(pull, MotionEvent.ACTION_MOVE, 600);
        assertEquals(app.getString(R.string.cs_645_release_refresh), text(hint));
        touch(pull, MotionEvent.ACTION_UP, 600);
        assertEquals(app.getString(R.string.cs_645_loading), text(hint));
        assertEquals(View.VISIBLE, app.findViewById(R.id.progress_bar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, app.findViewById(R.id.progress_bar).getVisibility());
    }

    /** Job 21: search by name or company, Enter keeps the query among the recent ones, a result opens the card. */
    @Test
    public void searchCardsByNameOrCompany() throws Exception {
        SalesActivity app = start();
        save(app, card("Ann", "Lee", "Acme", 1, 1), card("Bob", "Ray", "Globex", 2, 0));
        AppDriver.click(app, R.id.btn_back);
        assertTrue(AppDriver.top(app) instanceof SearchFragment);
        EditText input = app.findViewById(R.id.et_search_title);
        RecyclerView results = app.findViewById(R.id.rv_search_result);
        input.setText("ann");
        AppDriver.settle();
        assertEquals(List.of("Lee"), names(results, R.id.tv_card_name));
        input.setText("glob");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppDriver.settle();
        assertEquals(List.of("Ray"), names(results, R.id.tv_card_name));
        AppDriver.click(app, R.id.tv_search_cancel);

        AppDriver.click(app, R.id.btn_back);
        results = app.findViewById(R.id.rv_search_result);
        assertEquals(List.of("glob"), names(results, R.id.tv_history_title));
        results.getChildAt(0).performClick();
        AppDriver.settle();
        assertEquals(List.of("Ray"), names(results, R.id.tv_card_name));
        results.getChildAt(0).performClick();
        assertTrue(AppDriver.top(app) instanceof EditFragment);
        assertEquals("Ray", new ViewModelProvider(app).get(EditViewModel.class).getCards().get(0).lastName);
    }

    /** Job 24: the selected cards go, after the confirmation, from the list and from SQLite. */
    @Test
    public void deleteSelectedCards() throws Exception {
        SalesActivity app = start();
        List<CardItem> cards = save(app, card("Ann", "Lee", "Acme", 1, 1), card("Bob", "Ray", "Globex", 2, 0));
        AppDriver.click(app, R.id.ll_select);
        assertTrue(AppDriver.top(app) instanceof SelectFragment);
        RecyclerView list = app.findViewById(R.id.rv_file_recyclerView);
        list.getChildAt(0).performClick();
        AppDriver.click(app, R.id.iv_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals(List.of("Ray"), names(list, R.id.tv_name));
        ((EditText) app.findViewById(R.id.et_search_input)).setText("a");
        AppDriver.settle();
        assertEquals(List.of("Ray"), names(list, R.id.tv_name));
        assertEquals(0, rows("_id=?", String.valueOf(cards.get(0).id)));
        assertEquals(1, rows("_id=?", String.valueOf(cards.get(1).id)));
        app.onBackPressed();
        AppDriver.settle();
        assertEquals("Files(1)", text(app.findViewById(R.id.tv_title)));
    }

    /** Searches that match nothing show no results, in Search and in Select. */
    @Test
    public void emptySearchShowsNoResults() throws Exception {
        SalesActivity app = start();
        save(app, card("Ann", "Lee", "Acme", 1, 1));
        AppDriver.click(app, R.id.btn_back);
        ((EditText) app.findViewById(R.id.et_search_title)).setText("zzz");
        AppDriver.settle();
        assertEquals(0, ((RecyclerView) app.findViewById(R.id.rv_search_result)).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.s_shopping_card_search_result), text(app.findViewById(R.id.tv_search_result_label)));
        AppDriver.click(app, R.id.tv_search_cancel);
        AppDriver.click(app, R.id.ll_select);
        ((EditText) view(app, R.id.et_search_input)).setText("zzz");
        AppDriver.settle();
        assertEquals(0, ((RecyclerView) view(app, R.id.rv_file_recyclerView)).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.textFiles), text(view(app, R.id.tv_title)));
    }

    /** SalesActivity as a later start opens it, with the camera overlay it opens by itself closed by Back. */
    static SalesActivity start() {
        SalesActivity app = AppDriver.launch();
        app.onBackPressed();
        AppDriver.settle();
        return app;
    }

    /** A card as the camera's recognition leaves it (type Lead, capture time and date, name head). */
    static CardItem card(String first, String last, String company, long hoursAgo, long state) {
        CardItem c = new CardItem();
        c.firstName = first;
        c.lastName = last;
        c.name = first + " " + last;
        c.pinyinName = CommonUtils.getPinyin(c.name);
        c.headChar = CommonUtils.getHeadChar(last);
        c.company = company;
        c.title = "Manager";
        c.email = first.toLowerCase() + "@" + company.toLowerCase() + ".com";
        c.phone = "+1 555 0100 " + first.length() + last.length();
        c.cardType = "Lead";
        c.time = System.currentTimeMillis() - hoursAgo * 3600000L;
        c.date = CommonUtils.formatDate(c.time);
        c.state = state;
        return c;
    }

    /** Saves the cards with a drawn card image through CameraViewModel.saveToDatabase, then Files reloads from SQLite. */
    static List<CardItem> save(SalesActivity app, CardItem... cards) throws Exception {
        CameraViewModel camera = new ViewModelProvider(app).get(CameraViewModel.class);
        for (CardItem c : cards) {
            Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setTextSize(28);
            canvas.drawText(c.name, 20, 60, paint);
            canvas.drawText(c.company, 20, 110, paint);
            File file = new File(camera.getImagePath(c.time));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            camera.saveToDatabase(c);
        }
        AppDriver.settle();
        FilesViewModel files = new ViewModelProvider(app).get(FilesViewModel.class);
        files.clearCards();
        files.loadCards();
        AppDriver.settle();
        return List.of(cards);
    }

    /** A view of the page on top. */
    static View view(SalesActivity app, int id) {
        return AppDriver.top(app).getView().findViewById(id);
    }

    /** Clicks a view of the topmost window that holds it (drop-downs, dialogs, sheets). */
    static void click(int id) {
        View v = shown(id);
        assertTrue("no view " + id, v != null);
        v.performClick();
        AppDriver.settle();
    }

    static View shown(int id) {
        List<View> windows = android.view.inspector.WindowInspector.getGlobalWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static List<String> names(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list.getChildAt(i).findViewById(id)));
        }
        return out;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static int rows(String where, String... args) {
        android.database.Cursor c = CardDatabase.getInstance().query(null, where, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 100, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        AppDriver.settle();
    }
}
