/*
 * Runs a Camera2 preview whose frames are scanned for barcodes, and takes JPEG pictures, reporting
 * both to a listener on the main thread. openCamera stops any running camera, picks a device by
 * facing and chooses sizes for the preview, the decoded frames and the pictures. It then starts a
 * fresh handler thread with two ImageReaders and opens the device. stateCallback continues on that
 * thread into createSession, whose repeating request feeds the preview and frameReader. The
 * volatile flags are shared between the caller's thread and the camera thread, so callbacks
 * arriving after stopCamera can close their device and quit their own looper.
 */
package net.torlelix.fitnshop.camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Camera2 helper that CameraUtil uses from API 21 on: preview on a TextureView, QR decoding of
 * the preview frames (YUV luminance plane) and JPEG capture. directionOfCamera 0 picks the front
 * camera, any other value the back camera, as on the legacy path. Listener calls run on the main
 * thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class QrCameraUtil {

    private final String TAG = QrCameraUtil.class.getSimpleName();

    /**
     * Caps only the width of the YUV frames copied and decoded; the preview and picture sizes are
     * not capped.
     */
    private static final int MAX_FRAME_WIDTH = 1280;

    private Context context;
    private CameraUtil.MirrorCameraListener callback;
    private TextureView textureView;
    /**
     * Every listener call is posted through this handler, and stopCamera removes any posts still
     * pending.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on each open; the device callbacks, session callbacks and both image listeners run
     * on it.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;

    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader frameReader;
    private ImageReader pictureReader;
    private Size previewSize;
    private int sensorOrientation;
    private boolean frontFacing;
    private int directionOfCamera;

    /**
     * These three are written by the caller and read on the camera thread. started lasts from
     * openCamera to stopCamera, decoding gates frame decoding, and opening stays true until the
     * first device callback.
     */
    private volatile boolean started = false;
    private volatile boolean decoding = false;
    private volatile boolean opening = false;
    /**
     * Touched by takePicture, stopCamera and the posted picture runnable, all on the caller's side
     * rather than the camera thread.
     */
    private boolean takingPicture = false;

    /**
     * One reader is reused for every frame; its format hints are fixed once in the constructor.
     */
    private final MultiFormatReader qrReader = new MultiFormatReader();
    // Decoding a file does not need the camera, so the legacy helper's decode path serves both.
    private final LegacyCameraUtil fileDecoder;

    public QrCameraUtil(Context context, CameraUtil.MirrorCameraListener callback) {
        this.context = context;
        this.callback = callback;
        // The null listener suffices because this helper is only used for its file decoding.
        this.fileDecoder = new LegacyCameraUtil(context, null);

        // The three CameraUtil flags are read once here, so changing them later does not affect
        // this instance.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        Collection<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if (CameraUtil.useOneDFormats)
            formats.addAll(BarcodeFormats.ONE_D_FORMATS);
        if (CameraUtil.useQrFormats)
            formats.addAll(BarcodeFormats.QR_CODE_FORMATS);
        if (CameraUtil.useDataMatrixFormats)
            formats.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        qrReader.setHints(hints);
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    /**
     * Preview only; frames still reach frameReader but are closed undecoded until decoding is set.
     */
    public void startCamera(int directionOfCamera, int viewWidth, int viewHeight) throws CameraAccessException, IOException {
        openCamera(directionOfCamera, viewWidth, viewHeight, false);
    }

    /**
     * Same open as startCamera but with decoding on, so the first code found is reported once.
     */
    public void startCameraForDecoding(int directionOfCamera, int viewWidth, int viewHeight) throws CameraAccessException, IOException {
        openCamera(directionOfCamera, viewWidth, viewHeight, true);
    }

    /**
     * Stops the camera and starts the other one for preview, as the legacy path does.
     */
    public boolean switchCamera(int directionOfCamera, int viewWidth, int viewHeight) throws CameraAccessException, IOException {
        // Always returns true; failures surface as the thrown exceptions.
        stopCamera();
        startCamera(directionOfCamera, viewWidth, viewHeight);
        return true;
    }

    private void openCamera(int directionOfCamera, int viewWidth, int viewHeight, boolean decode) throws CameraAccessException, IOException {
        Log.d(TAG, "openCamera()+, directionOfCamera: " + directionOfCamera + ", decode: " + decode);
        // Releases the previous session, device, readers and thread before new ones are made.
        stopCamera();

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        int facing = (directionOfCamera == 0) ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        String cameraId = null;
        CameraCharacteristics characteristics = null;
        // Keeps the first listed id unless a later one matches. With id "0" facing back and "1"
        // facing front, direction 0 takes "0" first, then replaces it with "1" and breaks.
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics c = manager.getCameraCharacteristics(id);
            Integer lensFacing = c.get(CameraCharacteristics.LENS_FACING);
            boolean match = (lensFacing != null && lensFacing == facing);
            if (cameraId == null || match) {
                // The first camera stands in when none faces the asked way.
                cameraId = id;
                characteristics = c;
                if (match)
                    break;
            }
        }
        // Reached only when the camera id list is empty.
        if (cameraId == null)
            throw new IOException("no camera");

        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null)
            throw new IOException("no stream configuration for camera " + cameraId);
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = (orientation != null) ? orientation : 0;
        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        // Taken from the chosen camera, so a fallback camera facing the other way gets its own
        // rule in jpegOrientation.
        frontFacing = (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT);
        this.directionOfCamera = directionOfCamera;

        // The sensor is landscape; the view is compared in sensor orientation.
        boolean swapped = (sensorOrientation % 180) != 0;
        // With sensorOrientation 90 and a portrait 1080x1920 view, w=1920 and h=1080, which
        // matches the landscape sizes reported by the map.
        int w = swapped ? viewHeight : viewWidth;
        int h = swapped ? viewWidth : viewHeight;
        previewSize = chooseSize(map.getOutputSizes(SurfaceTexture.class), w, h, Integer.MAX_VALUE);
        Size frameSize = chooseSize(map.getOutputSizes(ImageFormat.YUV_420_888), w, h, MAX_FRAME_WIDTH);
        // A 0x0 view gives ratio 0, so the largest JPEG size is chosen.
        Size pictureSize = chooseSize(map.getOutputSizes(ImageFormat.JPEG), 0, 0, Integer.MAX_VALUE);

        cameraThread = new HandlerThread("QrCameraUtil");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());

        // Two frame buffers let acquireLatestImage drop a stale frame; pictures need only one.
        frameReader = ImageReader.newInstance(frameSize.getWidth(), frameSize.getHeight(), ImageFormat.YUV_420_888, 2);
        frameReader.setOnImageAvailableListener(frameListener, cameraHandler);
        pictureReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
        pictureReader.setOnImageAvailableListener(pictureListener, cameraHandler);

        // Set before openCamera so the device callbacks see started as true. opening is reset when
        // the call throws, so stopCamera quits the thread itself.
        decoding = decode;
        started = true;
        opening = true;
        try {
            manager.openCamera(cameraId, stateCallback, cameraHandler);
        } catch (CameraAccessException | RuntimeException e) {
            opening = false;
            throw e;
        }
        // Skipped when the view size is not known yet; the caller can call configureTransform
        // later.
        if (viewWidth > 0 && viewHeight > 0)
            configureTransform(viewWidth, viewHeight);
    }

    /**
     * The smallest size of the view's aspect ratio (within 0.1) that covers the view, else the
     * largest of that ratio, else the largest; sizes wider than maxWidth are skipped when others
     * exist.
     */
    private Size chooseSize(Size[] sizes, int viewWidth, int viewHeight, int maxWidth) throws IOException {
        // Example: sizes 1920x1080, 1280x720 and 640x480 with a 1280x720 view and no cap. Both
        // 16:9 sizes cover the view, and the smaller area, 1280x720, wins; 640x480 is off ratio.
        if (sizes == null || sizes.length == 0)
            throw new IOException("no output sizes");
        float ratio = (viewWidth > 0 && viewHeight > 0) ? (float) viewWidth / viewHeight : 0;
        Size coverSize = null, ratioSize = null, largest = null;
        for (Size s : sizes) {
            // Area is computed as a long, so the products of large widths and heights cannot
            // overflow an int.
            long area = (long) s.getWidth() * s.getHeight();
            if (s.getWidth() > maxWidth)
                continue;
            if (largest == null || area > (long) largest.getWidth() * largest.getHeight())
                largest = s;
            if (ratio > 0 && Math.abs((float) s.getWidth() / s.getHeight() - ratio) <= 0.1f) {
                if (ratioSize == null || area > (long) ratioSize.getWidth() * ratioSize.getHeight())
                    ratioSize = s;
                if (s.getWidth() >= viewWidth && s.getHeight() >= viewHeight
                        && (coverSize == null || area < (long) coverSize.getWidth() * coverSize.getHeight()))
                    coverSize = s;
            }
        }
        if (coverSize != null)
            return coverSize;
        if (ratioSize != null)
            return ratioSize;
        // sizes[0] is used only when every size is wider than maxWidth.
        return (largest != null) ? largest : sizes[0];
    }

    // True when the callback comes from an open that stopCamera has since given up.
    private boolean isStale() {
        // Read once into a local because stopCamera can null the field from the other thread. A
        // callback is stale if stopped or if it runs on a looper other than the current camera
        // thread.
        HandlerThread thread = cameraThread;
        return !started || thread == null || Looper.myLooper() != thread.getLooper();
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            Log.d(TAG, "onOpened()+");
            // stopCamera left this thread running while the open was pending, so the callback
            // closes the device and quits its own looper.
            if (isStale()) {
                camera.close();
                Looper.myLooper().quitSafely();
                return;
            }
            // Cleared only for the current open; from here stopCamera quits the thread itself.
            opening = false;
            cameraDevice = camera;
            createSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.e(TAG, "onDisconnected()");
            camera.close();
            if (isStale())
                Looper.myLooper().quitSafely();
            else
                opening = false;
            // Clears the field only when it holds this device, so a newer device opened since is
            // kept.
            if (cameraDevice == camera)
                cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "[ERROR] :: camera error " + error);
            camera.close();
            if (isStale())
                Looper.myLooper().quitSafely();
            else
                opening = false;
            if (cameraDevice == camera)
                cameraDevice = null;
        }
    };

    private void createSession() {
        try {
            // The picture surface joins the session but is not a target of this repeating request;
            // only takePicture's request targets it.
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            List<Surface> surfaces = new ArrayList<Surface>();
            // Without a SurfaceTexture yet, the session runs with frames only, so decoding still
            // works without a visible preview.
            SurfaceTexture texture = (textureView != null) ? textureView.getSurfaceTexture() : null;
            if (texture != null) {
                // The buffer gets previewSize so it matches the size configureTransform scales
                // from.
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                Surface previewSurface = new Surface(texture);
                surfaces.add(previewSurface);
                builder.addTarget(previewSurface);
            }
            surfaces.add(frameReader.getSurface());
            builder.addTarget(frameReader.getSurface());
            surfaces.add(pictureReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // A session configured after stopCamera, or after the device was lost, is
                    // closed instead of kept.
                    if (!started || cameraDevice == null) {
                        session.close();
                        return;
                    }
                    captureSession = session;
                    try {
                        session.setRepeatingRequest(builder.build(), null, cameraHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "[ERROR] :: setRepeatingRequest");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "[ERROR] :: onConfigureFailed");
                }
            }, cameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "[ERROR] :: createSession");
            e.printStackTrace();
        }
    }

    /**
     * Decodes the luminance plane of each frame until one code is found; then decoding stops, so
     * each start yields at most one result.
     */
    private final ImageReader.OnImageAvailableListener frameListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Takes the newest frame and discards older queued ones.
            Image image = reader.acquireLatestImage();
            if (image == null)
                return;
            // The image is closed even when not decoding so the reader's two buffers are returned.
            if (!decoding) {
                image.close();
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            // Copies the Y plane row by row to drop row padding. With width 1280 and rowStride
            // 1344, each row's first 1280 bytes land at y*1280.
            byte[] data = new byte[width * height];
            for (int y = 0; y < height; y++) {
                buffer.position(y * rowStride);
                buffer.get(data, y * width, width);
            }
            // Closed before decoding so the reader can refill the buffer while ZXing works on the
            // copy.
            image.close();

            Result result = null;
            try {
                result = qrReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new FrameLuminanceSource(data, width, height))));
            } catch (Exception e) {
                // No code in this frame.
            } finally {
                // Clears the reader's per-decode state so the next frame starts fresh.
                qrReader.reset();
            }
            // decoding is checked again because stopCamera may have cleared it during the decode.
            // Clearing it here limits each start to one result, reported with code 1.
            if (result != null && decoding) {
                decoding = false;
                final String text = result.toString();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onDecodeResult(1, text);
                    }
                });
            }
        }
    };

    private final ImageReader.OnImageAvailableListener pictureListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireLatestImage();
            if (image == null)
                return;
            // A JPEG image carries all of its bytes in plane 0.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            final byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            image.close();
            // As on the legacy path: 0 for the front camera (direction 0), 1 otherwise.
            final int arg = (directionOfCamera == 0) ? 0 : 1;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared on delivery. If stopCamera ran first, its
                    // removeCallbacksAndMessages drops this post and the flag is cleared there
                    // instead.
                    takingPicture = false;
                    if (callback != null)
                        callback.onPictureCaptured(data, arg);
                }
            });
        }
    };

    /**
     * Only one capture may be in flight; the flag is cleared when the picture arrives or by
     * stopCamera.
     */
    public void takePicture() {
        if (takingPicture) {
            Log.e(TAG, "It is taking picture");
            return;
        }
        // Returns silently before the session is configured.
        if (cameraDevice == null || captureSession == null)
            return;
        takingPicture = true;
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the picture reader is targeted, so the still does not pass through the frame
            // decoder.
            builder.addTarget(pictureReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation());
            captureSession.capture(builder.build(), null, cameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "[ERROR] :: takePicture");
            e.printStackTrace();
            takingPicture = false;
        }
    }

    private int displayRotationDegrees() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRotation gives 0 to 3, so the product is 0, 90, 180 or 270 degrees.
        return windowManager.getDefaultDisplay().getRotation() * 90;
    }

    // Same rule as the legacy path's picture rotation (CameraManager2.openDriver).
    private int jpegOrientation() {
        int degrees = displayRotationDegrees();
        // Example: a front sensor at 270 with display 90 gives (270+90)%360 = 0; a back sensor at
        // 90 with display 90 gives (90-90+360)%360 = 0.
        if (frontFacing)
            return (sensorOrientation + degrees) % 360;
        return (sensorOrientation - degrees + 360) % 360;
    }

    /**
     * Fits the preview buffer into a view of viewWidth x viewHeight and turns it with the display.
     */
    public void configureTransform(int viewWidth, int viewHeight) {
        if (textureView == null || previewSize == null || context == null)
            return;
        int rotation = displayRotationDegrees() / 90;
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped because the buffer is in the sensor's landscape
        // orientation.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // For rotation 1 the view turns by 90*(1-2) = -90 degrees, and for 3 by +90. The larger
        // scale fills the view and crops the overflow.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        // For rotation 0 the matrix stays the identity.
        textureView.setTransform(matrix);
    }

    public void stopCamera() {
        Log.d(TAG, "stopCamera()+");
        // Flags are cleared first so callbacks already running on the camera thread see the stop.
        started = false;
        decoding = false;
        takingPicture = false;
        // Drops decode results and pictures posted but not yet delivered.
        mainHandler.removeCallbacksAndMessages(null);
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (frameReader != null) {
            frameReader.close();
            frameReader = null;
        }
        if (pictureReader != null) {
            pictureReader.close();
            pictureReader = null;
        }
        if (cameraThread != null) {
            // A pending open closes its device and quits this thread from its callback.
            if (!opening)
                cameraThread.quitSafely();
            cameraThread = null;
            cameraHandler = null;
        }
    }

    /**
     * what is -1 if the file cannot be read as a bitmap, 1 with the text in obj on success, and 0
     * when no code is found.
     */
    public Message decodeQRCodeFromFile(String filePath) {
        // Delegates to the legacy helper, which needs no camera.
        return fileDecoder.decodeQRCodeFromFile(filePath);
    }

    /**
     * Like the legacy helper, this does not stop the camera; call stopCamera first.
     */
    public void release() {
        // Only drops references; the camera, readers and thread stay until stopCamera.
        fileDecoder.release();
        textureView = null;
        context = null;
        callback = null;
    }
}
