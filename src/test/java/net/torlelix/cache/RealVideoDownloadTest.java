/*
 * Calls DownloadTask and DownloadTask2 doInBackground directly on a background thread, against one
 * ShopServer kept running for the whole class. AppUtils is pointed at the server before each test,
 * and the AvatarManager singleton is released afterwards. Records come from addDownloadItem for
 * gender 2 and age 2. Outcomes are judged by the bytes in that character directory, by the
 * record's downloadState and by result codes: -1 for done, -2 for nothing to do or cancelled, 12
 * for a deleted video, 14 for a missing file. DownloadTask2's onPostExecute is called by hand, so
 * its listener gets the result without an AsyncTask executor.
 */
package net.torlelix.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import net.torlelix.AppUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import net.torlelix.StandIn;

import stubs.ShopServer;

/** Real-video downloads (list re-download with resume, QR serial) against the shop servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RealVideoDownloadTest {
    /**
     * The trailing slash lets relative paths be appended directly, as addRecord does.
     */
    private static final String FILES = "http://file.partnermall.example:9999/";
    private static ShopServer server;
    private Context context;
    private AvatarManager store;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class; starting it per test would mean rebinding the
        // same ports each time.
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppUtils.init("http://api.partnermall.example:4080", FILES, "device-1", null,
                "http://api.renderhub.example", FILES, FILES);
        // Free space is registered before the store is created, so downloads pass their space
        // checks.
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
        store = AvatarManager.getInstance(context);
    }

    @After
    public void tearDown() {
        AvatarManager.release();
        ShadowStatFs.reset();
    }

    /**
     * Blocks until the call finishes on a new thread and returns its value; its exceptions come
     * back wrapped in ExecutionException.
     */
    static <T> T inBackground(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    /**
     * The record name is the last path segment, so "video/man/105" gives "105", which is why the
     * tests expect files such as Video_105.mp4 and Animation_105.bin. The return value is the new
     * record's id.
     */
    private int addRecord(String path) {
        return store.addDownloadItem(2, 2, "0", path.substring(path.lastIndexOf('/') + 1), FILES + path + "/Animation.bin", FILES + path + "/Video.mp4",
                FILES + path + "/Capture.png", "null", 2);
    }

    @Test
    public void resumesAPartlyDownloadedVideo() throws Exception {
        int id = addRecord("video/man/105");
        byte[] video = Files.readAllBytes(Paths.get("stubs/files/video/man/105/Video.mp4"));
        File dir = AppUtils.getCharacterDir(context, 2, 2);
        // Only the first half of the video is written, so a finished download must have resumed
        // from that length to match the server file byte for byte.
        Files.write(new File(dir, "Video_105.mp4").toPath(), Arrays.copyOf(video, video.length / 2));

        final DownloadTask task = new DownloadTask(context, id, null);
        assertEquals(-1, (int) inBackground(() -> task.doInBackground()));

        assertArrayEquals(video, Files.readAllBytes(new File(dir, "Video_105.mp4").toPath()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/video/man/105/Animation.bin")),
                Files.readAllBytes(new File(dir, "Animation_105.bin").toPath()));
        // State 1 marks the record as fully downloaded.
        assertEquals(1, store.getDownloadItem(id).downloadState);
        // both files there now: nothing to do, reported as -2 (no error dialog)
        assertEquals(-2, (int) inBackground(() -> new DownloadTask(context, id, null).doInBackground()));
    }

    /** A QR (serial) download as DownloadTask2 runs it; the result as its listener gets it. */
    private DownloadTask2.TaskResult downloadSerial(String serial) throws Exception {
        // A one-element array lets the anonymous listener hand its result back to this method.
        final DownloadTask2.TaskResult[] done = new DownloadTask2.TaskResult[1];
        final DownloadTask2 task = new DownloadTask2(context, serial, new DownloadTask2.DownloadListener() {
            public void onStart(String key) { }
            public void onProgress(String key, int max, int progress) { }
            public void onComplete(DownloadTask2.TaskResult result) { done[0] = result; }
        });
        inBackground(() -> task.doInBackground());
        // The listener's onComplete is expected to fire from onPostExecute, so done[0] stays null
        // unless this call is made.
        task.onPostExecute(null);
        return done[0];
    }

    @Test
    public void qrSerialDownloadRegistersTheVideo() throws Exception {
        DownloadTask2.TaskResult result = downloadSerial("M180C3F7B2D9E41A");
        assertEquals(-1, result.resultCode);

        // The downloaded video is the first data item for gender 2 and age 2, and its id is the
        // one the result reports.
        AvatarManager.DataItem item = store.getDataItems(2, 2).get(0);
        assertEquals(item.id, result.data.videoId);
        assertEquals("FREE", item.bodySize);
        AvatarManager.DownloadItem record = store.getDownloadItem(item.id);
        File dir = AppUtils.getCharacterDir(context, 2, 2);
        assertTrue(new File(dir, record.mainFileName).length() > 0);
        assertTrue(new File(dir, record.resourceFileName).length() > 0);
        // The files are stored under the record's own names, not under the server's Video.mp4.
        assertFalse(new File(dir, "Video.mp4").exists());
    }

    @Test
    public void errorsAreReportedAndPartsRemoved() throws Exception {
        // a deleted video on the server: ER_DELETED_DATA
        assertEquals(12, downloadSerial("W160D0E1E2T3E4D5").resultCode);
        // A deleted video leaves no data item behind.
        assertTrue(store.getDataItems().isEmpty());

        // a file the server does not have: the download fails with 14, nothing is left
        int id = addRecord("video/man/999");
        assertEquals(14, (int) inBackground(() -> new DownloadTask(context, id, null).doInBackground()));
        // A failed download removes its partial video.
        assertFalse(new File(AppUtils.getCharacterDir(context, 2, 2), "Video_999.mp4").exists());

        // a cancelled (interrupted) download ends with -2
        int id2 = addRecord("video/man/105");
        assertEquals(-2, (int) inBackground(() -> {
            // The interrupt flag is set before doInBackground runs, so the task sees itself as
            // cancelled from the start.
            Thread.currentThread().interrupt();
            return new DownloadTask(context, id2, null).doInBackground();
        }));
        // A cancelled download leaves the record at state 0, not downloaded.
        assertEquals(0, store.getDownloadItem(id2).downloadState);
    }
}
