package com.pelrofen.salesforcecard;

import static com.pelrofen.salesforcecard.FilesTest.card;
import static com.pelrofen.salesforcecard.FilesTest.names;
import static com.pelrofen.salesforcecard.FilesTest.save;
import static com.pelrofen.salesforcecard.FilesTest.text;
import static com.pelrofen.salesforcecard.FilesTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelrofen.backend.BackendServer;
import com.pelrofen.salesforcecard.history.HistoryAdapter;
import com.pelrofen.salesforcecard.login.LoginFragment;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.sync.SyncFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String USER = BackendServer.DEFAULT_LOGIN;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /** Job 22: selected cards sync to Salesforce (a duplicate merged into the other), one use of the quota each; they leave Files for History. */
    @Test
    public void syncSelectedCardsToSalesforce() throws Exception {
        SalesActivity app = FilesTest.start();
        AppDriver.login(app);
        BackendServer.User user = AppDriver.server.users.get(USER);
        int records = user.cards.size();
        save(app, card("Ann", "Lee", "Acme", 1, 1), card("Ann", "Lee", "Acme", 2, 1), card("Bob", "Ray", "Globex", 3, 1));
        AppDriver.click(app, R.id.ll_select);
        AppDriver.click(view(app, R.id.tv_select_all), R.id.tv_select_all);
        AppDriver.click(view(app, R.id.iv_export), R.id.iv_export);
        synchronized (AppDriver.server) { // the server answers after the sync screen is up, while the main thread is busy
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.settle();
        }
        assertTrue(AppDriver.top(app) instanceof SyncFragment);
        for (int i = 0; i < 250 && remain(user) != 18; i++) {
            AppDriver.sleep(20);
        }
        AppDriver.sleep(100);
        AppDriver.waitFor(() -> user.remain == 18);
        assertEquals(records + 2, user.cards.size());
        assertEquals("Acme", record(user, "Lee").get("company"));
        assertEquals("Lead", record(user, "Ray").get("_type"));
        RecyclerView results = (RecyclerView) view(app, R.id.recyclerView);
        AppDriver.waitFor(() -> results.getAdapter().getItemCount() == 1);
        assertEquals(List.of("2"), names(results, R.id.itemCount));

        AppDriver.click(view(app, R.id.syncedData), R.id.syncedData);
        AppDriver.waitFor(() -> names(page(app, 0).findViewById(R.id.rv), R.id.tv_name).containsAll(List.of("Lee", "Ray")));
        assertEquals(1, FilesTest.rows("lastName=?", "Lee"));
        AppDriver.click(app, R.id.select);
        row(page(app, 0).findViewById(R.id.rv), "Ray").performClick();
        AppDriver.click(page(app, 0), R.id.llay_sync);
        assertTrue(AppDriver.top(app) instanceof SyncFragment);
        AppDriver.waitFor(() -> user.remain == 17);
        assertEquals(records + 2, user.cards.size());
        app.onBackPressed();
        app.onBackPressed();
        AppDriver.click(app, R.id.tab_file);
        assertEquals("Files", text(app.findViewById(R.id.tv_title)));
    }

    /** Job 23: selected cards export to Gmail and Outlook (signing in on the login page first), phone contacts, the gallery and share; each export uses the quota. */
    @Test
    public void exportSelectedCards() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        SalesActivity app = FilesTest.start();
        AppDriver.login(app);
        BackendServer.User user = AppDriver.server.users.get(USER);
        save(app, card("Ann", "Lee", "Acme", 1, 1), card("Bob", "Ray", "Globex", 2, 1));
        AppDriver.click(app, R.id.ll_select);
        AppDriver.click(view(app, R.id.tv_select_all), R.id.tv_select_all);

        export(app, R.id.item_gmail);
        signIn(app, "google");
        AppDriver.waitFor(() -> AppDriver.server.contacts.containsKey("google:" + USER));
        export(app, R.id.item_outlook);
        signIn(app, "microsoft");
        AppDriver.waitFor(() -> AppDriver.server.contacts.containsKey("microsoft:" + USER));
        assertEquals(2, AppDriver.server.contacts.get("google:" + USER).size());
        assertEquals(2, AppDriver.server.contacts.get("microsoft:" + USER).size());

        export(app, R.id.item_phone);
        List<ContentProviderOperation> ops = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertTrue(ops.stream().anyMatch(op -> op.getUri().equals(ContactsContract.RawContacts.CONTENT_URI)));
        export(app, R.id.item_gallery);
        assertEquals(2, shadowOf(app.getContentResolver()).getInsertStatements().stream()
                .filter(s -> s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)).count());
        export(app, R.id.item_more);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        AppDriver.waitFor(() -> user.remain == 15);
    }

    /** Job 25: History shows the synced cards with their record label and, on its second page, the card the server refused with its message; search and sort work there. */
    @Test
    public void reviewSyncedAndFailedUploads() throws Exception {
        SalesActivity app = FilesTest.start();
        AppDriver.login(app);
        save(app, card("Ann", "Lee", "Acme", 1, 1), card("Bob", "Ray", "", 2, 1));
        AppDriver.click(app, R.id.ll_select);
        AppDriver.click(view(app, R.id.tv_select_all), R.id.tv_select_all);
        AppDriver.click(view(app, R.id.iv_export), R.id.iv_export);
        BackendServer.User user = AppDriver.server.users.get(USER);
        AppDriver.waitFor(() -> user.remain == 18);
        AppDriver.click(view(app, R.id.syncedData), R.id.syncedData);

        RecyclerView synced = page(app, 0).findViewById(R.id.rv);
        AppDriver.waitFor(() -> names(synced, R.id.tv_name).contains("Lee"));
        assertEquals(app.getString(R.string.add_new_lead), text(row(synced, "Lee").findViewById(R.id.tv_type)));
        EditText search = page(app, 0).findViewById(R.id.et_search);
        search.setText("acme");
        AppDriver.settle();
        assertEquals(List.of("Lee"), names(synced, R.id.tv_name));
        search.setText("");
        AppDriver.click(app, R.id.failed_tab);
        RecyclerView failed = page(app, 1).findViewById(R.id.rv);
        assertEquals(List.of("Ray"), names(failed, R.id.tv_name));
        assertTrue(text(failed.getChildAt(0).findViewById(R.id.tv_type)).contains("Company"));
        AppDriver.click(app, R.id.synced_tab);
        AppDriver.click(page(app, 0), R.id.llay_sort);
        FilesTest.click(R.id.llay_name);
        List<String> byName = names(synced, R.id.tv_name);
        assertEquals(byName.stream().sorted().toList(), byName);
    }

    /** A session the server ended (1004) logs out and opens the sign-in; signed in again with no uses left, the upgrade sheet
     * comes instead of syncing or exporting, in Select and in History's select. */
    @Test
    public void endedSessionAndEmptyQuota() throws Exception {
        SalesActivity app = FilesTest.start();
        AppDriver.login(app);
        BackendServer.User user = AppDriver.server.users.get(USER);
        int records = user.cards.size();
        save(app, card("Ann", "Lee", "Acme", 1, 1));
        synchronized (AppDriver.server) {
            user.loggedIn = false;
            user.remain = 0;
        }
        AppDriver.click(app, R.id.ll_select);
        AppDriver.click(view(app, R.id.tv_select_all), R.id.tv_select_all);
        AppDriver.click(view(app, R.id.iv_export), R.id.iv_export);
        AppDriver.waitFor(() -> AppDriver.top(app) instanceof LoginFragment);
        assertFalse(CardDatabase.getInstance().isLogin());

        signIn(app, null);
        AppDriver.waitFor(() -> CardDatabase.getInstance().isLogin() && !(AppDriver.top(app) instanceof LoginFragment));
        AppDriver.click(app, R.id.ll_select);
        AppDriver.click(view(app, R.id.tv_select_all), R.id.tv_select_all);
        AppDriver.click(view(app, R.id.iv_export), R.id.iv_export);
        assertEquals("0", text(FilesTest.shown(R.id.tv_number)));
        assertEquals("/20", text(FilesTest.shown(R.id.tv_total)));
        FilesTest.click(R.id.iv_cancel);
        AppDriver.click(view(app, R.id.iv_save_mobile), R.id.iv_save_mobile);
        assertTrue(FilesTest.shown(R.id.tv_number).isShown());
        FilesTest.click(R.id.iv_cancel);
        app.onBackPressed();
        AppDriver.click(app, R.id.tab_history);
        AppDriver.click(app, R.id.select);
        AppDriver.click(page(app, 0), R.id.tv_all);
        AppDriver.click(page(app, 0), R.id.llay_sync);
        assertEquals("0", text(FilesTest.shown(R.id.tv_try_num)));
        FilesTest.click(R.id.img_close);
        AppDriver.click(page(app, 0), R.id.llay_export);
        assertEquals("/20", text(FilesTest.shown(R.id.tv_total_num)));
        assertEquals(records, user.cards.size());
    }

    private static void export(SalesActivity app, int target) {
        AppDriver.click(view(app, R.id.iv_save_mobile), R.id.iv_save_mobile);
        FilesTest.click(target);
    }

    /** Completes the sign-in on the login page on top: the stand-in's provider (google / microsoft, else the page's own URL) redirects to the app's callback. */
    private static void signIn(SalesActivity app, String provider) throws Exception {
        AppDriver.waitFor(() -> AppDriver.top(app) instanceof LoginFragment
                && shadowOf(AppDriver.findWebView(AppDriver.top(app).getView())).getLastLoadedUrl() != null);
        WebView web = AppDriver.findWebView(AppDriver.top(app).getView());
        String page = shadowOf(web).getLastLoadedUrl();
        String url = provider == null ? page : app.getString(R.string.crm_server_url) + "oauth/" + provider
                + "/authorize?response_type=code&redirect_uri=" + Uri.encode(Uri.parse(page).getQueryParameter("redirect_uri"));
        AppDriver.redirect(web, AppDriver.authorize(url));
        AppDriver.settle();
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
        synchronized (AppDriver.server) {
            return user.remain;
        }
    }

    private static Map<String, Object> record(BackendServer.User user, String lastName) {
        synchronized (AppDriver.server) {
            return new ArrayList<>(user.cards).stream().filter(r -> lastName.equals(r.get("lastName"))).findFirst().orElseThrow();
        }
    }
}
