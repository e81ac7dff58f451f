package com.pelrofen.salesforcecard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelrofen.backend.BackendServer;
import com.pelrofen.backend.SdkCloud;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.util.ThreadUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test support: the stand-ins, the app started the way Android starts it, waiting, and screenshots. */
public final class AppDriver {
    public static BackendServer server;
    private static SdkCloud cloud;

    private AppDriver() {
    }

    /** A fresh back end and a fresh app state (the app's singletons outlive one test in the sandbox). */
    public static BackendServer startServers() throws Exception {
        stopServers();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        server = BackendServer.start(android.net.Uri.parse(app.getString(R.string.crm_server_url)).getPort());
        if (cloud == null) {
            cloud = SdkCloud.start(android.net.Uri.parse(app.getString(R.string.sdk_cloud_url)).getPort());
        }
        CardDatabase.release();
        return server;
    }

    public static void stopServers() {
        settle();
        if (server != null) {
            server.stop();
            server = null;
        }
        CardDatabase.release();
    }

    /** Runs the main looper and the app's worker thread until cond holds (10 s at most). */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
            sleep(20);
        }
    }

    /** Lets queued work on the worker thread and the main looper run. */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            ThreadUtil.getWorkerHandler().post(latch::countDown);
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** SalesActivity as SplashActivity starts it, on a later start (no first-start prompt). */
    public static SalesActivity launch() {
        com.pelrofen.salesforcecard.util.AppPreferences.setFirstStart(
                org.robolectric.RuntimeEnvironment.getApplication(), false);
        ActivityController<SalesActivity> controller = Robolectric.buildActivity(SalesActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SalesActivity.class)).setup();
        settle();
        return controller.get();
    }

    /** The page on top of the overlay container, else the tab page. */
    public static Fragment top(FragmentActivity activity) {
        settle();
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.dialog_container);
        return f != null ? f : activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    public static void click(View root, int id) {
        View v = root.findViewById(id);
        assertTrue("no view " + id, v != null);
        v.performClick();
        settle();
    }

    /** Follows the stand-in's authorize URL once and returns where it redirects (the OAuth callback with a code). */
    public static String authorize(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    /** Hands a redirect to the WebView's client, as the WebView does when the sign-in page redirects. */
    public static boolean redirect(android.webkit.WebView webView, String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    public static android.webkit.WebView findWebView(View root) {
        if (root instanceof android.webkit.WebView) {
            return (android.webkit.WebView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.webkit.WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Logs in to Salesforce the way a user does: Profile's login page, the sign-in page, its redirect. */
    public static void login(SalesActivity activity) throws Exception {
        activity.setPageIndex(0);
        waitFor(() -> {
            android.webkit.WebView web = findWebView(top(activity).getView());
            return web != null && shadowOf(web).getLastLoadedUrl() != null;
        });
        android.webkit.WebView web = findWebView(top(activity).getView());
        redirect(web, authorize(shadowOf(web).getLastLoadedUrl()));
        waitFor(() -> CardDatabase.getInstance().isLogin()
                && !(top(activity) instanceof com.pelrofen.salesforcecard.login.LoginFragment));
    }

    /** Draws the window into target/screens/name.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
