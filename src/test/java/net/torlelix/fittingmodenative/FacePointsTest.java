package net.torlelix.fittingmodenative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import net.torlelix.cache.NetworkUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import stubs.FaceDetectorStandIn;

/**
 * The face-point screen (AvatarFaceSettingActivity, DetectingFaceView, BmpWriter) on a photo file,
 * as the fitting room opens it for a photo: the BMP it writes and the points it returns, with the
 * stand-in detector; then a photo without a face and a device without space.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacePointsTest {

    @After
    public void tearDown() {
        NetworkUtil.faceDetector = null;
        ShadowStatFs.reset();
    }

    /** A 403 x 500 photo: a light background and, if asked, a face (a skin-coloured oval with eyes). */
    public static File photo(boolean withFace) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(403, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(230, 230, 235));
        if (withFace) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(205, 150, 120));
            canvas.drawOval(120, 100, 280, 340, paint);
            paint.setColor(Color.rgb(40, 30, 30));
            canvas.drawCircle(170, 190, 8, paint);
            canvas.drawCircle(230, 190, 8, paint);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the screen as FittingActivity does for a photo, and waits for its detection. */
    static Activity open(File photo) {
        NetworkUtil.faceDetector = new FaceDetectorStandIn();
        FittingModeUtils.settings.useConfirmFlow = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvatarFaceSettingActivity.class);
        intent.putExtra("detecting_face_file_path", photo.getAbsolutePath());
        intent.putExtra("detecting_face_file_orientation", 0);
        intent.putExtra("detecting_face_gender", 1);
        intent.putExtra("detecting_face_age", 2);
        Activity activity = Robolectric.buildActivity(AvatarFaceSettingActivity.class, intent).setup().get();
        DetectingFaceView view = (DetectingFaceView) activity.findViewById(net.torlelix.res.ResourceIds.IdRes.detacting_face_view);
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && view.getFaceFilePath() == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void photoGivesItsBmpAndFacePoints() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        Activity activity = open(photo(true));

        // the BMP of the photo: 403 pixels wide (rows padded to 1212 bytes), bottom-up 24-bit
        File bmp = new File(Environment.getExternalStorageDirectory(), "FACE_TEMP/temp_bitmap.bmp");
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(bmp.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(403, header.getInt(18));
        assertEquals(500, header.getInt(22));
        assertEquals(54 + 1212 * 500, bmp.length());

        activity.findViewById(net.torlelix.res.ResourceIds.IdRes.button_positive).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(bmp.getAbsolutePath(), result.getStringExtra("detecting_face_file_path"));
        int[] points = result.getIntArrayExtra("detecting_face_points");
        assertEquals(42, points.length);
        // the points found on the BMP, back from the screen's scale in their layout; the nose in the face's middle
        int[] found = NetworkUtil.getFaceDetectPoints(activity);
        for (int i = 0; i < 42; i++) {
            assertEquals(found[i], points[i], 1);
        }
        assertEquals(200, points[32], 1);
    }

    @Test
    public void noFaceAndNoSpaceEndTheScreenWithTheirCodes() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        Activity activity = open(photo(false));
        assertEquals(4, shadowOf(activity).getResultCode());

        ShadowStatFs.reset();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
        activity = open(photo(true));
        assertEquals(5, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getLongExtra("detecting_face_need_space_size", 0) > 0);
    }
}
