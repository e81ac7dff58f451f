/*
 * Tests of the pages and sheets reached from the Profile tab. Each test starts SalesActivity,
 * drives it by view ids, and then checks saved preferences, the CardDatabase singleton, toasts,
 * started intents or what the in-process back end received. The row helper lays out a RecyclerView
 * at a fixed size so that a given adapter position has a bound view to click. Steps that depend on
 * network replies are polled with waitFor. Steps that only change preferences are checked right
 * after the click.
 */
package com.pelrofen.salesforcecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.ContentValues;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.backend.BackendServer;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.notification.NotificationFragment;
import com.pelrofen.salesforcecard.privacy.PrivacyFragment;
import com.pelrofen.salesforcecard.profile.AboutFragment;
import com.pelrofen.salesforcecard.profile.FeedbackFragment;
import com.pelrofen.salesforcecard.profile.ImportCamCardFragment;
import com.pelrofen.salesforcecard.profile.LanguageFragment;
import com.pelrofen.salesforcecard.profile.MoreSettingFragment;
import com.pelrofen.salesforcecard.select.SelectFragment;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CrashHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ProfileTest extends AppDriver {
    /** The row at position, laid out. */
    private static View row(RecyclerView list, int position) {
        // settle first runs pending main-thread work, so the adapter's data is in place before the
        // list is laid out.
        settle();
        // A 1080 by 5000 layout leaves room for every row to be bound; for a position that is not
        // bound, findViewHolderForAdapterPosition returns null and this call would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Job 28: the interface language sheet switches every label to the server's Japanese texts. */
    @Test
    public void switchInterfaceLanguage() {
        SalesActivity sales = start();
        click(sales, R.id.tab_profile);
        assertEquals("Log in", text(sales.findViewById(R.id.text_login)));
        click(sales, R.id.btn_biz_language);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Row 3 of the language list is the Japanese entry, as the saved "ja" code confirms.
        row(sheet.findViewById(R.id.recycler_languages), 3).performClick();
        // The new labels are the server's texts, so the switch is awaited rather than checked at
        // once.
        waitFor(() -> "ログイン".equals(text(sales.findViewById(R.id.text_login))));
        assertFalse(sheet.isShowing());
        assertEquals("ja", AppPreferences.getInterfaceLanguage(sales));
        assertEquals(sales.getString(R.string.interface_lang_ja), text(sales.findViewById(R.id.text_language)));
        assertEquals("プロフィール", text(sales.findViewById(R.id.profile_text)));
    }

    /** Job 29: recognition languages, 1 to 5 of 17; the choice is saved as indexes. */
    @Test
    public void chooseRecognitionLanguages() {
        SalesActivity sales = start();
        // Starting from indexes 0,1,2 fixes the layout: header, three selected rows, "more", then
        // the other 14 languages, which makes 1 + 3 + 1 + 14 = 19 rows.
        AppPreferences.setCurLanguage(sales, "0,1,2");
        click(sales, R.id.tab_profile);
        click(sales, R.id.btn_biz_suggestion);
        assertTrue(top(sales) instanceof LanguageFragment);
        RecyclerView list = top(sales).getView().findViewById(R.id.recycler_view);
        assertEquals(19, list.getAdapter().getItemCount());
        // rows: header, the selected, "more", the others
        row(list, 5).findViewById(R.id.select_all_text).performClick();
        row(list, 7).findViewById(R.id.select_all_text).performClick();
        assertEquals("0,1,2,3,5", AppPreferences.getCurLanguage(sales));
        // A sixth pick is refused with the maximum toast, and the saved choice is left unchanged.
        row(list, 7).findViewById(R.id.select_all_text).performClick();
        assertEquals(sales.getString(R.string.titleFieldLanguagesMAX), ShadowToast.getTextOfLatestToast());
        assertEquals("0,1,2,3,5", AppPreferences.getCurLanguage(sales));
        // Row 1 is always the first selected language, so four clicks remove 0, 1, 2 and 3 in turn
        // and leave only 5.
        for (int i = 0; i < 4; i++) {
            row(list, 1).findViewById(R.id.select_all_text).performClick();
        }
        assertEquals("5", AppPreferences.getCurLanguage(sales));
        // The last remaining language cannot be removed: one is the minimum, as five is the
        // maximum.
        row(list, 1).findViewById(R.id.select_all_text).performClick();
        assertEquals(sales.getString(R.string.titleFieldLanguagesMIN), ShadowToast.getTextOfLatestToast());
        assertEquals("5", AppPreferences.getCurLanguage(sales));
        click(top(sales).getView(), R.id.tv_back);
        assertFalse(top(sales) instanceof LanguageFragment);
    }

    /** Job 30: name order, scan mode and card-image upload, each from its sheet. */
    @Test
    public void moreSettings() {
        SalesActivity sales = start();
        click(sales, R.id.tab_profile);
        click(sales, R.id.btn_biz_update);
        View page = top(sales).getView();
        assertTrue(top(sales) instanceof MoreSettingFragment);
        click(page, R.id.rl_sort_name);
        // Each sheet choice is saved to preferences and shown as that row's label on the page.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sort_name_f).performClick();
        click(page, R.id.rl_scan_setting);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_auto).performClick();
        click(page, R.id.rl_upload);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_not_upload).performClick();
        // tv_sort_name_f gives name style 1, tv_auto turns auto mode on, and tv_not_upload gives
        // card style 1.
        assertEquals(1, AppPreferences.getNameStyle(sales));
        assertTrue(AppPreferences.isAutoMode(sales));
        assertEquals(1, AppPreferences.getCardStyle(sales));
        assertEquals("style 1 is what the lists do with it", "First name first", text(page.findViewById(R.id.tv_sort_name)));
        assertEquals(sales.getString(R.string.cm_title_auto), text(page.findViewById(R.id.tv_scan_setting)));
        assertEquals(sales.getString(R.string.cm_label_not_upload), text(page.findViewById(R.id.tv_upload_text)));
        // rl_transfer_identify leaves the settings page, so the page has to be reopened to test
        // its back button.
        click(page, R.id.rl_transfer_identify);
        assertFalse(top(sales) instanceof MoreSettingFragment);
        click(sales, R.id.btn_biz_update);
        click(top(sales).getView(), R.id.rl_back);
        assertFalse(top(sales) instanceof MoreSettingFragment);
    }

    /** Job 31: feedback with a type, a description and an email reaches the back end; a bad email is refused. */
    @Test
    public void sendFeedback() {
        SalesActivity sales = start();
        click(sales, R.id.tab_profile);
        click(sales, R.id.btn_biz_other);
        // The back icon closes the page while nothing has been entered.
        click(top(sales).getView(), R.id.ic_back_15px);
        assertFalse(top(sales) instanceof FeedbackFragment);
        click(sales, R.id.btn_biz_other);
        assertTrue(top(sales) instanceof FeedbackFragment);
        View page = top(sales).getView();
        click(page, R.id.btn_type);
        // The sync-suggestion choice is sent to the back end as type "3".
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sync_suggestion).performClick();
        ((EditText) page.findViewById(R.id.et_description)).setText("Sync stops at the second card");
        ((EditText) page.findViewById(R.id.et_email)).setText("not-an-email");
        // An invalid email is refused on the device with a toast; the back end ends up with
        // exactly one entry, from the later send.
        click(page, R.id.fb_send);
        assertEquals(sales.getString(R.string.cc_630_feedback_toast_4), ShadowToast.getTextOfLatestToast());
        ((EditText) page.findViewById(R.id.et_email)).setText("me@example.com");
        click(page, R.id.fb_send);
        // The page closes only after the back end has accepted the feedback.
        waitFor(() -> !(top(sales) instanceof FeedbackFragment));
        assertEquals(1, server.feedback.size());
        assertEquals("3", server.feedback.get(0).get("type"));
        assertEquals("Sync stops at the second card", server.feedback.get(0).get("content"));
        assertEquals("me@example.com", server.feedback.get(0).get("email"));
        assertEquals(sales.getString(R.string.cc_630_feedback_toast_3), ShadowToast.getTextOfLatestToast());
    }

    /** Job 32: with the quota used up, the upgrade sheet shows remaining / total; its plan price asks for a quote. */
    @Test
    public void seeQuotaAndRequestQuote() throws Exception {
        SalesActivity first = launch();
        login(first);
        // 0 remaining of 25 is set for the default login while the first activity runs; the card
        // is saved so that the second start has something to select.
        server.setQuota(BackendServer.DEFAULT_LOGIN, 0, 25);
        save(first, card("Ann", "Quota", "Acme", 0, 0));
        first.finish();
        // the next start asks the back end for the quota
        SalesActivity sales = start();
        // The database's total follows the back end's 25, so the sheet below reads 0 and /25.
        waitFor(() -> CardDatabase.getInstance().getTotalCount() == 25);
        selectAll(sales);
        assertTrue(top(sales) instanceof SelectFragment);
        click(top(sales).getView(), R.id.iv_save_mobile);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("0", text(sheet.findViewById(R.id.tv_number)));
        assertEquals("/25", text(sheet.findViewById(R.id.tv_total)));
        // While signed in, the right button opens the quote dialog rather than the login page.
        sheet.findViewById(R.id.cv_right).performClick();
        Dialog quote = ShadowDialog.getLatestDialog();
        ((EditText) quote.findViewById(R.id.et_email_input)).setText("buyer@example.com");
        // Confirm sends the typed email to the back end; the dialog must be closed once the
        // success toast appears.
        quote.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> sales.getString(R.string.cc_mail_send_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("buyer@example.com", server.quotes.get(0).get("email"));
        assertFalse(quote.isShowing());
    }

    /** Job 33: authorise CamCard (its app answers with a code), list its cards, import them all with images, disconnect. */
    @Test
    public void importFromCamCard() throws Exception {
        SalesActivity sales = start();
        PackageInfo camcard = new PackageInfo();
        camcard.packageName = "com.pelrofen.BizCardReader";
        // Installing a package under the reader app's name lets the open button start it for a
        // result.
        shadowOf(sales.getPackageManager()).installPackage(camcard);
        click(sales, R.id.tab_profile);
        click(sales, R.id.btn_biz_open);
        Intent auth = shadowOf(sales).getNextStartedActivityForResult().intent;
        assertEquals("com.pelrofen.BizCardReader", auth.getPackage());
        // The code is the code query parameter of the redirect returned by the back end's
        // authorize endpoint.
        String code = Uri.parse(authorize("http://localhost:" + server.port()
                + "/oauth/camcard/authorize?response_type=code&redirect_uri=camcard://auth")).getQueryParameter("code");
        // The reply stores the code under whatever key the request named in its
        // INTENT_EXTRA_ACTIVITY_RESULT extra.
        shadowOf(sales).receiveResult(auth, Activity.RESULT_OK, new Intent().putExtra(auth.getStringExtra("INTENT_EXTRA_ACTIVITY_RESULT"), code));
        waitFor(() -> top(sales) instanceof ImportCamCardFragment
                && ((RecyclerView) top(sales).getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 2);
        // A successful exchange stores an expiry time that lies in the future.
        assertTrue(CardDatabase.getInstance().getExpireTimeCc() > System.currentTimeMillis());
        View page = top(sales).getView();
        click(page, R.id.import_all);
        click(page, R.id.import_button);
        CardDatabase db = CardDatabase.getInstance();
        // Imported cards are the rows with a cid; their images, named by the card times in the
        // back end's data, must exist and be non-empty.
        waitFor(() -> rows("cid is not null") == 2 && new File(db.getImageDir(), "1700000000000.png").length() > 0
                && new File(db.getImageDir(), "1700003600000.png").length() > 0);
        ContentValues c = stored("cid=?", "cc-0001");
        assertEquals("Sakura Logistics", c.getAsString("company"));
        assertEquals("+81 80 5555 6666", c.getAsString("phone"));
        assertTrue("name style 0: last name first, as in Files", names(page.findViewById(R.id.recycler_view), R.id.name_text).contains(c.getAsString("lastName")));
        click(page, R.id.tv_back);
        assertFalse(top(sales) instanceof ImportCamCardFragment);
        click(sales, R.id.btn_biz_open);
        page = top(sales).getView();
        // tv_go_setting disconnects: the stored expiry is reset to 0 and the import page closes.
        click(page, R.id.tv_go_setting);
        assertEquals(0, db.getExpireTimeCc());
        assertFalse(top(sales) instanceof ImportCamCardFragment);
    }

    /** Job 34: About; the terms and privacy links of the first start show the bundled text, then the server's. */
    @Test
    public void aboutTermsAndPrivacy() throws Exception {
        // launch(true) starts as a first start, which shows the agreement links on the main
        // screen.
        SalesActivity sales = launch(true);
        TextView links = sales.findViewById(R.id.tv_agreement);
        assertEquals(View.VISIBLE, links.getVisibility());
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        // These are the asset file names, in the same order as the spans: terms first, then
        // privacy.
        String[] names = {"agreement", "pravicy"};
        for (int i = 0; i < 2; i++) {
            PrivacyFragment page;
            // The click and the check of the bundled asset text happen while holding server's
            // lock; the server's text is only awaited after the lock is released.
            synchronized (server) {
                spans[i].onClick(links);
                settle();
                page = (PrivacyFragment) top(sales);
                try (InputStream in = sales.getAssets().open(names[i] + ".txt")) {
                    String bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    assertEquals(bundled, text(page.getView().findViewById(R.id.tv_tip)).trim());
                }
            }
            // The server's version of the text is recognised by a marker that the bundled text
            // lacks.
            waitFor(() -> text(page.getView().findViewById(R.id.tv_tip)).contains("(stand-in)"));
            // The terms page is closed with tv_menu and the privacy page with its back icon, so
            // both ways out are covered.
            click(page.getView(), i == 0 ? R.id.tv_menu : R.id.ic_back_15px);
            assertFalse(top(sales) instanceof PrivacyFragment);
        }
        click(sales, R.id.tab_profile);
        click(sales, R.id.btn_biz_connect);
        assertTrue(top(sales) instanceof AboutFragment);
        assertEquals(sales.getString(R.string.cc_630_about_1), text(view(sales, R.id.tv_title)));
        assertTrue(text(view(sales, R.id.tv_tip)).startsWith("Scan business cards"));
        click(top(sales).getView(), R.id.ic_back_15px);
        assertFalse(top(sales) instanceof AboutFragment);
    }

    /** Job 35: the notifications page (from Files) and Profile's on / off sheet. */
    @Test
    public void notifications() {
        SalesActivity sales = start();
        click(sales, R.id.tab_profile);
        // btn_open shows the on/off sheet; text_close dismisses it.
        click(sales, R.id.btn_open);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Cancel", text(sheet.findViewById(R.id.text_cancel)));
        sheet.findViewById(R.id.text_close).performClick();
        assertFalse(sheet.isShowing());
        click(sales, R.id.tab_file);
        // On Files, tv_cancel opens the notifications page, which is then closed once by tv_menu
        // and once by the back icon.
        click(sales, R.id.tv_cancel);
        assertTrue(top(sales) instanceof NotificationFragment);
        click(top(sales).getView(), R.id.tv_menu);
        assertFalse(top(sales) instanceof NotificationFragment);
        click(sales, R.id.tv_cancel);
        click(top(sales).getView(), R.id.ic_back_15px);
        assertFalse(top(sales) instanceof NotificationFragment);
    }

    /** Job 36: Chatter opens (its store page when it is missing); rate / share opens the store page. */
    @Test
    public void chatterRateAndShare() {
        SalesActivity sales = start();
        click(sales, R.id.tab_profile);
        click(sales, R.id.tab_chat);
        // With no launcher activity for the chat app, the tab opens the app's store page.
        assertEquals("market://details?id=com.salesforce.chatter", shadowOf(sales).getNextStartedActivity().getDataString());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.salesforce.chatter");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.salesforce.chatter";
        info.activityInfo.name = "com.salesforce.chatter.Launcher";
        // Registering a launcher resolve info for the chat app makes the same tab start the app
        // itself.
        shadowOf(sales.getPackageManager()).addResolveInfoForIntent(launcher, info);
        click(sales, R.id.tab_chat);
        assertEquals("com.salesforce.chatter", shadowOf(sales).getNextStartedActivity().getComponent().getPackageName());
        click(sales, R.id.btn_biz_proshare);
        assertEquals("market://details?id=com.pelrofen.BizCardReader", shadowOf(sales).getNextStartedActivity().getDataString());
    }

    /** Job 37: an uncaught exception is written to a file and uploaded, then passed on to the previous handler. */
    @Test
    public void crashReport() throws Exception {
        Throwable[] passedOn = new Throwable[1];
        // The default handler is set before init, so the crash handler keeps it as the previous
        // handler to pass exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        Application app = RuntimeEnvironment.getApplication();
        CrashHandler.getInstance().init(app);
        RuntimeException crash = new IllegalStateException("boom in the test", new ArithmeticException("cause"));
        // Calling uncaughtException directly runs the handler on the test thread, with no real
        // crash.
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);
        // An identity check: the very same exception object must reach the previous handler.
        assertTrue(passedOn[0] == crash);
        // Exactly one .txt log is expected in the external files directory, holding both the
        // message and the cause.
        File[] logs = app.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".txt"));
        assertEquals(1, logs.length);
        String trace = new String(java.nio.file.Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(trace.contains("boom in the test") && trace.contains("ArithmeticException: cause"));
        waitFor(() -> server.crashLogs.size() == 1);
        // The uploaded log must equal the file's content.
        assertEquals(trace, server.crashLogs.get(0).get("log"));
    }
}
