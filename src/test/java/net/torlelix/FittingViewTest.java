package net.torlelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
 * (the stand-in's placeholder avatar: skeleton, animation, body, head and hair), clothes put on
 * and replaced,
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

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            for (File f : from.listFiles()) copy(f, new File(to, f.getName()));
        } else {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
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
        // the avatar content the stand-in serves, where the data update unzips it
        for (String zip : new String[] {"DATA_BASE", "DATA_HEAD", "DATA_HAIR"}) {
            copy(new File("stubs/files/" + zip + "/Woman"), new File(AppUtils.getDataDir(activity), "Woman"));
        }
        // an inner whose vertices follow the right knee, named first in its own bone list; a dress the stand-in serves
        ByteBuffer inner = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).putInt(0x2E).putInt(3);
        for (float v : new float[] {0, 150, 0, 1, 150, 0, 0, 151, 0, 0, 0, 1, 0, 0, 1}) inner.putFloat(v);
        inner.putInt(3).putInt(0).putInt(1).putInt(2).putInt(1).putInt(0).putInt(12).put("KNEE_RIGHT_J".getBytes()).putInt(3);
        for (int v = 0; v < 3; v++) inner.putInt(0).putInt(0).putInt(0).putInt(0).putFloat(1).putFloat(0).putFloat(0).putFloat(0);
        AppUtils.getClothesDir(activity, 1, 2, 5).mkdirs();
        Files.write(new File(AppUtils.getClothesDir(activity, 1, 2, 5), "INNER.bin").toPath(), Arrays.copyOf(inner.array(), inner.position()));
        copy(new File("stubs/files/C0102/C0102"), AppUtils.getClothesDir(activity, 1, 2, 6));

        Events events = new Events();
        FittingView view = new FittingView(activity, events);
        assertTrue(view.initAvatar(1, 1, 2, 170, 60, 0, 1, false, new int[] {5}, new BodySizeData(), 0.5f, -1, events, null));
        assertFalse(view.setClothId(1, 6, events, null));   // busy
        await(events, 1);
        assertArrayEquals(new int[] {5, -1, -1, -1, -1}, events.worn);
        // its bone is the body skeleton's right knee
        java.lang.reflect.Field resources = FittingView.class.getDeclaredField("resources"), bones = net.torlelix.loader.Mesh.class.getDeclaredField("boneIndices");
        resources.setAccessible(true);
        bones.setAccessible(true);
        net.torlelix.loader.Mesh worn = ((net.torlelix.loader.ResourceManager) resources.get(view)).findMesh("cloth_5_INNER_v0");
        assertEquals(net.torlelix.loader.NativeImporter.boneNameToId("KNEE_RIGHT_J"), ((float[]) bones.get(worn))[0], 0f);

        // a one-piece takes the place of the inner
        assertTrue(view.setClothId(1, 6, events, null));
        await(events, 2);
        assertTrue(view.setHeadType(0, false, events, null));   // the first head of the catalogue
        await(events, 3);
        assertArrayEquals(new int[] {-1, 6, -1, -1, -1}, events.worn);

        // the renderer draws and captures without a surface
        view.getRenderer().onSurfaceCreated(null, null);
        view.getRenderer().onSurfaceChanged(null, 100, 200);
        view.getRenderer().onDrawFrame(null);
        assertTrue(view.getScreenShot(535, 951, true, events, null));
        await(events, 4);
        assertEquals(535, view.captureBitmap().getWidth());

        // a cloth with no part to wear, and a character without content
        assertTrue(view.setClothId(1, 99, events, null));
        await(events, 5);
        assertTrue(view.setCharacter(2, 2, 180, 70, 1, -1, false, null, null, 0.5f, -1, events, null));
        await(events, 6);
        // a custom face needs a readable photo
        assertTrue(view.createCustomFace(new File(AppUtils.getDataDir(activity), "none.jpg"), new int[42], events, null));
        await(events, 7);
        // its result comes once the change has ended, as the activity's answer starts the next change
        for (int i = 0; i < 500 && events.log.size() < 11; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("start", "start", "start", "start", "start", "error " + FittingView.ERROR_UNKNOWN_PART, "start", "error " + FittingView.ERROR_CONTENT,
                "start", "error " + FittingView.ERROR_CUSTOM_FACE, "face " + FittingView.ERROR_CUSTOM_FACE), events.log);
    }
}
