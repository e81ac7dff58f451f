package com.pelrofen.salesforcecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.pelrofen.backend.BackendServer;
import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.files.FilesViewModel;
import com.pelrofen.salesforcecard.login.LoginFragment;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /** Job 26: log in from Profile's login row (sandbox chosen on the sign-in page); the account lands in SQLite. */
    @Test
    public void logInToSalesforce() throws Exception {
        SalesActivity sales = ProfileTest.start();
        CardDatabase db = CardDatabase.getInstance();
        CardItem card = new CardItem();
        card.lastName = card.name = "Before";
        card.time = 1234L;
        new ViewModelProvider(sales).get(CameraViewModel.class).saveToDatabase(card);
        try (FileOutputStream out = new FileOutputStream(new File(db.getImageDir(), "1234.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FilesViewModel files = new ViewModelProvider(sales).get(FilesViewModel.class);
        files.loadCards();
        AppDriver.waitFor(() -> files.getCards().size() == 1);

        ProfileTest.openProfile(sales);
        AppDriver.click(sales, R.id.btn_login_top);
        AppDriver.waitFor(() -> AppDriver.top(sales) instanceof LoginFragment && AppDriver.top(sales).getView().findViewById(R.id.settings).isShown());
        AppDriver.click(sales, R.id.settings);
        ShadowDialog.getLatestDialog().findViewById(R.id.sandbox).performClick();
        WebView web = AppDriver.findWebView(AppDriver.top(sales).getView());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/oauth/sandbox/authorize"));
        AppDriver.redirect(web, AppDriver.authorize(shadowOf(web).getLastLoadedUrl()));
        AppDriver.waitFor(() -> db.isLogin() && !(AppDriver.top(sales) instanceof LoginFragment));

        BackendServer.User user = AppDriver.server.users.get(BackendServer.DEFAULT_LOGIN + ".sandbox");
        assertTrue(user.loggedIn);
        assertEquals(user.orgId, db.getOrgId());
        assertEquals(user.userId, db.getUserId());
        assertTrue(db.getAccessTokenSf().startsWith(user.orgId + "!"));
        AppDriver.waitFor(() -> db.getRemainCount() == 20 && db.isAccountCreatable());
        assertEquals(1, count(db.queryUsers(null, "userId=? and isLogin=1", new String[]{user.userId}, null)));
        assertTrue(count(db.queryFormFields(null, "userId=?", new String[]{user.userId}, null)) > 30);
        assertEquals(2, count(db.queryFormSets(null, "userId=?", new String[]{user.userId}, null)));
        assertEquals(2, count(db.queryAccounts(null, "userId=?", new String[]{user.userId}, null)));
        assertEquals(2, count(db.queryCampaigns(null, "userId=?", new String[]{user.userId}, null)));
        assertEquals(2, count(db.query(null, "userId=? and state=2", new String[]{user.userId}, null)));
        // the card made before login now belongs to the user, its image in the user's folder
        assertEquals(1, count(db.query(null, "userId=? and name='Before'", new String[]{user.userId}, null)));
        assertTrue(new File(db.getImageDir(), "1234.png").exists());
        assertEquals(1, files.getCards().size());
        assertEquals(sales.getString(R.string.status_login), ((TextView) sales.findViewById(R.id.text_login)).getText().toString());
    }

    /** Job 27: log out from Profile's login row (confirmed); the app is back on the signed-out user. */
    @Test
    public void logOut() throws Exception {
        SalesActivity sales = ProfileTest.start();
        AppDriver.login(sales);
        assertEquals(AppDriver.server.users.get(BackendServer.DEFAULT_LOGIN).orgId, CardDatabase.getInstance().getOrgId());
        ProfileTest.openProfile(sales);
        AppDriver.click(sales, R.id.btn_login_top);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        CardDatabase db = CardDatabase.getInstance();
        assertFalse(db.isLogin());
        assertEquals("", db.getUserId());
        assertEquals(1, db.getCurrentUserId());
        assertEquals(0, count(db.queryUsers(null, "isLogin=1", null, null)));
        assertEquals("Log in", ((TextView) sales.findViewById(R.id.text_login)).getText().toString());
    }

    /** Login failures: a code the sign-in service refuses (invalid_grant) and a redirect without a code. */
    @Test
    public void loginWithBadCode() throws Exception {
        SalesActivity sales = ProfileTest.start();
        sales.setPageIndex(0);
        AppDriver.waitFor(() -> AppDriver.top(sales) instanceof LoginFragment
                && shadowOf(AppDriver.findWebView(AppDriver.top(sales).getView())).getLastLoadedUrl() != null);
        WebView web = AppDriver.findWebView(AppDriver.top(sales).getView());
        assertTrue(AppDriver.redirect(web, BackendServer.REDIRECT + "&code=not-issued"));
        AppDriver.sleep(500);
        AppDriver.settle();
        assertFalse(CardDatabase.getInstance().isLogin());
        assertTrue(AppDriver.top(sales) instanceof LoginFragment);
        assertTrue(AppDriver.server.users.isEmpty());
        // no code at all: reported as a failed login, the sign-in page closes
        assertTrue(AppDriver.redirect(web, BackendServer.REDIRECT + "&error=access_denied"));
        AppDriver.waitFor(() -> !(AppDriver.top(sales) instanceof LoginFragment));
        assertFalse(CardDatabase.getInstance().isLogin());
    }

    /** Refusals: 1004 (not signed in) and 1003 (plan expired) toasts, 401 (stale session) logs out and reopens sign-in. */
    @Test
    public void serverRefusals() throws Exception {
        SalesActivity sales = ProfileTest.start();
        LoginViewModel login = new ViewModelProvider(sales).get(LoginViewModel.class);
        login.fetchUserInfo();
        AppDriver.waitFor(() -> sales.getString(R.string.pls_login_ccpro).equals(ShadowToast.getTextOfLatestToast()));
        AppDriver.login(sales);
        CardItem card = new CardItem();
        card.lastName = "Expired";
        login.setGmailToken(AppDriver.authorize("http://localhost:" + AppDriver.server.port()
                + "/oauth/google/authorize?response_type=code&redirect_uri=x").replaceFirst(".*code=", ""));
        AppDriver.server.setExpiry(BackendServer.DEFAULT_LOGIN, System.currentTimeMillis() - 1000);
        java.util.ArrayList<CardItem> cards = new java.util.ArrayList<>();
        cards.add(card);
        login.uploadGmailVcards(cards);
        AppDriver.waitFor(() -> "Your plan has expired.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppDriver.server.contacts.isEmpty());

        CardDatabase.getInstance().setAccessTokenSf("00D000000000001AAA!expired");
        card.company = "Acme";
        login.uploadVcard(card, false);
        AppDriver.waitFor(() -> AppDriver.top(sales) instanceof LoginFragment);
        assertFalse(CardDatabase.getInstance().isLogin());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("INVALID_SESSION_ID"));
    }

    /** Quota at zero while signed out: exporting shows the upgrade sheet (0/0), whose "have an account" opens sign-in. */
    @Test
    public void quotaAtZeroShowsUpgrade() {
        SalesActivity sales = ProfileTest.start();
        CardItem card = new CardItem();
        card.lastName = card.name = "Anon";
        new ViewModelProvider(sales).get(CameraViewModel.class).saveToDatabase(card);
        FilesViewModel files = new ViewModelProvider(sales).get(FilesViewModel.class);
        files.loadCards();
        AppDriver.waitFor(() -> files.getCards().size() == 1);
        sales.onBackPressed();
        AppDriver.click(sales, R.id.ll_select);
        AppDriver.click(AppDriver.top(sales).getView(), R.id.tv_select_all);
        AppDriver.click(AppDriver.top(sales).getView(), R.id.iv_save_mobile);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("0", ((TextView) sheet.findViewById(R.id.tv_number)).getText().toString());
        assertEquals("/0", ((TextView) sheet.findViewById(R.id.tv_total)).getText().toString());
        sheet.findViewById(R.id.cv_right).performClick();
        assertTrue(AppDriver.top(sales) instanceof LoginFragment);
        assertFalse(sheet.isShowing());
    }

    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }
}
