package com.pelrofen.salesforcecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelrofen.salesforcecard.files.FilesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /** Job 1: the first start shows the guide; its enter button goes on to SalesActivity, which opens on Files. */
    @Test
    public void firstStartGuideEntersSalesOnFiles() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        AppDriver.settle();
        AppDriver.click(splash.get(), R.id.splashEnterSales);
        AppDriver.waitFor(() -> shadowOf(splash.get()).getNextStartedActivity() != null || splash.get().isFinishing());
        assertTrue(splash.get().isFinishing());
        SalesActivity sales = AppDriver.launch();
        assertTrue(sales.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FilesFragment);
        AppDriver.screenshot(sales, "files");
    }

    @Test
    public void loginThroughTheWebView() throws Exception {
        SalesActivity sales = AppDriver.launch();
        AppDriver.login(sales);
        assertEquals(1, AppDriver.server.users.size());
    }
}
