package net.torlelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import net.torlelix.fitting.callback.FittingCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The fitting view as the fitting room drives it: an avatar loaded from content files on disk
 * (a three-joint skeleton, its animation and a one-triangle body), clothes put on and replaced,
 * an unknown cloth, missing content and a custom face without a photo refused. The GL side is driven directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FittingViewTest {

    static class Events implements FittingCallback {
        final ArrayList<String> log = new ArrayList<String>();
        int[] worn;
        int finished;
        public void OnStartAsyncWork() { log.add("start"); }
        public void OnFinishAsyncWork(Runnable onAfterGL) { finished++; if (onAfterGL != null) onAfterGL.run(); }
        public void OnResultCustomFace(AppUtils.TaskResult r) { log.add("face " + r.resultCode); }
        public void OnOneClick() { }
        public void OnDoubleClick() { }
        public void OnClothChange(int[] items) { worn = items; }
        public void OnOccurError(AppUtils.TaskResult r) { log.add("error " + r.resultCode); }
    }

    static void write(File f, ByteBuffer b) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b.array(), 0, b.position()); }
    }

    static ByteBuffer buffer() {
        return ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
    }

    static void names(ByteBuffer b, String... names) {
        for (String n : names) { b.putInt(n.length()); b.put(n.getBytes()); }
    }

    static void floats(ByteBuffer b, float... v) {
        for (float f : v) b.putFloat(f);
    }

    static void mesh(File f) throws IOException {
        ByteBuffer b = buffer().putInt(0x0E).putInt(3);
        floats(b, 0, 150, 0, 1, 150, 0, 0, 151, 0, 0, 0, 1, 0, 0, 1);
        write(f, b.putInt(3).putInt(0).putInt(1).putInt(2));
    }

    static void await(Events events, int finished) throws InterruptedException {
        for (int i = 0; i < 500 && events.finished < finished; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(finished, events.finished);
    }

    @Test
    public void avatarIsDressedAndChangesAreReported() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File body = new File(AppUtils.getDataDir(activity), "Woman/Body");
        ByteBuffer bones = buffer().putInt(3);
        names(bones, "HIP", "SPINE", "HEAD");
        names(bones, "", "HIP", "SPINE");
        floats(bones, new float[9]);
        floats(bones, 0, 100, 0, 0, 20, 0, 0, 30, 0, 0, 100, 0, 0, 20, 0, 0, 30, 0);
        floats(bones, new float[9]);
        write(new File(body, "Bone.bin"), bones);
        ByteBuffer animation = buffer().putInt(3).putInt(2);
        floats(animation, 0, 1);
        floats(animation, new float[18]);
        floats(animation, 0, 100, 0, 0, 20, 0, 0, 30, 0, 10, 100, 0, 0, 20, 0, 0, 30, 0);
        floats(animation, new float[18]);
        write(new File(body, "Animation.bin"), animation);
        mesh(new File(body, "Body.bin"));
        mesh(new File(AppUtils.getClothesDir(activity, 1, 2, 5), "INNER.bin"));
        mesh(new File(AppUtils.getClothesDir(activity, 1, 2, 6), "ONEPIECE.bin"));

        Events events = new Events();
        FittingView view = new FittingView(activity, events);
        assertTrue(view.initAvatar(1, 1, 2, 170, 60, 0, -1, false, new int[] {5}, new BodySizeData(), 0.5f, -1, events, null));
        assertFalse(view.setClothId(6, 1, events, null));   // busy
        await(events, 1);
        assertArrayEquals(new int[] {5}, events.worn);

        // a one-piece takes the place of the inner
        assertTrue(view.setClothId(6, 1, events, null));
        await(events, 2);
        assertArrayEquals(new int[] {6}, events.worn);

        // the renderer draws and captures without a surface
        view.getRenderer().onSurfaceCreated(null, null);
        view.getRenderer().onSurfaceChanged(null, 100, 200);
        view.getRenderer().onDrawFrame(null);
        assertTrue(view.getScreenShot(535, 951, true, events, null));
        await(events, 3);
        assertEquals(535, view.captureBitmap().getWidth());

        // a cloth with no part to wear, and a character without content
        assertTrue(view.setClothId(99, 1, events, null));
        await(events, 4);
        assertTrue(view.setCharacter(2, 2, 180, 70, 1, -1, false, null, null, 0.5f, -1, events, null));
        await(events, 5);
        // a custom face needs a readable photo
        assertTrue(view.createCustomFace(new File(body, "none.jpg"), new int[42], events, null));
        await(events, 6);
        assertEquals(Arrays.asList("start", "start", "start", "start", "error " + FittingView.ERROR_UNKNOWN_PART, "start", "error " + FittingView.ERROR_CONTENT,
                "start", "face " + FittingView.ERROR_CUSTOM_FACE, "error " + FittingView.ERROR_CUSTOM_FACE), events.log);
    }
}
