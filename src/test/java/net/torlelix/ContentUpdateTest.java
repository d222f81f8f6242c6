/*
 * Robolectric tests drive FittingManager.DownloadTask, FitnApi calls and FittingInitDialog's
 * private steps against a ShopServer started once per class by StandIn. Before each test, AppUtils
 * is initialised and a root StatFs with 500000 available blocks is registered. After each test,
 * AvatarManager is released and the StatFs shadows are reset. Network calls run through
 * inBackground. The main test checks files, records, seeded selections and a repeat download; the
 * others check result codes for refused, failing and space-short requests.
 */
package net.torlelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import net.torlelix.api.FitnApi;
import net.torlelix.cache.AvatarManager;
import net.torlelix.fitnshop.AvatarDataManager;
import net.torlelix.fitnshop.MirrorVideoDb;
import net.torlelix.fitnshop.dialog.FittingInitDialog;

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

import stubs.ShopServer;

/** The fitting data update (FittingManager's download) against the shop servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentUpdateTest {
    /**
     * Shared by every test in the class; started in startServer and stopped only after all tests
     * finish.
     */
    private static ShopServer server;
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** FittingInitDialog's steps after a finished download: the avatar and video stores are seeded. */
    static void runInitDialogSteps(Activity activity) throws ReflectiveOperationException {
        FittingInitDialog dialog = new FittingInitDialog(activity);
        // The post-download steps are private, so each is looked up by name and opened with
        // setAccessible. The two argument-free steps run in this order, and then
        // sendCharacterInfo, which needs its Context parameter type to be found.
        for (String step : new String[] { "saveCharacterItems", "saveItemList" }) {
            Method method = FittingInitDialog.class.getDeclaredMethod(step);
            method.setAccessible(true);
            method.invoke(dialog);
        }
        Method send = FittingInitDialog.class.getDeclaredMethod("sendCharacterInfo", Context.class);
        send.setAccessible(true);
        send.invoke(dialog, activity);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        StandIn.initAppUtils();
        // Registers enough free blocks on the root path for the download's space check to pass;
        // noSpaceReportsBytesShort replaces this registration.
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
        // get blocks until the thread finishes, then returns the result or rethrows a thrown
        // exception wrapped in ExecutionException.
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
        // The downloaded archive is removed once it is unzipped, while its entries remain.
        assertFalse(new File(dataDir, "DATA_BASE.zip").exists());
        assertTrue(new File(dataDir, "vDATA.fx").isFile());
        // default real videos by body size (woman, man; girl, boy): a record for each, each downloaded
        assertEquals(4, AvatarManager.getInstance(context).getDataItems().size());
        String[] sizes = {"130", "44", "160", "105"};
        for (int i = 0; i < 4; i++) {
            // i / 2 and i % 2 walk the four pairs in order: i=0 gives (1,1), i=1 gives (1,2), i=2
            // gives (2,1) and i=3 gives (2,2), matching sizes 130, 44, 160 and 105.
            File dir = AppUtils.getCharacterDir(context, 1 + i / 2, 1 + i % 2);
            assertTrue(sizes[i], new File(dir, "Video_" + sizes[i] + ".mp4").length() > 0);
            assertTrue(sizes[i], new File(dir, "Animation_" + sizes[i] + ".bin").length() > 0);
            AvatarManager.DataItem video = AvatarManager.getInstance(context).getDataItems(1 + i / 2, 1 + i % 2).get(0);
            assertEquals(sizes[i], video.bodySize);
            assertEquals(1, video.downloadState);
        }
        assertEquals(3, AppUtils.getLocalBlendVersion(context));
        // Still false here because the dialog steps below have not run yet.
        assertFalse(AppUtils.isInitialized(context));

        // then FittingInitDialog's steps after a finished download seed the avatar and video stores
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        runInitDialogSteps(activity);

        AvatarManager manager = AvatarManager.getInstance(context);
        assertEquals(4, manager.getAvatarItems().size());
        assertEquals(manager.getDataItems(1, 1).get(0).id, MirrorVideoDb.getInstance(activity).findSelectedVideoId(1, 1));
        assertEquals(manager.getDataItems(1, 2).get(0).id, MirrorVideoDb.getInstance(activity).findSelectedVideoId(1, 2));
        assertEquals(manager.getAvatars(2, 1).get(0).id, AvatarDataManager.getInstance(activity).findAvatarId(2, 1));
        // the content is whole (the fitting room may be entered offline), and the next update adds no record
        assertTrue(FittingManager.isDataValid(context));
        // A second download into the same data directory returns -1 again and leaves the record
        // count at four.
        assertEquals(-1, (int) inBackground(new FittingManager.DownloadTask(context, null)::downloadContents));
        assertEquals(4, manager.getDataItems().size());
        assertTrue(FittingManager.isDataValid(context));
    }

    @Test
    public void packageCheckIsRefused() throws Exception {
        String message = inBackground(() -> {
            try {
                FitnApi.checkAllowedPackage(context);
                return null;
            } catch (RuntimeException e) {
                // The message is handed back from the background thread so that the assertion runs
                // on the test thread.
                return e.getMessage();
            }
        });
        assertTrue(message, message.startsWith("Not Allowed Package Name!"));
    }

    @Test
    public void serverErrorWithoutBodyIsReported() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 sends the 500 status with no response body.
        http.createContext("/", exchange -> exchange.sendResponseHeaders(500, -1));
        http.start();
        try {
            // Points AppUtils at this local server's base URL, against which fetchDefaultVideos is
            // expected to report code 11.
            AppUtils.init("http://127.0.0.1:" + http.getAddress().getPort(), null, "device-1", null, null, null, null);
            assertEquals(11, inBackground(() -> FitnApi.VideoTask.fetchDefaultVideos("all", "all")).resultCode);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void noSpaceReportsBytesShort() throws Exception {
        ShadowStatFs.reset();
        // The setUp registration is reset first; zero free and available blocks leave no room, and
        // the download is expected to return 4.
        ShadowStatFs.registerStats("/", 1000, 0, 0);
        final FittingManager.DownloadTask task = new FittingManager.DownloadTask(context, null);
        assertEquals(4, (int) inBackground(task::downloadContents));
    }
}
