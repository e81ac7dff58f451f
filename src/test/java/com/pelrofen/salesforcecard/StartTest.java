/*
 * Tests of the app's start: the splash guide, the permission prompts on a first start and on later
 * resumes, and the tab bar switching fragments in fragment_container and dialog_container.
 * Activities are built with Robolectric controllers so the tests can drive lifecycle steps such as
 * pause and resume themselves. The first-start flag is set through AppPreferences before each
 * build that must show the permission prompt.
 */
package com.pelrofen.salesforcecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.pelrofen.salesforcecard.camera.CameraFragment;
import com.pelrofen.salesforcecard.files.FilesFragment;
import com.pelrofen.salesforcecard.history.HistoryFragment;
import com.pelrofen.salesforcecard.profile.ProfileFragment;
import com.pelrofen.salesforcecard.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

public class StartTest extends AppDriver {
    /** Job 1: the first start shows the guide; its enter button goes on to SalesActivity, which opens on Files. */
    @Test
    public void firstStartGuideEntersSalesOnFiles() throws Exception {
        // setup runs create, start and resume; settle then runs the main looper so the guide is on
        // screen before the click.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        settle();
        click(splash.get(), R.id.splashEnterSales);
        waitFor(splash.get()::isFinishing);
        // SalesActivity is built from the intent the splash actually started, so it receives that
        // intent's contents.
        SalesActivity sales = Robolectric.buildActivity(SalesActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup().get();
        settle();
        assertTrue(sales.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FilesFragment);
    }

    /** Job 2: the first start asks for the permissions (allow, or back to the exit dialog whose button asks too); a later
     * resume while the camera or storage permission is missing shows the settings dialog, which opens the app settings. */
    @Test
    public void permissionPrompts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.setFirstStart(app, true);
        ActivityController<SalesActivity> first = Robolectric.buildActivity(SalesActivity.class).setup();
        settle();
        // Nothing is in dialog_container yet; the permission prompt is found as a shown view
        // instead.
        assertNull(first.get().getSupportFragmentManager().findFragmentById(R.id.dialog_container));
        clickShown(R.id.permission_allow);
        // Allow must request at least the camera and write-storage permissions.
        assertTrue(Arrays.asList(shadowOf(first.get()).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // The first activity is torn down so that a fresh one can start under the first-start flag
        // again.
        first.pause().stop().destroy();

        AppPreferences.setFirstStart(app, true);
        ActivityController<SalesActivity> second = Robolectric.buildActivity(SalesActivity.class).setup();
        settle();
        // Back shows the exit dialog; confirming it asks for the permissions again, read-storage
        // among them.
        clickShown(R.id.permission_back);
        confirm();
        assertTrue(Arrays.asList(shadowOf(second.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        // Only the camera is granted, so storage is still missing and the resume shows the
        // settings dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        second.pause().resume();
        settle();
        // The click is made on the settings button's parent view.
        View sheet = (View) shown(R.id.permission_settings_btn).getParent();
        sheet.performClick();
        Intent settings = shadowOf(second.get()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent's data carries the app's package name as its scheme-specific part.
        assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With all three permissions granted, a resume must show no new dialog, so the count of
        // shown dialogs stays the same.
        int dialogs = ShadowDialog.getShownDialogs().size();
        second.pause().resume();
        settle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** Job 3: the tab bar opens Files, History, the camera overlay, Salesforce Chatter (another app) and Profile. */
    @Test
    public void tabBar() throws Exception {
        ComponentName chatter = new ComponentName("com.salesforce.chatter", "com.salesforce.chatter.Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A launcher activity for the chat app is registered so that the chat tab starts it.
        pm.addActivityIfNotPresent(chatter);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(chatter, launcher);
        SalesActivity sales = start();
        FragmentManager fm = sales.getSupportFragmentManager();
        click(sales, R.id.tab_history);
        assertTrue(fm.findFragmentById(R.id.fragment_container) instanceof HistoryFragment);
        click(sales, R.id.tab_camera);
        // The camera opens as an overlay in dialog_container; pressing back closes it before the
        // next tab.
        assertTrue(fm.findFragmentById(R.id.dialog_container) instanceof CameraFragment);
        sales.onBackPressed();
        click(sales, R.id.tab_chat);
        assertEquals(chatter, shadowOf(sales).getNextStartedActivity().getComponent());
        // Starting the other app leaves the History fragment in place.
        assertTrue(fm.findFragmentById(R.id.fragment_container) instanceof HistoryFragment);
        click(sales, R.id.tab_profile);
        assertTrue(fm.findFragmentById(R.id.fragment_container) instanceof ProfileFragment);
        click(sales, R.id.tab_file);
        assertTrue(fm.findFragmentById(R.id.fragment_container) instanceof FilesFragment);
    }
}
