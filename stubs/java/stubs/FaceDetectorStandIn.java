package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import net.torlelix.cache.NetworkUtil;

/**
 * STAND-IN for a face detector (the project has none, and none is served here). It is no face
 * detector: it reads the 24-bit BMP the face screens write (BmpWriter) and takes as "the face"
 * the box of the pixels that differ from the image's corner colour (the photo's background),
 * within the given region when there is one. The 21 points (42 ints, the layout DetectingFaceView
 * and customface read) are placed at fixed proportions of that box: four part boxes of four points
 * each (left, right, top, bottom: left eye, right eye, nose, mouth), then nose, right mouth corner,
 * right eye, left mouth corner and left eye. Left is the person's left (the photo's right), as the
 * face model's camera sees it. An image without such pixels has no face (null). The start command
 * and tests set it as NetworkUtil.faceDetector.
 */
public class FaceDetectorStandIn implements NetworkUtil.FaceDetector {

    /** Pixels whose summed channel difference to the corner colour exceeds this belong to the face. */
    private static final int THRESHOLD = 60;

    @Override
    public int[] detectRegion(File image, int gender, int age) {
        return box(image, null);
    }

    @Override
    public int[] detectPoints(File image, int gender, int age, int[] region) {
        int[] box = box(image, region);
        if (box == null) {
            return null;
        }
        float l = box[0], t = box[1], w = box[2] - box[0], h = box[3] - box[1];
        float[][] parts = {
            {0.58f, 0.30f, 0.80f, 0.42f}, // left eye
            {0.20f, 0.30f, 0.42f, 0.42f}, // right eye
            {0.40f, 0.36f, 0.60f, 0.62f}, // nose
            {0.30f, 0.68f, 0.70f, 0.80f}, // mouth
        };
        int[] points = new int[42];
        for (int i = 0; i < parts.length; i++) {
            float pl = l + w * parts[i][0], pt = t + h * parts[i][1], pr = l + w * parts[i][2], pb = t + h * parts[i][3];
            float cx = (pl + pr) / 2, cy = (pt + pb) / 2;
            float[] xy = {pl, cy, pr, cy, cx, pt, cx, pb};
            for (int k = 0; k < 8; k++) {
                points[i * 8 + k] = Math.round(xy[k]);
            }
        }
        // nose, right mouth corner, right eye, left mouth corner, left eye
        float[] landmarks = {0.50f, 0.58f, 0.32f, 0.74f, 0.31f, 0.36f, 0.68f, 0.74f, 0.69f, 0.36f};
        for (int k = 0; k < landmarks.length; k += 2) {
            points[32 + k] = Math.round(l + w * landmarks[k]);
            points[32 + k + 1] = Math.round(t + h * landmarks[k + 1]);
        }
        return points;
    }

    /** {left, top, right, bottom} of the pixels unlike the corner, within region; null when none. */
    private static int[] box(File image, int[] region) {
        ByteBuffer bmp;
        try {
            bmp = ByteBuffer.wrap(Files.readAllBytes(image.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            return null;
        }
        if (bmp.limit() < 54 || bmp.get(0) != 'B' || bmp.get(1) != 'M' || bmp.getShort(28) != 24) {
            return null;
        }
        int offset = bmp.getInt(10), width = bmp.getInt(18), height = Math.abs(bmp.getInt(22));
        boolean bottomUp = bmp.getInt(22) > 0;
        int stride = (width * 3 + 3) & ~3;
        if (offset + (long) stride * height > bmp.limit()) {
            return null;
        }
        int x0 = 0, y0 = 0, x1 = width, y1 = height;
        if (region != null && region.length >= 4) {
            x0 = Math.max(0, region[0]); y0 = Math.max(0, region[1]);
            x1 = Math.min(width, region[2]); y1 = Math.min(height, region[3]);
        }
        int background = pixel(bmp, offset, stride, height, bottomUp, 0, 0);
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (difference(pixel(bmp, offset, stride, height, bottomUp, x, y), background) > THRESHOLD) {
                    left = Math.min(left, x); right = Math.max(right, x);
                    top = Math.min(top, y); bottom = Math.max(bottom, y);
                }
            }
        }
        return right < 0 ? null : new int[] {left, top, right + 1, bottom + 1};
    }

    private static int pixel(ByteBuffer bmp, int offset, int stride, int height, boolean bottomUp, int x, int y) {
        int at = offset + (bottomUp ? height - 1 - y : y) * stride + x * 3;
        return (bmp.get(at) & 0xff) | (bmp.get(at + 1) & 0xff) << 8 | (bmp.get(at + 2) & 0xff) << 16;
    }

    private static int difference(int a, int b) {
        return Math.abs((a & 0xff) - (b & 0xff)) + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff)) + Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff));
    }
}
