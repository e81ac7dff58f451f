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
import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.backend.BackendServer;
import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /** The app's start on a later (or the first) start: SplashActivity restores the session, then SalesActivity. */
    static SalesActivity start(boolean first) {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.setFirstStart(app, first);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        if (first) {
            AppDriver.click(splash.get(), R.id.splashEnterSales);
        }
        AppDriver.waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        SalesActivity sales = Robolectric.buildActivity(SalesActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup().get();
        AppDriver.settle();
        return sales;
    }

    static SalesActivity start() {
        return start(false);
    }

    /** Leaves the camera the app opens on start and selects the Profile tab. */
    static void openProfile(SalesActivity sales) {
        if (AppDriver.top(sales) != sales.getSupportFragmentManager().findFragmentById(R.id.fragment_container)) {
            sales.onBackPressed();
        }
        AppDriver.click(sales, R.id.tab_profile);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row at position, laid out. */
    private static View row(RecyclerView list, int position) {
        AppDriver.settle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Job 28: the interface language sheet switches every label to the server's Japanese texts. */
    @Test
    public void switchInterfaceLanguage() {
        SalesActivity sales = start();
        openProfile(sales);
        assertEquals("Log in", text(sales.getWindow().getDecorView(), R.id.text_login));
        AppDriver.click(sales, R.id.btn_biz_language);
        Dialog sheet = ShadowDialog.getLatestDialog();
        row(sheet.findViewById(R.id.recycler_languages), 3).performClick();
        AppDriver.waitFor(() -> "ログイン".equals(text(sales.getWindow().getDecorView(), R.id.text_login)));
        assertFalse(sheet.isShowing());
        assertEquals("ja", AppPreferences.getInterfaceLanguage(sales));
        assertEquals(sales.getString(R.string.interface_lang_ja), text(sales.getWindow().getDecorView(), R.id.text_language));
        assertEquals("プロフィール", text(sales.getWindow().getDecorView(), R.id.profile_text));
    }

    /** Job 29: recognition languages, 1 to 5 of 17; the choice is saved as indexes. */
    @Test
    public void chooseRecognitionLanguages() {
        SalesActivity sales = start();
        AppPreferences.setCurLanguage(sales, "0,1,2");
        openProfile(sales);
        AppDriver.click(sales, R.id.btn_biz_suggestion);
        assertTrue(AppDriver.top(sales) instanceof LanguageFragment);
        RecyclerView list = AppDriver.top(sales).getView().findViewById(R.id.recycler_view);
        assertEquals(19, list.getAdapter().getItemCount());
        // rows: header, the selected, "more", the others
        row(list, 5).findViewById(R.id.select_all_text).performClick();
        row(list, 7).findViewById(R.id.select_all_text).performClick();
        assertEquals("0,1,2,3,5", AppPreferences.getCurLanguage(sales));
        row(list, 7).findViewById(R.id.select_all_text).performClick();
        assertEquals(sales.getString(R.string.titleFieldLanguagesMAX), ShadowToast.getTextOfLatestToast());
        assertEquals("0,1,2,3,5", AppPreferences.getCurLanguage(sales));
        for (int i = 0; i < 4; i++) {
            row(list, 1).findViewById(R.id.select_all_text).performClick();
        }
        assertEquals("5", AppPreferences.getCurLanguage(sales));
        row(list, 1).findViewById(R.id.select_all_text).performClick();
        assertEquals(sales.getString(R.string.titleFieldLanguagesMIN), ShadowToast.getTextOfLatestToast());
        assertEquals("5", AppPreferences.getCurLanguage(sales));
    }

    /** Job 30: name order, scan mode and card-image upload, each from its sheet. */
    @Test
    public void moreSettings() {
        SalesActivity sales = start();
        openProfile(sales);
        AppDriver.click(sales, R.id.btn_biz_update);
        View page = AppDriver.top(sales).getView();
        assertTrue(AppDriver.top(sales) instanceof MoreSettingFragment);
        AppDriver.click(page, R.id.rl_sort_name);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sort_name_f).performClick();
        AppDriver.click(page, R.id.rl_scan_setting);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_auto).performClick();
        AppDriver.click(page, R.id.rl_upload);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_not_upload).performClick();
        assertEquals(1, AppPreferences.getNameStyle(sales));
        assertTrue(AppPreferences.isAutoMode(sales));
        assertEquals(1, AppPreferences.getCardStyle(sales));
        assertEquals(sales.getString(R.string.cm_label_last_name), text(page, R.id.tv_sort_name));
        assertEquals(sales.getString(R.string.cm_title_auto), text(page, R.id.tv_scan_setting));
        assertEquals(sales.getString(R.string.cm_label_not_upload), text(page, R.id.tv_upload_text));
        AppDriver.click(page, R.id.rl_transfer_identify);
        assertFalse(AppDriver.top(sales) instanceof MoreSettingFragment);
    }

    /** Job 31: feedback with a type, a description and an email reaches the back end; a bad email is refused. */
    @Test
    public void sendFeedback() {
        SalesActivity sales = start();
        openProfile(sales);
        AppDriver.click(sales, R.id.btn_biz_other);
        assertTrue(AppDriver.top(sales) instanceof FeedbackFragment);
        View page = AppDriver.top(sales).getView();
        AppDriver.click(page, R.id.btn_type);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sync_suggestion).performClick();
        ((EditText) page.findViewById(R.id.et_description)).setText("Sync stops at the second card");
        ((EditText) page.findViewById(R.id.et_email)).setText("not-an-email");
        AppDriver.click(page, R.id.fb_send);
        assertEquals(sales.getString(R.string.cc_630_feedback_toast_4), ShadowToast.getTextOfLatestToast());
        ((EditText) page.findViewById(R.id.et_email)).setText("me@example.com");
        AppDriver.click(page, R.id.fb_send);
        AppDriver.waitFor(() -> !(AppDriver.top(sales) instanceof FeedbackFragment));
        assertEquals(1, AppDriver.server.feedback.size());
        assertEquals("3", AppDriver.server.feedback.get(0).get("type"));
        assertEquals("Sync stops at the second card", AppDriver.server.feedback.get(0).get("content"));
        assertEquals("me@example.com", AppDriver.server.feedback.get(0).get("email"));
        assertEquals(sales.getString(R.string.cc_630_feedback_toast_3), ShadowToast.getTextOfLatestToast());
    }

    /** Job 32: with the quota used up, the upgrade sheet shows remaining / total; its plan price asks for a quote. */
    @Test
    public void seeQuotaAndRequestQuote() throws Exception {
        SalesActivity first = start();
        AppDriver.login(first);
        AppDriver.server.setQuota(BackendServer.DEFAULT_LOGIN, 0, 25);
        CardItem card = new CardItem();
        card.lastName = card.name = "Quota";
        new ViewModelProvider(first).get(CameraViewModel.class).saveToDatabase(card);
        first.finish();
        // the next start asks the back end for the quota
        SalesActivity sales = start();
        AppDriver.waitFor(() -> CardDatabase.getInstance().getTotalCount() == 25);
        sales.onBackPressed();
        AppDriver.click(sales, R.id.ll_select);
        assertTrue(AppDriver.top(sales) instanceof SelectFragment);
        AppDriver.click(AppDriver.top(sales).getView(), R.id.tv_select_all);
        AppDriver.click(AppDriver.top(sales).getView(), R.id.iv_save_mobile);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("0", text(sheet.getWindow().getDecorView(), R.id.tv_number));
        assertEquals("/25", text(sheet.getWindow().getDecorView(), R.id.tv_total));
        sheet.findViewById(R.id.cv_right).performClick();
        Dialog quote = ShadowDialog.getLatestDialog();
        ((EditText) quote.findViewById(R.id.et_email_input)).setText("buyer@example.com");
        quote.findViewById(R.id.tv_confirm).performClick();
        AppDriver.waitFor(() -> sales.getString(R.string.cc_mail_send_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("buyer@example.com", AppDriver.server.quotes.get(0).get("email"));
        assertFalse(quote.isShowing());
    }

    /** Job 33: authorise CamCard (its app answers with a code), list its cards, import them all with images, disconnect. */
    @Test
    public void importFromCamCard() throws Exception {
        SalesActivity sales = start();
        PackageInfo camcard = new PackageInfo();
        camcard.packageName = "com.pelrofen.BizCardReader";
        shadowOf(sales.getPackageManager()).installPackage(camcard);
        openProfile(sales);
        AppDriver.click(sales, R.id.btn_biz_open);
        Intent auth = shadowOf(sales).getNextStartedActivityForResult().intent;
        assertEquals("com.pelrofen.BizCardReader", auth.getPackage());
        String code = Uri.parse(AppDriver.authorize("http://localhost:" + AppDriver.server.port()
                + "/oauth/camcard/authorize?response_type=code&redirect_uri=camcard://auth")).getQueryParameter("code");
        shadowOf(sales).receiveResult(auth, Activity.RESULT_OK, new Intent().putExtra(auth.getStringExtra("INTENT_EXTRA_ACTIVITY_RESULT"), code));
        AppDriver.waitFor(() -> AppDriver.top(sales) instanceof ImportCamCardFragment
                && ((RecyclerView) AppDriver.top(sales).getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 2);
        assertTrue(CardDatabase.getInstance().getExpireTimeCc() > System.currentTimeMillis());
        View page = AppDriver.top(sales).getView();
        AppDriver.click(page, R.id.import_all);
        AppDriver.click(page, R.id.import_button);
        CardDatabase db = CardDatabase.getInstance();
        AppDriver.waitFor(() -> {
            Cursor c = db.query(null, "cid is not null", null, null);
            int n = c.getCount();
            c.close();
            return n == 2 && new File(db.getImageDir(), "1700000000000.png").length() > 0
                    && new File(db.getImageDir(), "1700003600000.png").length() > 0;
        });
        Cursor c = db.query(null, "cid=?", new String[]{"cc-0001"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Sakura Logistics", c.getString(c.getColumnIndexOrThrow("company")));
        assertEquals("+81 80 5555 6666", c.getString(c.getColumnIndexOrThrow("phone")));
        c.close();
        AppDriver.click(page, R.id.tv_go_setting);
        assertEquals(0, db.getExpireTimeCc());
        assertFalse(AppDriver.top(sales) instanceof ImportCamCardFragment);
    }

    /** Job 34: About; the terms and privacy links of the first start show the bundled text, then the server's. */
    @Test
    public void aboutTermsAndPrivacy() throws Exception {
        SalesActivity sales = start(true);
        TextView links = sales.findViewById(R.id.tv_agreement);
        assertEquals(View.VISIBLE, links.getVisibility());
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        String[] names = {"agreement", "pravicy"};
        for (int i = 0; i < 2; i++) {
            PrivacyFragment page;
            synchronized (AppDriver.server) {
                spans[i].onClick(links);
                AppDriver.settle();
                page = (PrivacyFragment) AppDriver.top(sales);
                try (InputStream in = sales.getAssets().open(names[i] + ".txt")) {
                    String bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    assertEquals(bundled, text(page.getView(), R.id.tv_tip).trim());
                }
            }
            AppDriver.waitFor(() -> text(page.getView(), R.id.tv_tip).contains("(stand-in)"));
            AppDriver.click(page.getView(), R.id.tv_menu);
        }
        openProfile(sales);
        AppDriver.click(sales, R.id.btn_biz_connect);
        assertTrue(AppDriver.top(sales) instanceof AboutFragment);
        assertEquals(sales.getString(R.string.cc_630_about_1), text(AppDriver.top(sales).getView(), R.id.tv_title));
    }

    /** Job 35: the notifications page (from Files) and Profile's on / off sheet. */
    @Test
    public void notifications() {
        SalesActivity sales = start();
        openProfile(sales);
        AppDriver.click(sales, R.id.btn_open);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Cancel", text(sheet.getWindow().getDecorView(), R.id.text_cancel));
        sheet.findViewById(R.id.text_close).performClick();
        assertFalse(sheet.isShowing());
        AppDriver.click(sales, R.id.tab_file);
        AppDriver.click(sales, R.id.tv_cancel);
        assertTrue(AppDriver.top(sales) instanceof NotificationFragment);
        AppDriver.click(AppDriver.top(sales).getView(), R.id.tv_menu);
        assertFalse(AppDriver.top(sales) instanceof NotificationFragment);
    }

    /** Job 36: Chatter opens (its store page when it is missing); rate / share opens the store page. */
    @Test
    public void chatterRateAndShare() {
        SalesActivity sales = start();
        openProfile(sales);
        AppDriver.click(sales, R.id.tab_chat);
        assertEquals("market://details?id=com.salesforce.chatter", shadowOf(sales).getNextStartedActivity().getDataString());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.salesforce.chatter");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.salesforce.chatter";
        info.activityInfo.name = "com.salesforce.chatter.Launcher";
        shadowOf(sales.getPackageManager()).addResolveInfoForIntent(launcher, info);
        AppDriver.click(sales, R.id.tab_chat);
        assertEquals("com.salesforce.chatter", shadowOf(sales).getNextStartedActivity().getComponent().getPackageName());
        AppDriver.click(sales, R.id.btn_biz_proshare);
        assertEquals("market://details?id=com.pelrofen.BizCardReader", shadowOf(sales).getNextStartedActivity().getDataString());
    }

    /** Job 37: an uncaught exception is written to a file and uploaded, then passed on to the previous handler. */
    @Test
    public void crashReport() throws Exception {
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
            Application app = RuntimeEnvironment.getApplication();
            CrashHandler.getInstance().init(app);
            RuntimeException crash = new IllegalStateException("boom in the test", new ArithmeticException("cause"));
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);
            assertTrue(passedOn[0] == crash);
            File[] logs = app.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".txt"));
            assertEquals(1, logs.length);
            String trace = new String(java.nio.file.Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(trace.contains("boom in the test") && trace.contains("ArithmeticException: cause"));
            AppDriver.waitFor(() -> AppDriver.server.crashLogs.size() == 1);
            assertEquals(trace, AppDriver.server.crashLogs.get(0).get("log"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
