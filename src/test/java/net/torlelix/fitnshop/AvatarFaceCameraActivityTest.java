package net.torlelix.fitnshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fitnshop.fixou.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AvatarFaceCameraActivityTest {

    private AvatarFaceCameraActivity start(boolean fromGallery) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvatarFaceCameraActivity.class)
                .putExtra("face_picture_from_gallery", fromGallery);
        return Robolectric.buildActivity(AvatarFaceCameraActivity.class, intent).setup().get();
    }

    @Test
    public void returnsThePathOfAGalleryImage() throws Exception {
        File picked = File.createTempFile("picked", ".jpg");
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        Files.write(picked.toPath(), image);

        AvatarFaceCameraActivity activity = start(true);
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // No crop activity answers here, so the picked image comes back uncropped.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertTrue(result.getBooleanExtra("face_picture_from_gallery", false));
        assertArrayEquals(image, Files.readAllBytes(Paths.get(result.getStringExtra("face_image_file_path"))));
    }

    @Test
    public void closeOnTheCameraScreenCancels() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Avatar_Face_Preference", Context.MODE_PRIVATE)
                .edit().putBoolean("BOOL_Never_Show_Changing_Face_Guide_Again", true).commit();
        AvatarFaceCameraActivity activity = start(false);
        activity.findViewById(R.id.face_capture_close_btn).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
