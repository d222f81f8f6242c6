/*
 * Drives AvatarFaceCameraActivity through three of its exits and reads each outcome from the
 * activity's shadow: a gallery pick that returns a file path, the close button on the camera
 * screen, and a captured picture that finds no free storage. Each test launches the activity
 * through start(), whose boolean becomes the face_picture_from_gallery extra. The camera tests
 * first store a preference so the activity opens on the capture screen.
 */
package net.torlelix.fitnshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.fitnshop.fixou.R;

import net.torlelix.fitnshop.camera.CameraUtil;
import net.torlelix.fitnshop.home.FaceCaptureFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import stubs.GalleryProvider;

@RunWith(RobolectricTestRunner.class)
public class AvatarFaceCameraActivityTest {

    /**
     * Runs the activity through create, start and resume with the gallery flag as an extra. With
     * true, the gallery test sees an ACTION_PICK as the first activity started for a result.
     */
    private AvatarFaceCameraActivity start(boolean fromGallery) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvatarFaceCameraActivity.class)
                .putExtra("face_picture_from_gallery", fromGallery);
        return Robolectric.buildActivity(AvatarFaceCameraActivity.class, intent).setup().get();
    }

    @Test
    public void returnsThePathOfAGalleryImage() throws Exception {
        // A temp file with known bytes lets the test check the returned path by its contents,
        // whatever name the activity reports.
        File picked = File.createTempFile("picked", ".jpg");
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        Files.write(picked.toPath(), image);

        // The provider is registered under the media authority and given this file's path, so
        // resolving GalleryProvider.IMAGE leads back to the temp file.
        GalleryProvider gallery = Robolectric.setupContentProvider(GalleryProvider.class, "media");
        gallery.path = picked.getPath();

        AvatarFaceCameraActivity activity = start(true);
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery answers with its content:// Uri; no crop activity answers here, so the
        // picked image comes back uncropped.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(GalleryProvider.IMAGE));

        // The flag comes back true in the result, and the path it reports reads back as the same
        // five bytes written above.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertTrue(result.getBooleanExtra("face_picture_from_gallery", false));
        assertArrayEquals(image, Files.readAllBytes(Paths.get(result.getStringExtra("face_image_file_path"))));
    }

    /**
     * Committing the never-show-again flag for the face guide before launch lets the tests find
     * the close button and camera listener of the capture screen at once.
     */
    private AvatarFaceCameraActivity startOnCameraScreen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Avatar_Face_Preference", Context.MODE_PRIVATE)
                .edit().putBoolean("BOOL_Never_Show_Changing_Face_Guide_Again", true).commit();
        return start(false);
    }

    @Test
    public void closeOnTheCameraScreenCancels() {
        AvatarFaceCameraActivity activity = startOnCameraScreen();
        activity.findViewById(R.id.face_capture_close_btn).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void pictureWithoutSpaceReportsTheBytesMissing() throws Exception {
        // External storage is reported with 100 blocks in all and none free or available, so any
        // picture is too large for it.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        AvatarFaceCameraActivity activity = startOnCameraScreen();
        // The camera device delivers a picture to the capture screen's camera listener.
        Field callback = FaceCaptureFragment.class.getDeclaredField("cameraCallback");
        callback.setAccessible(true);
        ((CameraUtil.MirrorCameraListener) callback.get(activity.getFragmentManager()
                .findFragmentById(R.id.layout_fragment_container))).onPictureCaptured(new byte[1000], 1);

        // The activity ends with result code 4, and the required-space extra equals the full 1000
        // bytes of the picture.
        assertEquals(4, shadowOf(activity).getResultCode());
        assertEquals(1000L, shadowOf(activity).getResultIntent().getLongExtra("detecting_face_need_space_size", 0));
    }
}
