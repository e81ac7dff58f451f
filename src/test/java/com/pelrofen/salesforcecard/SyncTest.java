package com.pelrofen.salesforcecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelrofen.backend.BackendServer;
import com.pelrofen.salesforcecard.history.HistoryAdapter;
import com.pelrofen.salesforcecard.login.LoginFragment;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.sync.SyncFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SyncTest extends AppDriver {
    private static final String USER = BackendServer.DEFAULT_LOGIN;

    /** Job 22: selected cards sync to Salesforce (a duplicate merged into the other), one use of the quota each; they leave Files for History. */
    @Test
    public void syncSelectedCardsToSalesforce() throws Exception {
        SalesActivity app = start();
        login(app);
        BackendServer.User user = server.users.get(USER);
        int records = user.cards.size();
        CardItem bob = card("Bob", "Ray", "Globex", 3, 1);
        bob.middleName = "Quincy";
        save(app, card("Ann", "Lee", "Acme", 1, 1), card("Ann", "Lee", "Acme", 2, 1), bob);
        selectAll(app);
        click(view(app, R.id.iv_export), R.id.iv_export);
        synchronized (server) { // the server answers after the sync screen is up, while the main thread is busy
            confirm();
        }
        assertTrue(top(app) instanceof SyncFragment);
        for (int i = 0; i < 250 && remain(user) != 18; i++) {
            sleep(20);
        }
        sleep(100);
        waitFor(() -> user.remain == 18);
        assertEquals(records + 2, user.cards.size());
        assertEquals("Acme", record(user, "Lee").get("company"));
        assertEquals("Lead", record(user, "Ray").get("_type"));
        assertEquals("Quincy", record(user, "Ray").get("middleName"));
        RecyclerView results = (RecyclerView) view(app, R.id.recyclerView);
        waitFor(() -> results.getAdapter().getItemCount() == 1);
        assertEquals(List.of("2"), names(results, R.id.itemCount));
        assertNull("the spinner stopped", view(app, R.id.syncIcon).getAnimation());
        CardDatabase.getInstance().putTranslation("textDataSynchronization", "Data sync");
        call(top(app), "showAttemptsDialog");
        assertEquals("a text without {...} as it is", "Data sync", text(shown(R.id.textDataSynchronization)));
        clickShown(R.id.ivClose);

        click(view(app, R.id.syncedData), R.id.syncedData);
        waitFor(() -> names(page(app, 0).findViewById(R.id.rv), R.id.tv_name).containsAll(List.of("Lee", "Ray")));
        assertEquals(1, rows("lastName=?", "Lee"));
        click(app, R.id.select);
        row(page(app, 0).findViewById(R.id.rv), "Ray").performClick();
        click(page(app, 0), R.id.llay_sync);
        assertTrue(top(app) instanceof SyncFragment);
        waitFor(() -> user.remain == 17);
        assertEquals(records + 2, user.cards.size());
        app.onBackPressed();
        click(view(app, R.id.back), R.id.back);
        assertNull(app.getSupportFragmentManager().findFragmentById(R.id.dialog_container));
        click(app, R.id.tab_file);
        assertEquals("Files", text(app.findViewById(R.id.tv_title)));
    }

    /** Job 23: selected cards export to Gmail and Outlook (signing in on the login page first), phone contacts, the gallery and share; each export uses the quota. */
    @Test
    public void exportSelectedCards() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        SalesActivity app = start();
        login(app);
        BackendServer.User user = server.users.get(USER);
        save(app, card("Ann", "Lee", "Acme", 1, 1), card("Bob", "Ray", "Globex", 2, 1));
        selectAll(app);

        export(app, R.id.r_export_gmail_contact);
        signIn(app, "google");
        waitFor(() -> server.contacts.containsKey("google:" + USER));
        export(app, R.id.r_export_outlook_contact);
        signIn(app, "microsoft");
        waitFor(() -> server.contacts.containsKey("microsoft:" + USER));
        assertEquals(2, server.contacts.get("google:" + USER).size());
        assertEquals(2, server.contacts.get("microsoft:" + USER).size());

        export(app, R.id.r_export_android_contact);
        List<ContentProviderOperation> ops = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertTrue(ops.stream().anyMatch(op -> op.getUri().equals(ContactsContract.RawContacts.CONTENT_URI)));
        export(app, R.id.r_export_android_photos);
        assertEquals(2, shadowOf(app.getContentResolver()).getInsertStatements().stream()
                .filter(s -> s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)).count());
        export(app, R.id.r_more_option);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        waitFor(() -> user.remain == 15);
    }

    /** Job 25: History shows the synced cards with their record label and, on its second page, the card the server refused with its message; search and sort work there;
     * cards deleted in its select stay gone when the search changes. */
    @Test
    public void reviewSyncedAndFailedUploads() throws Exception {
        SalesActivity app = start();
        login(app);
        save(app, card("Ann", "Lee", "Acme", 1, 1), card("Bob", "Ray", "", 2, 1));
        selectAll(app);
        click(view(app, R.id.iv_export), R.id.iv_export);
        BackendServer.User user = server.users.get(USER);
        waitFor(() -> user.remain == 18);
        click(view(app, R.id.syncedData), R.id.syncedData);

        RecyclerView synced = page(app, 0).findViewById(R.id.rv);
        waitFor(() -> names(synced, R.id.tv_name).contains("Lee"));
        assertEquals(app.getString(R.string.add_new_lead), text(row(synced, "Lee").findViewById(R.id.tv_type)));
        EditText search = page(app, 0).findViewById(R.id.et_search);
        search.setText("acme");
        settle();
        assertEquals(List.of("Lee"), names(synced, R.id.tv_name));
        search.setText("");
        click(app, R.id.failed_tab);
        RecyclerView failed = page(app, 1).findViewById(R.id.rv);
        assertEquals(List.of("Ray"), names(failed, R.id.tv_name));
        assertTrue(text(failed.getChildAt(0).findViewById(R.id.tv_type)).contains("Company"));
        click(app, R.id.synced_tab);
        click(page(app, 0), R.id.llay_sort);
        clickShown(R.id.llay_name);
        List<String> byName = names(synced, R.id.tv_name);
        assertEquals(byName.stream().sorted().toList(), byName);
        click(app, R.id.select);
        click(page(app, 0), R.id.tv_all);
        click(page(app, 0), R.id.llay_delete);
        confirm();
        ((EditText) page(app, 0).findViewById(R.id.et_search)).setText("e");
        settle();
        assertEquals(List.of(), names(page(app, 0).findViewById(R.id.rv), R.id.tv_name));
        app.onBackPressed();
        settle();
        assertEquals("the History tab drops them too", List.of(), names(page(app, 0).findViewById(R.id.rv), R.id.tv_name));
    }

    /** A session the server ended (1004) logs out and opens the sign-in; signed in again with no uses left, the upgrade sheet
     * comes instead of syncing or exporting, in Select and in History's select. */
    @Test
    public void endedSessionAndEmptyQuota() throws Exception {
        SalesActivity app = start();
        login(app);
        BackendServer.User user = server.users.get(USER);
        int records = user.cards.size();
        save(app, card("Ann", "Lee", "Acme", 1, 1));
        synchronized (server) {
            user.loggedIn = false;
            user.remain = 0;
        }
        selectAll(app);
        click(view(app, R.id.iv_export), R.id.iv_export);
        waitFor(() -> top(app) instanceof LoginFragment);
        assertFalse(CardDatabase.getInstance().isLogin());

        signIn(app, null);
        waitFor(() -> CardDatabase.getInstance().isLogin() && !(top(app) instanceof LoginFragment));
        selectAll(app);
        click(view(app, R.id.iv_export), R.id.iv_export);
        assertEquals("0", text(shown(R.id.tv_number)));
        assertEquals("/20", text(shown(R.id.tv_total)));
        clickShown(R.id.iv_cancel);
        click(view(app, R.id.iv_save_mobile), R.id.iv_save_mobile);
        assertTrue(shown(R.id.tv_number).isShown());
        clickShown(R.id.iv_cancel);
        app.onBackPressed();
        click(app, R.id.tab_history);
        click(app, R.id.select);
        click(page(app, 0), R.id.tv_all);
        click(page(app, 0), R.id.llay_sync);
        assertEquals("0", text(shown(R.id.tv_try_num)));
        clickShown(R.id.img_close);
        click(page(app, 0), R.id.llay_export);
        assertEquals("/20", text(shown(R.id.tv_total_num)));
        assertEquals(records, user.cards.size());
        clickShown(R.id.img_close);
        click(page(app, 0), R.id.btn_back);
        assertNull(app.getSupportFragmentManager().findFragmentById(R.id.dialog_container));
    }

    private static void export(SalesActivity app, int target) {
        click(view(app, R.id.iv_save_mobile), R.id.iv_save_mobile);
        clickShown(target);
    }

    /** A page of the History screen on top: 0 synced, 1 failed. */
    private static View page(SalesActivity app, int index) {
        ViewPager pager = (ViewPager) view(app, R.id.history_viewpager);
        return ((HistoryAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static View row(RecyclerView list, String name) {
        names(list, R.id.tv_name);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i).findViewById(R.id.tv_name)))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static long remain(BackendServer.User user) {
        synchronized (server) {
            return user.remain;
        }
    }

    private static Map<String, Object> record(BackendServer.User user, String lastName) {
        synchronized (server) {
            return new ArrayList<>(user.cards).stream().filter(r -> lastName.equals(r.get("lastName"))).findFirst().orElseThrow();
        }
    }
}
