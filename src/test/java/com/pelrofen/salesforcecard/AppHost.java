/*
 * Runs the whole app once in Robolectric and saves a PNG of each screen it reaches. The launcher
 * activity comes from the manifest. From there the splash button leads to SalesActivity, the
 * permission dialog is captured and then allowed, and each tab in the bottom bar is clicked in
 * turn.
 */
package com.pelrofen.salesforcecard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's host (`mvn -B test -Dtest=AppHost`): starts the back-end stand-in, lets Robolectric create
 * SalesApplication from the manifest, launches the manifest's launcher activity, goes on to SalesActivity through the
 * first-start guide and permission prompt, opens each tab and writes a PNG of every screen to target/screens/.
 */
public class AppHost extends AppDriver {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent is resolved from the manifest through the package manager, so
        // changing the launcher activity in the manifest changes what opens first.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launcher);
        screenshot(splash.getWindow(), "1-guide");
        click(splash, R.id.splashEnterSales);
        // The next started activity is read only after the splash screen has finished, so the
        // click must have been handled by then.
        waitFor(splash::isFinishing);
        Activity sales = open(shadowOf(splash).getNextStartedActivity());
        // At this point the latest dialog is the permission prompt that SalesActivity shows during
        // setup.
        android.view.Window prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow();
        screenshot(prompt, "2-permission-prompt");
        // The permissions are granted before Allow is clicked, so the request result that follows
        // sees them as granted.
        shadowOf(sales).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(prompt.getDecorView().getRootView(), R.id.permission_allow);
        // the Chatter tab opens another app (its store page when missing), so this app's screen stays as it was
        String[] tabs = {"3-files", "4-history", "5-camera", null, "6-profile"};
        int[] ids = {R.id.tab_file, R.id.tab_history, R.id.tab_camera, R.id.tab_chat, R.id.tab_profile};
        for (int i = 0; i < ids.length; i++) {
            click(sales, ids[i]);
            if (tabs[i] != null) {
                screenshot(sales.getWindow(), tabs[i]);
            }
            // The camera tab is left with Back, so that the next click lands on the tab bar again.
            if (ids[i] == R.id.tab_camera) {
                sales.onBackPressed();
                settle();
            }
        }
    }

    private static Activity open(Intent intent) throws Exception {
        // The intent must name an explicit component, because its class name is what gets built. A
        // launch intent without one would throw here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }
}
