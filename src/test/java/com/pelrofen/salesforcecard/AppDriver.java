/*
 * Base class for Robolectric tests of the app. Before each test it starts a local back end on the
 * port in the app's server URL and resets static app state. After each test it drains pending work
 * and restores the JVM's uncaught-exception handler. Its helpers step the main looper and
 * ThreadUtil's worker until a condition holds, launch the app through its splash screen, find and
 * click views across windows, seed cards into SQLite with rendered images, reach private members
 * by reflection and complete an OAuth sign-in by replaying redirects.
 */
package com.pelrofen.salesforcecard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.backend.BackendServer;
import com.pelrofen.backend.SdkCloud;
import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.files.FilesViewModel;
import com.pelrofen.salesforcecard.login.LoginFragment;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.ThreadUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Base of the tests: the stand-ins, the app started the way Android starts it, waiting, finding, drawn images. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    /** A card's lines as printed on it. */
    static final String[] CARD = {"John Smith", "Nickname: Johnny", "Sales Manager", "Marketing Department", "Acme Corporation",
            "100 Main Street", "Springfield, IL 62701, USA", "Mobile: +1 555 123 4567", "john.smith@acme.com", "www.acme.com"};
    /**
     * startServers replaces it in every test; it is public so tests can reach the running back
     * end.
     */
    public static BackendServer server;
    /**
     * Started once and kept for the whole run: startServers starts it only while it is null, and
     * stopServers never stops it.
     */
    private static SdkCloud cloud;
    private static Thread.UncaughtExceptionHandler jvmHandler;
    private static boolean jvmHandlerSaved;

    /** Runs before the first test's Application installs CrashHandler: keeps the JVM's own handler. */
    @BeforeClass
    public static void saveJvmHandler() {
        // Static fields survive across test classes in the same JVM, so only the first call
        // records the handler.
        if (!jvmHandlerSaved) {
            jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
            jvmHandlerSaved = true;
        }
    }

    @Before
    public void startStandIns() throws Exception {
        startServers();
    }

    @After
    public void stopStandIns() {
        stopServers();
    }

    /** A fresh back end and a fresh app state (the app's singletons outlive one test in the sandbox). */
    public static BackendServer startServers() throws Exception {
        // Stopping first means a test that calls this after the @Before has already run begins
        // from a clean state, with no server left running.
        stopServers();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The port comes from the app's own server URL string, so the app's client reaches this
        // server without any other setup.
        server = BackendServer.start(android.net.Uri.parse(app.getString(R.string.crm_server_url)).getPort());
        if (cloud == null) {
            cloud = SdkCloud.start(android.net.Uri.parse(app.getString(R.string.sdk_cloud_url)).getPort());
        }
        CardDatabase.release();
        // FileProvider keeps the first test's storage roots in a static cache; each test's files live elsewhere.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so setAccessible is needed; get(null) reads it as a static field.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return server;
    }

    /** Also gives the next test's Application (whose CrashHandler keeps the handler it finds) the JVM's own handler. */
    public static void stopServers() {
        // Settling first lets work still queued on the worker or main thread finish while the
        // server and database are still up.
        settle();
        if (server != null) {
            server.stop();
            server = null;
        }
        CardDatabase.release();
        // Restored on every stop, so a handler installed by this test's Application does not carry
        // over into later tests.
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    /** Runs the main looper and the app's worker thread until cond holds (10 s at most). */
    public static void waitFor(BooleanSupplier cond) {
        // A 10 s wall-clock deadline; the assertion fails the test instead of letting it hang when
        // cond never holds.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
            // The short sleep gives threads outside the two queues, such as network calls, time to
            // make progress.
            sleep(20);
        }
    }

    /** Lets queued work on the worker thread and the main looper run. */
    public static void settle() {
        // Three rounds are run because work on one thread may post more work to the other, and a
        // single round would leave that second step queued.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            // A Handler runs posted messages in order, so the latch counts down only after
            // everything queued ahead of it has run.
            ThreadUtil.getWorkerHandler().post(latch::countDown);
            try {
                // Waits at most 10 s; a timeout simply moves on instead of failing.
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // idle runs the main looper's tasks that are due at the current clock time.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the loopers, lets the clock go on and draws the window (animations, scrollers), then until cond holds. */
    static void pump(Activity activity, BooleanSupplier cond) {
        // A 30 s wall-clock limit, longer than waitFor's because each round also advances the
        // clock and draws.
        long end = System.currentTimeMillis() + 30000;
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window must already be laid out;
        // createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // A do-while, so at least one round runs even when cond already holds.
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
            // Ten 20 ms steps move the looper clock 200 ms per round, with a draw after each step
            // so frame-driven work sees the time pass.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                root.draw(canvas);
            }
            sleep(10);
        } while (!cond.getAsBoolean());
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The app as Android starts it: SplashActivity (its guide entered on a first start) restores the session, then
     * starts SalesActivity, which opens the camera overlay by itself on a later start. */
    static SalesActivity launch(boolean first) {
        // The flag is set before SplashActivity is built, so its setup already sees it.
        AppPreferences.setFirstStart(RuntimeEnvironment.getApplication(), first);
        // setup takes the activity through create, start and resume and makes it visible.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        if (first) {
            // Only a first start shows the guide, whose enter button leads on.
            click(splash, R.id.splashEnterSales);
        }
        // as on a later start, what the earlier start fetched (the server's texts) is there: its calls end first
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null && networkIdle());
        // The Intent the splash screen started is taken off the queue and used to build
        // SalesActivity.
        SalesActivity sales = Robolectric.buildActivity(SalesActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        settle();
        return sales;
    }

    /** No call of the app's back-end client is queued or running (callbacks included). */
    static boolean networkIdle() {
        // The client field is private, so it is read by reflection; its Dispatcher counts the
        // OkHttp calls.
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) get(CardDatabase.getService(), "client")).dispatcher();
        // Queued and running calls together must be zero.
        return calls.queuedCallsCount() + calls.runningCallsCount() == 0;
    }

    /** A later start, the camera overlay open. */
    public static SalesActivity launch() {
        return launch(false);
    }

    /** A later start with the camera overlay closed by Back: the Files tab. */
    public static SalesActivity start() {
        SalesActivity sales = launch();
        // Back closes the camera overlay on top, leaving the tab page.
        sales.onBackPressed();
        settle();
        return sales;
    }

    /** The page on top of the overlay container, else the tab page. */
    public static Fragment top(FragmentActivity activity) {
        settle();
        // A page in dialog_container takes precedence over the tab page in fragment_container.
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.dialog_container);
        return f != null ? f : activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A view of the page on top. */
    static View view(FragmentActivity activity, int id) {
        return top(activity).getView().findViewById(id);
    }

    public static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    public static void click(View root, int id) {
        View v = root.findViewById(id);
        // When the view is missing, the test fails with the id in the message instead of a
        // NullPointerException.
        assertTrue("no view " + id, v != null);
        // performClick calls the click listener directly, without touch events; settle then runs
        // whatever the click posted.
        v.performClick();
        settle();
    }

    /** Clicks a view of the topmost window that holds it (drop-downs, dialogs, sheets). */
    static void clickShown(int id) {
        View v = shown(id);
        assertTrue("no view " + id, v != null);
        v.performClick();
        settle();
    }

    /** The view with this id in the topmost window that holds one. */
    static View shown(int id) {
        List<View> windows = android.view.inspector.WindowInspector.getGlobalWindowViews();
        // Walks from the end of the list, so the last window holding the id wins.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The first view under root (root included, depth first) that matches. */
    static View find(View root, Predicate<View> match) {
        // A pre-order search: a match stops the descent, so a matching parent hides any matching
        // children.
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View findText(View root, String text) {
        // Only exact whole-text matches count, and any TextView subclass, such as a Button, also
        // qualifies.
        return find(root, v -> v instanceof TextView && text.equals(text(v)));
    }

    public static WebView findWebView(View root) {
        return (WebView) find(root, v -> v instanceof WebView);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The texts of the view with this id in each row of the list, laid out on a phone screen. */
    static List<String> names(RecyclerView list, int id) {
        // Measured and laid out at 1080x1800 by hand, so rows exist even when the list has not
        // been laid out. Only rows that fit in that height become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row must hold a TextView with this id, or text throws.
            out.add(text(list.getChildAt(i).findViewById(id)));
        }
        return out;
    }

    /** Files' select page with every card selected. */
    static void selectAll(SalesActivity app) {
        click(app, R.id.ll_select);
        click(top(app).getView(), R.id.tv_select_all);
    }

    /** A card as the camera's recognition leaves it (type Lead, capture time and date, name head). */
    static CardItem card(String first, String last, String company, long hoursAgo, long state) {
        CardItem c = new CardItem();
        c.firstName = first;
        c.lastName = last;
        // The full name is first + " " + last. pinyinName is derived from the full name, and
        // headChar from the last name alone.
        c.name = first + " " + last;
        c.pinyinName = CommonUtils.getPinyin(c.name);
        c.headChar = CommonUtils.getHeadChar(last);
        c.company = company;
        c.title = "Manager";
        c.email = first.toLowerCase() + "@" + company.toLowerCase() + ".com";
        c.phone = "+1 555 0100 " + first.length() + last.length();
        c.cardType = "Lead";
        // The time lies hoursAgo hours before now, at 3,600,000 ms per hour, and date is formatted
        // from that same time.
        c.time = System.currentTimeMillis() - hoursAgo * 3600000L;
        c.date = CommonUtils.formatDate(c.time);
        c.state = state;
        return c;
    }

    /** Saves the cards with a drawn card image through CameraViewModel.saveToDatabase, then Files reloads from SQLite. */
    static List<CardItem> save(SalesActivity app, CardItem... cards) throws Exception {
        CameraViewModel camera = new ViewModelProvider(app).get(CameraViewModel.class);
        for (CardItem c : cards) {
            // Each card gets a 320x200 white image showing its name and company.
            Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setTextSize(28);
            canvas.drawText(c.name, 20, 60, paint);
            canvas.drawText(c.company, 20, 110, paint);
            // The PNG path is derived from the card's time alone, so two cards with the same time
            // would write the same file.
            writePng(new File(camera.getImagePath(c.time)), bitmap);
            camera.saveToDatabase(c);
        }
        // Runs any work the saves queued before the list is cleared and reloaded.
        settle();
        FilesViewModel files = new ViewModelProvider(app).get(FilesViewModel.class);
        files.clearCards();
        files.loadCards();
        settle();
        // Returns the given objects themselves; stored(CardItem) later reads their id.
        return List.of(cards);
    }

    static int count(Cursor cursor) {
        try {
            // The finally block closes the cursor even when getCount throws.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** How many cards SQLite holds that match. */
    static int rows(String where, String... args) {
        // A null projection selects every column; only the count is used.
        return count(CardDatabase.getInstance().query(null, where, args, null));
    }

    /** The first card row in SQLite that matches (there must be one). */
    static ContentValues stored(String where, String... args) {
        settle();
        try (Cursor row = CardDatabase.getInstance().query(null, where, args, null)) {
            // Fails the test when nothing matches. Otherwise the first row's columns are copied
            // into ContentValues, and try-with-resources closes the cursor.
            assertTrue("no card " + where, row.moveToFirst());
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(row, values);
            return values;
        }
    }

    static ContentValues stored(CardItem card) {
        // Looks the card up by its row id, so card.id must hold the id of a saved row.
        return stored("_id=?", String.valueOf(card.id));
    }

    /** Cards side by side on a dark desk: white, with black text lines. */
    static Bitmap draw(String[]... cards) {
        // Each card takes a 1200-pixel slot plus a 200-pixel margin. Two cards make a 2600x1200
        // bitmap, with cards at x = 150 and x = 1350, each 1100x960.
        Bitmap bitmap = Bitmap.createBitmap(200 + 1200 * cards.length, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int c = 0; c < cards.length; c++) {
            int left = 150 + 1200 * c;
            paint.setColor(Color.WHITE);
            canvas.drawRect(left, 120, left + 1100, 1080, paint);
            paint.setColor(Color.BLACK);
            for (int i = 0; i < cards[c].length; i++) {
                // The first line is larger (64) than the rest (48). Lines are 85 pixels apart from
                // baseline 220, so ten lines end at 985, inside the card's bottom edge at 1080.
                paint.setTextSize(i == 0 ? 64 : 48);
                canvas.drawText(cards[c][i], left + 60, 220 + i * 85, paint);
            }
        }
        return bitmap;
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Writes the bitmap as a PNG file (its folder made) and returns the file. */
    static File writePng(File file, Bitmap bitmap) throws Exception {
        // The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
        // constructor throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(bitmap));
        }
        return file;
    }

    /** A (private) field of target by name, looked up through its classes. */
    static Object get(Object target, String name) {
        try {
            // Walks up through the superclasses, so a field declared in a parent is found, and the
            // first class declaring the name wins.
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(target);
                    }
                }
            }
            // Reached when no class in the chain declares the field.
            throw new IllegalArgumentException(name);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a (private) method of target by name and number of arguments. */
    static Object call(Object target, String name, Object... args) {
        try {
            // Only the target's own class is searched, not its superclasses. The first method with
            // that name and argument count is used, whatever its parameter types.
            for (Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // An exception thrown by the method arrives wrapped in an
                    // InvocationTargetException and is rethrown inside a RuntimeException.
                    return m.invoke(target, args);
                }
            }
            throw new IllegalArgumentException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Follows the stand-in's authorize URL once and returns where it redirects (the OAuth callback with a code). */
    public static String authorize(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // Redirects are not followed, so the Location header of the 3xx reply itself is read;
        // getHeaderField is what sends the request.
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    /** Hands a redirect to the WebView's client, as the WebView does when the sign-in page redirects. */
    public static boolean redirect(WebView webView, String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        // A minimal WebResourceRequest that reports a main-frame GET redirect, with no gesture and
        // no headers.
        android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        // Returns the app's WebViewClient result: true when it handled the URL itself.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    /** Presses the positive button of the dialog shown last, and lets what it starts run. */
    static void confirm() {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Logs in to Salesforce the way a user does: Profile's login page, the sign-in page, its redirect. */
    public static void login(SalesActivity activity) throws Exception {
        // openLogin is called with 0, and signIn with a null provider authorizes the loaded page's
        // own URL.
        activity.openLogin(0);
        signIn(activity, null);
        // The login is done once the database reports a login and the login page is no longer on
        // top.
        waitFor(() -> CardDatabase.getInstance().isLogin() && !(top(activity) instanceof LoginFragment));
    }

    /** The login page on top, once its sign-in page has loaded: its WebView. */
    static WebView signInPage(SalesActivity app) {
        waitFor(() -> {
            WebView web = top(app) instanceof LoginFragment ? findWebView(top(app).getView()) : null;
            // Waits until the WebView exists and has been asked to load a URL.
            return web != null && shadowOf(web).getLastLoadedUrl() != null;
        });
        return findWebView(top(app).getView());
    }

    /** Completes the sign-in on the login page on top: the stand-in's provider (google / microsoft, else the page's own URL) redirects to the app's callback. */
    static void signIn(SalesActivity app, String provider) throws Exception {
        WebView web = signInPage(app);
        String page = shadowOf(web).getLastLoadedUrl();
        // For a provider, the URL is built on the server's base URL with the sign-in page's
        // redirect_uri copied over and encoded, so the redirect returns to that same callback.
        String url = provider == null ? page : app.getString(R.string.crm_server_url) + "oauth/" + provider
                + "/authorize?response_type=code&redirect_uri=" + android.net.Uri.encode(android.net.Uri.parse(page).getQueryParameter("redirect_uri"));
        // authorize returns the redirect's Location, and handing that to the WebView client
        // completes the sign-in.
        redirect(web, authorize(url));
        settle();
    }

    /** Draws the window (an activity's or a dialog's) into target/screens/name.png. */
    public static File screenshot(android.view.Window window, String name) throws Exception {
        View root = window.getDecorView();
        // Each side is at least 1, since createBitmap rejects a zero size for a window that has
        // not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the test run's working directory, and writePng creates
        // target/screens when needed.
        return writePng(new File("target/screens/" + name + ".png"), bitmap);
    }
}
