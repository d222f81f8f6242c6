/*
 * Runs FittingInitDialog's update and checks the result it reports to its listener. One ShopServer
 * serves the whole class, started before the first test and stopped after the last. Each test gets
 * a fresh activity, StandIn.initAppUtils, and free space registered for "/". tearDown releases
 * AvatarManager and resets StatFs, so neither carries over between tests.
 */
package net.torlelix.fitnshop.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;


import net.torlelix.AppUtils;
import net.torlelix.cache.AvatarManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import net.torlelix.StandIn;

import stubs.ShopServer;

/** The fitting data update as FittingInitDialog runs it, against the shop servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FittingInitDialogTest {
    private static ShopServer server;
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandIn.initAppUtils();
        // registerStats takes the path, then the total, free and available block counts, giving
        // 500000 free blocks.
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
    }

    @After
    public void tearDown() {
        AvatarManager.release();
        ShadowStatFs.reset();
    }

    @Test
    public void refusedLicenceCheckEndsTheUpdate() throws Exception {
        FittingInitDialog dialog = new FittingInitDialog(activity);
        // A one-element array lets the anonymous listener store its result, because it can only
        // capture effectively final locals.
        final AppUtils.TaskResult[] finished = new AppUtils.TaskResult[1];
        dialog.setListener(new FittingInitDialog.UpdateListener() {
            public void onCancelled() { }
            public void onFinished(AppUtils.TaskResult result) { finished[0] = result; }
        });
        dialog.startUpdate();
        // The loop runs at most 300 rounds of idling plus 20 ms of sleep, about 6 seconds; if
        // onFinished never fires, assertNotNull fails.
        for (int i = 0; i < 300 && finished[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(finished[0]);
        assertEquals(2, finished[0].resultCode);
        // After the update ends with code 2, the manager must hold no avatar items.
        assertTrue(AvatarManager.getInstance(activity).getAvatarItems().isEmpty());
    }
}
