package net.torlelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import net.torlelix.api.FitnApi;
import net.torlelix.cache.AvatarManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import stubs.ShopServer;

/** The fitting data update (FittingManager's download) against the shop servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentUpdateTest {
    private static ShopServer server;
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ShopServer.start(Paths.get("stubs/shop-data.json"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppUtils.init("http://api.partnermall.example:4080", "http://file.partnermall.example:9999/", "device-1",
                null, "http://api.renderhub.example", "http://file.partnermall.example:9999", "http://file.partnermall.example:9999");
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
    }

    @After
    public void tearDown() {
        AvatarManager.release();
        ShadowStatFs.reset();
    }

    /** Network work runs off the main thread, as in the app's tasks. */
    static <T> T inBackground(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    @Test
    public void downloadsZipsUnzipsAndSeedsStores() throws Exception {
        final FittingManager.DownloadTask task = new FittingManager.DownloadTask(context, null);
        int code = inBackground(task::downloadContents);

        assertEquals(-1, code);
        File dataDir = AppUtils.getDataDir(context);
        assertTrue(new File(dataDir, "stub_base.txt").isFile());
        assertTrue(new File(dataDir, "stub_hair.txt").isFile());
        assertTrue(new File(dataDir, "stub_head.txt").isFile());
        assertFalse(new File(dataDir, "DATA_BASE.zip").exists());
        assertTrue(new File(dataDir, "vDATA.fx").isFile());
        // default real videos: a record for each, the kids' default one downloaded
        assertEquals(3, AvatarManager.getInstance(context).getDataItems().size());
        File kids = AppUtils.getCharacterDir(context, 1, 1);
        assertTrue(new File(kids, "Video_130.mp4").length() > 0);
        assertTrue(new File(kids, "Animation_130.bin").length() > 0);
        assertEquals(1, AvatarManager.getInstance(context).getDataItems(1, 1).get(0).downloadState);
        assertEquals(3, AppUtils.getLocalBlendVersion(context));
        assertFalse(AppUtils.isInitialized(context));
    }

    @Test
    public void refusedLicenceCheckStopsTheUpdate() throws Exception {
        String message = inBackground(() -> {
            try {
                FitnApi.checkAllowedPackage(context);
                return null;
            } catch (RuntimeException e) {
                return e.getMessage();
            }
        });
        assertTrue(message, message.startsWith("Not Allowed Package Name!"));

        final FittingManager.DownloadTask task = new FittingManager.DownloadTask(context, null);
        assertEquals(2, (int) inBackground(() -> task.doInBackground()));
        assertFalse(new File(AppUtils.getDataDir(context), "vDATA.fx").exists());
    }

    @Test
    public void noSpaceReportsBytesShort() throws Exception {
        ShadowStatFs.reset();
        ShadowStatFs.registerStats("/", 1000, 0, 0);
        final FittingManager.DownloadTask task = new FittingManager.DownloadTask(context, null);
        assertEquals(4, (int) inBackground(task::downloadContents));
    }
}
