/*
 * End-to-end tests of signing in and out through the running SalesActivity on Robolectric, against
 * the in-process back end held in the inherited server field. Each test acts on views by id, then
 * polls the shared CardDatabase singleton, the top fragment and toasts with waitFor, because
 * network results arrive on other threads. The tests also reach into the back end's own state
 * (issued codes, users, expiry, quota) to set up a case or to check what the app sent. Order
 * matters within a test: the sign-in page must be loaded before its WebView client can be handed
 * the callback URL.
 */
package com.pelrofen.salesforcecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.webkit.WebView;

import androidx.lifecycle.ViewModelProvider;

import com.pelrofen.backend.BackendServer;
import com.pelrofen.salesforcecard.files.FilesViewModel;
import com.pelrofen.salesforcecard.login.LoginFragment;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.ThreadUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

public class LoginTest extends AppDriver {
    /** Job 26: log in from Profile's login row (sandbox chosen on the sign-in page); the account lands in SQLite. */
    @Test
    @SuppressWarnings("unchecked")
    public void logInToSalesforce() throws Exception {
        SalesActivity sales = start();
        CardDatabase db = CardDatabase.getInstance();
        // save returns the stored cards; this card, made while signed out, is kept so its image
        // can be found in the user's folder after login.
        CardItem card = save(sales, card("Ann", "Before", "Acme", 0, 0)).get(0);
        FilesViewModel files = new ViewModelProvider(sales).get(FilesViewModel.class);
        // Waiting until the files view model lists the card ensures it is stored before login
        // reassigns it.
        waitFor(() -> files.getCards().size() == 1);

        click(sales, R.id.tab_profile);
        click(sales, R.id.btn_login_top);
        // The settings button only counts as shown once the login page is laid out, so a click
        // made earlier would find nothing.
        waitFor(() -> top(sales) instanceof LoginFragment && top(sales).getView().findViewById(R.id.settings).isShown());
        click(sales, R.id.settings);
        // Choosing sandbox in the settings dialog makes the page load the sandbox authorize URL
        // that is checked next.
        ShadowDialog.getLatestDialog().findViewById(R.id.sandbox).performClick();
        WebView web = findWebView(top(sales).getView());
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page.contains("/oauth/sandbox/authorize"));
        // redirect returns whether the WebView client took the URL over; the authorize page itself
        // has to load normally.
        assertFalse("a sign-in page is not the callback", redirect(web, page));
        // as a platform before N hands it over (a String), with a code in upper case: its case is kept
        String callback = authorize(page), code = callback.substring(callback.indexOf("code=") + 5);
        // The back end's issued codes sit in a map read by reflection; re-keying the entry under
        // the upper-case code means the exchange succeeds only if the app sends the code with its
        // case kept.
        Map<String, String[]> codes = (Map<String, String[]>) get(server, "codes");
        codes.put(code.toUpperCase(), codes.remove(code));
        // The flag is restored in finally so that later tests stay on the WebResourceRequest path
        // even when the assertion fails.
        boolean modern = CommonUtils.useWebResourceRequest;
        CommonUtils.useWebResourceRequest = false;
        try {
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback.replace(code, code.toUpperCase())));
        } finally {
            CommonUtils.useWebResourceRequest = modern;
        }
        // The code exchange finishes off the main thread, so wait until the database is marked
        // logged in and the login page has gone.
        waitFor(() -> db.isLogin() && !(top(sales) instanceof LoginFragment));

        // Sandbox users are keyed by the default login plus ".sandbox", apart from the plain
        // default login that logOut checks.
        BackendServer.User user = server.users.get(BackendServer.DEFAULT_LOGIN + ".sandbox");
        assertTrue(user.loggedIn);
        assertEquals(user.orgId, db.getOrgId());
        assertEquals(user.userId, db.getUserId());
        // The stored access token must begin with the user's org id followed by an exclamation
        // mark.
        assertTrue(db.getAccessTokenSf().startsWith(user.orgId + "!"));
        // Quota and account-creation rights arrive after the login itself, so they are awaited on
        // their own.
        waitFor(() -> db.getRemainCount() == 20 && db.isAccountCreatable());
        assertEquals(1, count(db.queryUsers(null, "userId=? and isLogin=1", new String[]{user.userId}, null)));
        assertTrue(count(db.queryFormFields(null, "userId=?", new String[]{user.userId}, null)) > 30);
        assertEquals(2, count(db.queryFormSets(null, "userId=?", new String[]{user.userId}, null)));
        assertEquals(2, count(db.queryAccounts(null, "userId=?", new String[]{user.userId}, null)));
        assertEquals(2, count(db.queryCampaigns(null, "userId=?", new String[]{user.userId}, null)));
        // Two cards with state 2 are expected from the back end's data for this user.
        assertEquals(2, rows("userId=? and state=2", user.userId));
        ContentValues miller = stored("userId=? and lastName='Miller'", user.userId);
        assertEquals("Engineering", miller.getAsString("department"));
        assertEquals("500 Market Street", miller.getAsString("mailingStreet"));
        long leadTime = stored("userId=? and lastName='Tanaka'", user.userId).getAsLong("time");
        assertTrue("each downloaded card has its own image names", Math.abs(leadTime - miller.getAsLong("time")) >= 2);
        // the card made before login now belongs to the user, its image in the user's folder
        assertEquals(1, rows("userId=? and lastName='Before'", user.userId));
        // The image is named by the card's time and must now sit in the signed-in user's image
        // directory.
        assertTrue(new File(db.getImageDir(), card.time + ".png").exists());
        assertEquals(1, files.getCards().size());
        assertEquals(sales.getString(R.string.status_login), text(sales.findViewById(R.id.text_login)));
    }

    /** Job 27: log out from Profile's login row (confirmed); the app is back on the signed-out user. */
    @Test
    public void logOut() throws Exception {
        SalesActivity sales = start();
        // login brings the app to a signed-in state on the default user, as the org id check below
        // shows.
        login(sales);
        assertEquals(server.users.get(BackendServer.DEFAULT_LOGIN).orgId, CardDatabase.getInstance().getOrgId());
        click(sales, R.id.tab_profile);
        click(sales, R.id.btn_login_top);
        // confirm accepts the logout dialog; without it the user would stay signed in.
        confirm();
        CardDatabase db = CardDatabase.getInstance();
        assertFalse(db.isLogin());
        // After logout the user id is empty and the current user falls back to row 1.
        assertEquals("", db.getUserId());
        assertEquals(1, db.getCurrentUserId());
        assertEquals(0, count(db.queryUsers(null, "isLogin=1", null, null)));
        assertEquals("Log in", text(sales.findViewById(R.id.text_login)));
    }

    /** Login failures: a code the sign-in service refuses (invalid_grant) and a redirect without a code. */
    @Test
    public void loginWithBadCode() throws Exception {
        SalesActivity sales = launch();
        // a Salesforce sign-in left before its settings came: the Google page keeps its own
        new ViewModelProvider(sales).get(LoginViewModel.class).fetchClientInfo();
        waitFor(AppDriver::networkIdle);
        // openLogin(1) opens the Google sign-in, as the URL check shows, and openLogin(0) below
        // opens the Salesforce one.
        sales.openLogin(1);
        assertTrue(shadowOf(signInPage(sales)).getLastLoadedUrl().startsWith("https://accounts.google.com"));
        click(top(sales).getView(), R.id.back);
        sales.openLogin(0);
        WebView web = signInPage(sales);
        // A code the back end never issued still has the callback form, so the client takes it
        // over.
        assertTrue(redirect(web, BackendServer.REDIRECT + "&code=not-issued"));
        // A fixed sleep rather than waitFor, since the expected outcome is that nothing changes:
        // the login page stays open and no user is created.
        sleep(500);
        settle();
        assertFalse(CardDatabase.getInstance().isLogin());
        assertTrue(top(sales) instanceof LoginFragment);
        assertTrue(server.users.isEmpty());
        // no code at all: reported as a failed login, the sign-in page closes
        assertTrue(redirect(web, BackendServer.REDIRECT + "&error=access_denied"));
        waitFor(() -> !(top(sales) instanceof LoginFragment));
        assertFalse(CardDatabase.getInstance().isLogin());
        // the sign-in service out of reach: a failed login too
        sales.openLogin(0);
        web = signInPage(sales);
        // Stopping the back end before the callback makes the code exchange fail to connect.
        server.stop();
        assertTrue(redirect(web, BackendServer.REDIRECT + "&code=unsent"));
        waitFor(() -> !(top(sales) instanceof LoginFragment));
        // work handed to the main thread from any other thread runs there
        Thread[] ran = new Thread[1];
        // runOnMainThread is called from a plain thread; settle then runs the main looper so the
        // posted work executes there.
        Thread other = new Thread(() -> new ThreadUtil().runOnMainThread(() -> ran[0] = Thread.currentThread()));
        other.start();
        other.join();
        settle();
        assertEquals(android.os.Looper.getMainLooper().getThread(), ran[0]);
    }

    /** Refusals: 1004 (not signed in) and 1003 (plan expired) toasts, 401 (stale session) logs out and reopens sign-in. */
    @Test
    public void serverRefusals() throws Exception {
        SalesActivity sales = launch();
        LoginViewModel login = new ViewModelProvider(sales).get(LoginViewModel.class);
        // Asking for user info while signed out gets the 1004 answer, shown as the please-log-in
        // toast.
        login.fetchUserInfo();
        waitFor(() -> sales.getString(R.string.pls_login_ccpro).equals(ShadowToast.getTextOfLatestToast()));
        login(sales);
        CardItem card = new CardItem();
        card.lastName = "Expired";
        // A Google code is fetched from the back end's authorize endpoint; replaceFirst drops
        // everything up to and including code=.
        login.setGmailToken(authorize("http://localhost:" + server.port()
                + "/oauth/google/authorize?response_type=code&redirect_uri=x").replaceFirst(".*code=", ""));
        // An expiry one second in the past makes the plan expired, so the Gmail upload is refused
        // with 1003 and no contact is stored.
        server.setExpiry(BackendServer.DEFAULT_LOGIN, System.currentTimeMillis() - 1000);
        java.util.ArrayList<CardItem> cards = new java.util.ArrayList<>();
        cards.add(card);
        login.uploadGmailVcards(cards);
        waitFor(() -> "Your plan has expired.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.contacts.isEmpty());

        // The back end does not accept this token, so the next upload takes the stale-session path
        // whose toast starts with INVALID_SESSION_ID.
        CardDatabase.getInstance().setAccessTokenSf("00D000000000001AAA!expired");
        card.company = "Acme";
        login.uploadVcard(card, false);
        waitFor(() -> top(sales) instanceof LoginFragment);
        assertFalse(CardDatabase.getInstance().isLogin());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("INVALID_SESSION_ID"));
    }

    /** Quota at zero while signed out: exporting shows the upgrade sheet (0/0), whose "have an account" opens sign-in. */
    @Test
    public void quotaAtZeroShowsUpgrade() throws Exception {
        SalesActivity sales = start();
        save(sales, card("Ann", "Anon", "Acme", 0, 0));
        selectAll(sales);
        // With no quota left, export opens the upgrade sheet instead of saving.
        click(top(sales).getView(), R.id.iv_save_mobile);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("0", text(sheet.findViewById(R.id.tv_number)));
        assertEquals("/0", text(sheet.findViewById(R.id.tv_total)));
        // While signed out, the right button closes the sheet and pushes the login page.
        sheet.findViewById(R.id.cv_right).performClick();
        assertTrue(top(sales) instanceof LoginFragment);
        assertFalse(sheet.isShowing());
        // Back pops only the login page, leaving the screen beneath it.
        click(top(sales).getView(), R.id.back);
        assertFalse(top(sales) instanceof LoginFragment);
    }
}
