/*
 * Encodes "SERIAL-1234" into a 240 x 240 QR matrix with ZXing, writes it as a PNG and passes its
 * path to CameraUtil.DecodeQRCodeFromFile. The returned Message must carry what 1 and the text in
 * obj. An all-white matrix of the same size must give what 0.
 */
package net.torlelix.fitnshop.camera;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** QR decoding of a gallery image through CameraUtil (Camera2 helper on SDK 35). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraUtilTest {

    /**
     * Draws one pixel per module, black where the matrix bit is set and white elsewhere. The image
     * is written to a new file in the default temp directory.
     */
    public static File png(BitMatrix m) throws Exception {
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File f = File.createTempFile("qrcode", ".png");
        ImageIO.write(img, "png", f);
        return f;
    }

    @Test
    public void decodesQrFromFileAndReportsFailures() throws Exception {
        CameraUtil camera = new CameraUtil(RuntimeEnvironment.getApplication(), null);

        // The 240 x 240 size is the size of the output matrix, which png turns into a 240 x 240
        // image.
        File qr = png(new QRCodeWriter().encode("SERIAL-1234", BarcodeFormat.QR_CODE, 240, 240));
        Message ok = camera.DecodeQRCodeFromFile(qr.getPath());
        assertEquals(1, ok.what);
        assertEquals("SERIAL-1234", ok.obj);

        // A white picture holds no code.
        assertEquals(0, camera.DecodeQRCodeFromFile(png(new BitMatrix(240, 240)).getPath()).what);
    }
}
