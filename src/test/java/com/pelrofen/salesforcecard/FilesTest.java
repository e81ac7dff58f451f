/*
 * Robolectric tests for the Files list, search and multi-select screens. Each test starts the app
 * with start(), saves cards with save() and card(...), drives the screen through view ids, and
 * reads the visible names back from RecyclerView rows. Database state is checked with rows().
 * touch sends one motion event at a fixed x and then settles, and the pull-to-refresh steps use
 * it.
 */
package com.pelrofen.salesforcecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.edit.EditFragment;
import com.pelrofen.salesforcecard.edit.EditViewModel;
import com.pelrofen.salesforcecard.files.FilesFragment;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.search.SearchFragment;
import com.pelrofen.salesforcecard.select.SelectFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

public class FilesTest extends AppDriver {
    /** Job 20: Files lists the unsynced cards grouped by date, newest first; re-sorts by name and status; pulls to refresh. */
    @Test
    public void browseSortAndRefreshFiles() throws Exception {
        SalesActivity app = start();
        // Four cards are saved, but the title counts three, and the Synced card never appears in
        // the list.
        save(app, card("Cleo", "Zane", "Acme", 1, 1), card("Bob", "Young", "Globex", 2, 0),
                card("Al", "Xu", "Initech", 24 * 40, 1), card("Dan", "Synced", "Hooli", 3, 2));
        RecyclerView list = app.findViewById(R.id.recycler_view);
        assertEquals("Files(3)", text(app.findViewById(R.id.tv_title)));
        // The default order is newest first, read by the surname shown on each row.
        assertEquals(List.of("Zane", "Young", "Xu"), names(list, R.id.item_name));
        // date groups: the two cards of the last hours share one header, the old card has its own
        RecyclerView.LayoutManager lm = list.getLayoutManager();
        // A top decoration height above zero marks a date header drawn above that row.
        assertTrue(lm.getTopDecorationHeight(list.getChildAt(0)) > 0);
        assertEquals(0, lm.getTopDecorationHeight(list.getChildAt(1)));
        assertTrue(lm.getTopDecorationHeight(list.getChildAt(2)) > 0);

        click(app, R.id.ll_sort);
        clickShown(R.id.ll_name);
        assertEquals(List.of("Xu", "Young", "Zane"), names(list, R.id.item_name));
        click(app, R.id.ll_sort);
        clickShown(R.id.ll_status);
        // Sorting by status puts the unconfirmed card first, as its sync label shows.
        assertEquals(List.of("Young", "Zane", "Xu"), names(list, R.id.item_name));
        assertEquals(app.getString(R.string.cs_645_status_unconfirmed), text(list.getChildAt(0).findViewById(R.id.tv_sync_state)));

        // Saved without the list knowing about it; the card only appears after the pull refresh
        // reloads from SQLite.
        new ViewModelProvider(app).get(CameraViewModel.class).saveToDatabase(card("Eve", "Wolf", "Umbrella", 4, 0));
        settle();
        View pull = app.findViewById(R.id.swipe_refresh_layout);
        TextView hint = app.findViewById(R.id.tv_hint);
        // A long drag down switches the hint to release-to-refresh, and lifting the finger starts
        // loading.
        touch(pull, MotionEvent.ACTION_DOWN, 10);
        touch(pull, MotionEvent.ACTION_MOVE, 60);
        touch(pull, MotionEvent.ACTION_MOVE, 600);
        assertEquals(app.getString(R.string.cs_645_release_refresh), text(hint));
        touch(pull, MotionEvent.ACTION_UP, 600);
        assertEquals(app.getString(R.string.cs_645_loading), text(hint));
        assertEquals(View.VISIBLE, app.findViewById(R.id.progress_bar).getVisibility());
        // Advancing the main looper two seconds lets the refresh finish and hide the progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, app.findViewById(R.id.progress_bar).getVisibility());
        assertTrue("refresh reads the cards from SQLite again", names(list, R.id.item_name).contains("Wolf"));
    }

    /** Job 21: search by name or company, Enter keeps the query among the recent ones, a result opens the card. */
    @Test
    public void searchCardsByNameOrCompany() throws Exception {
        SalesActivity app = start();
        save(app, card("Ann", "Lee", "Acme", 1, 1), card("Bob", "Ray", "Globex", 2, 0));
        // btn_back on the Files screen opens the search page.
        click(app, R.id.btn_back);
        assertTrue(top(app) instanceof SearchFragment);
        EditText input = app.findViewById(R.id.et_search_title);
        RecyclerView results = app.findViewById(R.id.rv_search_result);
        input.setText("ann");
        // IME_ACTION_SEND submits the query; the lowercase "ann" still finds Ann.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle();
        assertEquals(List.of("Lee"), names(results, R.id.tv_card_name));
        assertEquals("a saved card is not yet in the cloud", app.getString(R.string.s_shopping_card_local),
                text(results.getChildAt(0).findViewById(R.id.tv_card_status)));
        input.setText("glob");
        // A hardware Enter press, down then up, also submits the query and records it in history.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
        assertEquals(List.of("Ray"), names(results, R.id.tv_card_name));
        // With empty input the list shows the history, most recent first.
        input.setText("");
        assertEquals(List.of("glob", "ann"), names(results, R.id.tv_history_title));
        assertEquals(app.getString(R.string.s_shopping_card_search_history), text(app.findViewById(R.id.tv_search_result_label)));
        click(app, R.id.tv_search_cancel);

        click(app, R.id.btn_back);
        results = app.findViewById(R.id.rv_search_result);
        assertEquals(List.of("glob", "ann"), names(results, R.id.tv_history_title));
        // Tapping a history entry runs that search again. Tapping the result opens the editor with
        // that card first in EditViewModel.
        results.getChildAt(0).performClick();
        settle();
        assertEquals(List.of("Ray"), names(results, R.id.tv_card_name));
        results.getChildAt(0).performClick();
        assertTrue(top(app) instanceof EditFragment);
        assertEquals("Ray", new ViewModelProvider(app).get(EditViewModel.class).getCards().get(0).lastName);
    }

    /** Job 24: the selected cards go, after the confirmation, from the list and from SQLite. */
    @Test
    public void deleteSelectedCards() throws Exception {
        SalesActivity app = start();
        List<CardItem> cards = save(app, card("Ann", "Lee", "Acme", 1, 1), card("Bob", "Ray", "Globex", 2, 0));
        click(app, R.id.ll_select);
        assertTrue(top(app) instanceof SelectFragment);
        RecyclerView list = app.findViewById(R.id.rv_file_recyclerView);
        // Selects the first row, Lee, which the delete then removes.
        list.getChildAt(0).performClick();
        click(app, R.id.iv_delete);
        confirm();
        assertEquals(List.of("Ray"), names(list, R.id.tv_name));
        assertEquals(app.getString(R.string.textFiles) + "(1)", text(view(app, R.id.tv_title)));
        ((EditText) app.findViewById(R.id.et_search_input)).setText("a");
        settle();
        assertEquals(List.of("Ray"), names(list, R.id.tv_name));
        // rows counts stored rows that match the where clause: the deleted card is gone and the
        // other one remains.
        assertEquals(0, rows("_id=?", String.valueOf(cards.get(0).id)));
        assertEquals(1, rows("_id=?", String.valueOf(cards.get(1).id)));
        // A translation stored in the database replaces the sync dialog's text, which appears when
        // the selected card is saved to mobile.
        CardDatabase.getInstance().putTranslation("textDataSynchronization", "Sync data");
        list.getChildAt(0).performClick();
        click(app, R.id.iv_save_mobile);
        assertEquals("Sync data", text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_synch_data)));
        click(view(app, R.id.back), R.id.back);
        assertTrue(top(app) instanceof FilesFragment);
        assertEquals("Files(1)", text(app.findViewById(R.id.tv_title)));
    }

    /** Searches that match nothing show no results, in Search and in Select. */
    @Test
    public void emptySearchShowsNoResults() throws Exception {
        SalesActivity app = start();
        save(app, card("Ann", "Lee", "Acme", 1, 1));
        click(app, R.id.btn_back);
        ((EditText) app.findViewById(R.id.et_search_title)).setText("zzz");
        settle();
        assertEquals(0, ((RecyclerView) app.findViewById(R.id.rv_search_result)).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.s_shopping_card_search_result), text(app.findViewById(R.id.tv_search_result_label)));
        click(app, R.id.tv_search_cancel);
        click(app, R.id.ll_select);
        ((EditText) view(app, R.id.et_search_input)).setText("zzz");
        settle();
        assertEquals(0, ((RecyclerView) view(app, R.id.rv_file_recyclerView)).getAdapter().getItemCount());
        // With the filtered list empty, the Select title shows no count.
        assertEquals(app.getString(R.string.textFiles), text(view(app, R.id.tv_title)));
    }

    private static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 100, y, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled once it has been dispatched.
        e.recycle();
        settle();
    }
}
