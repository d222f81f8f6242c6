/*
 * Drives barcode scanning and still capture on the older Camera API through CameraManager2, and
 * reports results to a MirrorCameraListener. One Handler carries every step. startDecoding asks
 * for a single preview frame, which arrives as MSG_DECODE_FRAME. decodeFrame rotates it and runs
 * the ZXing reader, then either posts MSG_DECODE_SUCCEEDED or posts MSG_REQUEST_PREVIEW to fetch
 * the next frame, so scanning repeats until a code is found. setCameraSurfaceView must come before
 * any start call. The reader is set up once and shared with decodeQRCodeFromFile.
 */
package net.torlelix.fitnshop.camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class LegacyCameraUtil implements View.OnKeyListener {

    private final String TAG = LegacyCameraUtil.class.getSimpleName();

    private Context context;
    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;
    private CameraManager2 cameraManager = null;
    private CameraUtil.MirrorCameraListener callback = null;

    /**
     * Set when a capture is requested and cleared when its MSG_PICTURE_TAKEN arrives or stopCamera
     * runs, so overlapping takePicture calls are ignored.
     */
    private boolean takingPicture = false;

    /**
     * Distinct what codes for the single handler below; CameraManager2 echoes MSG_DECODE_FRAME and
     * MSG_PICTURE_TAKEN back in the messages it sends.
     */
    private final int MSG_DECODE_FRAME = 0x15;
    private final int MSG_REQUEST_PREVIEW = 0x16;
    private final int MSG_DECODE_SUCCEEDED = 0x17;
    private final int MSG_PICTURE_TAKEN = 0x18;
    /**
     * Created during construction, so it runs on the Looper of the thread that builds this object,
     * and decodeFrame runs on that thread too.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    // CameraManager2 puts the frame bytes in obj and the preview width and height
                    // in arg1 and arg2.
                    case MSG_DECODE_FRAME:
                        decodeFrame((byte[])msg.obj, msg.arg1, msg.arg2);
                        break;
                    // The last frame held no readable code, so this asks for one more frame, which
                    // loops back to MSG_DECODE_FRAME while the preview runs.
                    case MSG_REQUEST_PREVIEW:
                        if (cameraManager != null)
                            cameraManager.requestPreviewFrame(this, MSG_DECODE_FRAME);
                        break;
                    case MSG_DECODE_SUCCEEDED:
                        Log.d(TAG, "Got decode succeeded message");
                        Result result = (Result) msg.obj;
                        Log.e(TAG, "result : " + result);

                        // Result code 1 marks success. No further frame is requested after this,
                        // so scanning stops until startDecoding is called again.
                        if (callback != null)
                            callback.onDecodeResult(1, result == null ? null : result.toString()); // 1 : true

                        break;

                    // CameraManager2 sets arg1 to 0 when its camera id is 1 and to 1 otherwise;
                    // the value is passed on as the degree argument.
                    case MSG_PICTURE_TAKEN:
                        Log.d(TAG, "take a picture");

                        if (callback != null)
                            callback.onPictureCaptured((byte[]) msg.obj, msg.arg1);

                        takingPicture = false;

                        break;
                }
            }
        }
    };

    /**
     * Constructor
     *
     * @param context  Activity
     * @param callback  Listener
     */
    public LegacyCameraUtil(Context context, CameraUtil.MirrorCameraListener callback) {
        Log.i(TAG, "FXCameraUtilwithCamera()+");

        this.context = context;
        this.callback = callback;

        // Reads CameraUtil's static format flags now; changing them later does not affect this
        // instance.
        initMultiFormatReader();
    }

    /**
     * Set surface view that is used for camera preview
     *
     * @param cameraSurfaceView  Surface view
     */
    public void setCameraSurfaceView(SurfaceView cameraSurfaceView) {
        Log.d(TAG, "SetCameraSurfaceView()+");

        surfaceView = cameraSurfaceView;

        // Only the holder and the view's size are used later, by openDriver.
        surfaceHolder = surfaceView.getHolder();

    }

    /**
     * Start front or rear camera for decoding two-dimensional sign (QR Code, DataMatrix etc)
     *
     * @param directionOfCamera  It designates front or rear camera
     */
    public void startDecoding(int directionOfCamera) throws IOException {
        Log.d(TAG, "StartCameraForDecodingQRCode()+");

        // Created on first use and kept across stop and start calls, so the same manager serves
        // every later camera.
        if (cameraManager == null)
            cameraManager = new CameraManager2(this.context);

        // setCameraSurfaceView must have been called first, since surfaceView is dereferenced
        // here. The view's current size steers the preview size choice, and directionOfCamera
        // takes effect only when no camera is open.
        cameraManager.openDriver(directionOfCamera, surfaceHolder, surfaceView.getWidth(), surfaceView.getHeight());
        cameraManager.startPreview();
        // This first frame request starts the decode loop described on the handler.
        cameraManager.requestPreviewFrame(handler, MSG_DECODE_FRAME);
    }

    /**
     * Start camera
     *
     * @param directionOfCamera  It designates front or rear camera
     */
    public void startCamera(int directionOfCamera) throws IOException {
        Log.d(TAG, "StartCamera()+");

        if (cameraManager == null)
            cameraManager = new CameraManager2(this.context);

        // Same setup as startDecoding but without the frame request, so no decoding happens.
        cameraManager.openDriver(directionOfCamera, surfaceHolder, surfaceView.getWidth(), surfaceView.getHeight());
        cameraManager.startPreview();
    }

    /**
     * Stop camera
     */
    public void stopCamera() {
        Log.d(TAG, "StopCamera()+");

        // Drops queued decode and re-request messages so the loop cannot ask the closed camera for
        // another frame.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (cameraManager != null) {
            cameraManager.stopPreview();
            // stopPreview must come before closeDriver so the previewing flag is reset for the
            // next camera.
            cameraManager.closeDriver();
        }

        takingPicture = false;
    }

    private MultiFormatReader mQRReader = null;

    /**
     * Initialize MultiFormatReader (one-dimensional or two-dimensional)
     */
    @SuppressWarnings("unchecked")
    private void initMultiFormatReader() {
        Log.d(TAG, "InitMultiFormatReader()+");

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // An EnumSet filled from the enabled groups; duplicates collapse, and with every flag off
        // the set stays empty.
        Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);

        // set barcode types (one-dimensional or two-dimensional)
        if (CameraUtil.useOneDFormats) {
            decodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
        }
        if (CameraUtil.useQrFormats) {
            decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
        }
        if (CameraUtil.useDataMatrixFormats) {
            decodeFormats.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);
        }

        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        mQRReader = new MultiFormatReader();
        mQRReader.setHints(hints);
    }

    private void decodeFrame(byte[] data, int width, int height) {

        try {

            long timestart = System.currentTimeMillis();

            // Rotates the luminance plane a quarter turn clockwise: pixel (x, y) moves to row x,
            // column height-1-y. For width 4 and height 2, pixel (0,0) lands at index 1 and pixel
            // (3,1) at index 6. Only the first width*height bytes are read and written; the rest
            // of the buffer stays zero.
            byte[] rotatedData = new byte[data.length];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++)
                    rotatedData[x * height + height - y - 1] = data[x + y * width];
            }

            // The rotated image is height pixels wide and width pixels tall, so the sizes are
            // swapped before the source is built.
            int tmp = width; // Here we are swapping width and height
            width = height;
            height = tmp;
            data = rotatedData;

            Result rawResult = null;
            // -3 is used for NotFoundException and -4 for any other failure. The code
            // rides along as obj of MSG_REQUEST_PREVIEW, where the handler does not read it.
            int resultError = -4; // default value : -4

            LuminanceSource source = null;

            // Without a camera manager no decode runs, and the handler skips the re-request that
            // follows.
            if (cameraManager != null) {

                source = new FrameLuminanceSource(data, width, height);

            }

            if (source != null) {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

                if (mQRReader != null) {
                    try {

                        // Uses the hints set in initMultiFormatReader; the reset in finally clears
                        // reader state before the next frame or file.
                        rawResult = mQRReader.decodeWithState(bitmap);
                    }catch (NotFoundException notFoundException) {

                        notFoundException.printStackTrace();
                        resultError = -3;
                    }catch(Exception ex) {
                        ex.printStackTrace();
                        rawResult = null;
                        resultError = -4;

                    } finally {
                        mQRReader.reset();
                    }
                }
            }

            // A found code goes out as MSG_DECODE_SUCCEEDED with the Result as obj; otherwise
            // MSG_REQUEST_PREVIEW keeps the loop going.
            if (rawResult != null) {
                long endTime = System.currentTimeMillis();
                if (handler != null) {
                    Message message = Message.obtain(handler, MSG_DECODE_SUCCEEDED, rawResult);
                    message.sendToTarget();
                }
            } else {

                if (handler != null) {
                    Message message = Message.obtain(handler, MSG_REQUEST_PREVIEW, resultError);
                    message.sendToTarget();
                }
            }
        } catch(Exception ex){
           ex.printStackTrace();
        }
    }

    /**
     * Decodes a barcode from an image file on the caller's thread, using the same reader as the
     * preview loop. It returns a Message whose what is -1 when the file cannot be turned into a
     * bitmap, 1 with the text in obj on success, and 0 when no code is found.
     */
    public Message decodeQRCodeFromFile(String filePath) {
        Log.e(TAG, "DecodeQRCodeFromFile()+, filePath: " + filePath);

        Message message = new Message();
        Result rawResult = null;
        long timestart = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            Log.e(TAG, "DecodeQRCodeFromFile(), bitmap is null");
            message.what = -1;
            return message;
        }
        else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Log.d(TAG, "bitmap width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The pixels are already copied into the array, so the bitmap's memory can be freed
            // before decoding.
            bitmap.recycle();

            LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap bitmap1 = null;
            if (source != null) {
                bitmap1 = new BinaryBitmap(new HybridBinarizer(source));

                if (mQRReader != null) {

                    try {
                        rawResult = mQRReader.decodeWithState(bitmap1);
                    } catch (NotFoundException notFoundException) {
                        Log.e(TAG, "DecodeQRCodeFromFile(), NotFoundException()");
                        notFoundException.printStackTrace();
                    } catch (Exception exception) {
                        Log.e(TAG, "DecodeQRCodeFromFile(), Exception()");
                        exception.printStackTrace();
                    } finally {

                        mQRReader.reset();
                    }

                } else {
                    Log.e(TAG, "DecodeQRCodeFromFile(), mQRReader is null");
                }



                if (rawResult != null) {
                    long endTime = System.currentTimeMillis();
                    Log.d(TAG, "Found barcode in " + (endTime - timestart) + " ms");
                    message.what = 1;
                    message.obj = rawResult.toString();
                    return message;
                } else {
                    Log.e(TAG, "DecodeQRCodeFromFile(), rawResult is null");

                }

            }
        }

        message.what = 0;
        return message;
    }

    /**
     * Take picture
     */
    public void takePicture() {

        // Ignores a request while an earlier capture is still waiting for MSG_PICTURE_TAKEN.
        if(takingPicture) {
            Log.e(TAG, "It is taking picture");
            return;
        }

        takingPicture  = true;

        if (cameraManager != null) {
            // CameraManager2 takes the picture only while the preview is running.
            cameraManager.requestPictureCapture(handler, MSG_PICTURE_TAKEN);
        }
    }

    public void release() {
        Log.d(TAG, "Finalize()+");

        // Drops references without stopping the camera; stopCamera is what closes the hardware.
        // With callback null, later results reach no listener.
        surfaceHolder = null;
        surfaceView = null;
        context = null;
        callback = null;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true for the focus and camera keys consumes them; other keys pass through.
        return ((keyCode == KeyEvent.KEYCODE_FOCUS) || (keyCode == KeyEvent.KEYCODE_CAMERA));
    }
}
