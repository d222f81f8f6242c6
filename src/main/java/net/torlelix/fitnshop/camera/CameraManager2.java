package net.torlelix.fitnshop.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>This object wraps the Camera service object. The implementation encapsulates the steps
 * needed to take preview-sized images, which are used for both preview and decoding.
 */
public final class CameraManager2 {

    private final String TAG = CameraManager2.class.getSimpleName();

    private Camera camera;
    private final PreviewHandler previewHandler;
    private final PictureHandler pictureHandler;
    private boolean previewing;
    private Camera.Size previewSize;

    /**
     * directionOfCamera 0 maps to id 1, and any other value maps to id 0.
     */
    private int cameraId; // 1: rear, 0: front

    private Context context;

    public CameraManager2(Context context) {
        this.context = context;
        previewHandler = new PreviewHandler();
        pictureHandler = new PictureHandler(this);
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Opens the camera driver and initializes the hardware parameters.
     *
     * @param holder The surface object which the camera will draw preview frames into.
     *
     */
    public void openDriver(int directionOfCamera, SurfaceHolder holder, int viewWidth, int viewHeight) throws IOException {
        Log.i(TAG, "openDriver()+");
        Camera theCamera = camera;
        // cameraId is chosen from directionOfCamera only when no camera is open yet. An already
        // open camera is reused and cameraId keeps its id.

        if (theCamera == null) {

            if (directionOfCamera == 0) {
                cameraId = 1;
            } else {
                cameraId = 0;
            }

            theCamera = Camera.open(cameraId);

            if (theCamera == null) {
                // A null camera is reported to the caller as an IOException.
                throw new IOException();
            }
            camera = theCamera;

        }
        theCamera.setPreviewDisplay(holder);


        Camera.Parameters parameters = camera.getParameters();

        previewSize = findBestPreviewSize(parameters.getSupportedPreviewSizes(), viewWidth, viewHeight);

        Log.i(TAG, "mPreviewSize width: " + previewSize.width + ", height: " + previewSize.height);

        // Set up focus mode
        String focusMode = findSettableValue(parameters.getSupportedFocusModes(),
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_MACRO);

        // Set up parameters
        if (focusMode != null) {
            // The focus mode is set only if the device supports continuous-picture or macro, with
            // continuous-picture preferred. Otherwise the device default is kept.
            parameters.setFocusMode(focusMode);
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo() ;
        Camera.getCameraInfo(cameraId, cameraInfo);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;

        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = 0;
        int rotation = 0;

        // For example, a back camera with orientation 90 on a display at rotation 0 gives 90 for
        // both values. A front camera with orientation 270 at 90 degrees gives (270+90)%360 = 0
        // for both values. For the front camera, result is subtracted from 360 because that
        // preview is mirrored.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
            rotation = (360 + cameraInfo.orientation + degrees) % 360;
        } else {

            result = (cameraInfo.orientation - degrees + 360) % 360;
            rotation = (360 + cameraInfo.orientation - degrees) % 360;
        }
        Log.d(TAG, "default info.orientation: " + cameraInfo.orientation + ", degress: " + degrees);
        Log.d(TAG, "set displayOrientation: " + result + ", screenshot rotation: " + rotation);

        // The display orientation only turns the on-screen preview. The rotation set on the
        // parameters is what the picture taken by takePicture is tagged with.
        camera.setDisplayOrientation(result);

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setRotation(rotation);

        camera.setParameters(parameters);

    }

    /**
     * Returns the first desired value found in supportedValues, so argument order is priority
     * order. Returns null when supportedValues is null or nothing matches.
     */
    private String findSettableValue(Collection<String> supportedValues, String... desiredValues) {
        Log.i(TAG, "Supported values: " + supportedValues);

        String result = null;
        if (supportedValues != null) {
            for (String desiredValue : desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    result = desiredValue;
                    break;
                }
            }
        }
        Log.i(TAG, "Settable value: " + result);
        return result;
    }

    /**
     * m and n are the view width and height. previewSizes must be non-empty, because get(0) serves
     * as the baseline and the fallback.
     */
    private Camera.Size findBestPreviewSize(List<Camera.Size> previewSizes, float m, float n) {
        // Collect sizes whose aspect ratio is closer to the container's than the first supported size
        List<Camera.Size> sortedSizes = new ArrayList<Camera.Size>();
        List<Camera.Size> sortedSizesTooSmall = new ArrayList<Camera.Size>();
        float maxAspectDiff;

        float ratio;

        // Landscape uses width / height of the container, otherwise height / width
        if ((context != null) &&
                (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            ratio = m / n;
        } else {
            ratio = n / m;
        }

        // The first size's width / height is a float division
        maxAspectDiff = Math.abs((float) previewSizes.get(0).width / (float) previewSizes.get(0).height / ratio - 1);

        for (Camera.Size size : previewSizes) {
            float currDiff = Math.abs((float) size.width / (float) size.height / ratio - 1);

            if (currDiff < maxAspectDiff) {
                // A size counts as large enough only if it is at least m wide and at least n high,
                // compared without any rotation.
                if ((size.width >= m) && (size.height >= n)) {
                    sortedSizes.add(size);
                } else {
                    sortedSizesTooSmall.add(size);
                }
            }
        }

        Camera.Size bestSize = null;

        // Prefer the smallest large-enough size by area, then the largest too-small size. If
        // neither exists, fall back to the first supported size.
        if (sortedSizes.size() > 0) {
            bestSize = (Camera.Size) Collections.min(sortedSizes, new CameraSizeComparator());
        } else if (sortedSizesTooSmall.size() > 0) {
            bestSize = (Camera.Size) Collections.max(sortedSizesTooSmall, new CameraSizeComparator());
        } else {
            Log.e(TAG, "Couldn't find any suitable preview size");
            return previewSizes.get(0);
        }

        return bestSize;
    }

    /**
     * Closes the camera driver if still in use.
     */
    public void closeDriver() {
        // The previewing flag is not cleared here. Call stopPreview first, or startPreview will
        // skip the next opened camera.
        Log.i(TAG, "closeDriver()+");
        if (camera != null) {
            camera.cancelAutoFocus();
            camera.release();
            camera = null;
        }
    }

    /**
     * Tells the camera to start drawing preview frames.
     */
    public void startPreview() {
        Camera theCamera = camera;
        if (theCamera != null && !previewing) {
            theCamera.startPreview();
            previewing = true;
        }
    }

    /**
     * Tells the camera to stop drawing preview frames.
     */
    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            // Clearing both handlers makes a frame or picture callback that arrives after stopping
            // get logged and dropped.
            previewHandler.setHandler(null, 0);
            pictureHandler.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * A single preview frame will be returned to the handler supplied. The data will arrive as byte[]
     * in the message.obj field, with width and height encoded as message.arg1 and message.arg2,
     * respectively.
     *
     * @param handler The handler to send the message to.
     * @param message The what field of the message to be sent.
     */
    public void requestPreviewFrame(Handler handler, int message) {
        Camera theCamera = camera;
        // Requests made while not previewing are silently ignored.
        if (theCamera != null && previewing) {
            previewHandler.setHandler(handler, message);
            // One-shot callback: each request yields at most one frame, so the receiver must
            // request again for the next one.
            theCamera.setOneShotPreviewCallback(previewHandler);
        }
    }


    public void requestPictureCapture(Handler handler, int message) {
        if (camera != null && previewing) {
            pictureHandler.setHandler(handler, message);
            camera.takePicture(null, null, pictureHandler);
        }
    }

    private final class PreviewHandler implements Camera.PreviewCallback {
        private final String TAG = PreviewHandler.class.getSimpleName();
        private Handler handler;
        private int messageWhat;

        void setHandler(Handler handler, int what) {
            this.handler = handler;
            messageWhat = what;
        }

        @Override
        // Called by camera to provide a byte[] of the current preview frame.
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Size cameraResolution = CameraManager2.this.getPreviewSize();

            Handler handler = this.handler;
            if (handler != null) {
                // arg1 and arg2 carry the current preview width and height. The handler is cleared
                // so one request delivers one message.
                Message message = handler.obtainMessage(messageWhat, cameraResolution.width, cameraResolution.height, data);
                message.sendToTarget();
                this.handler = null;
            } else {
                Log.d(TAG, "Got preview callback, but no handler for it");
            }
        }
    }

    private final class PictureHandler implements Camera.PictureCallback {

        private final String TAG = PictureHandler.class.getSimpleName();
        private Handler handler;
        private int messageWhat;
        private CameraManager2 cameraManager;

        PictureHandler(CameraManager2 cameraManager) {
            this.cameraManager = cameraManager;
        }

        void setHandler(Handler handler, int what) {
            this.handler = handler;
            messageWhat = what;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Taking a picture stops the preview, so startPreview must be able to restart it.
            previewing = false;
            Camera.Size cameraResolution  = this.cameraManager.getPreviewSize();
            Handler handler = this.handler;
            if (handler != null) {
                Message message = new Message();
                message.what = messageWhat;
                message.obj = data;
                // arg1 is 0 when cameraId is 1, otherwise 1. LegacyCameraUtil passes this on as
                // the degree argument of onPictureCaptured.
                message.arg1 = (cameraId == 1) ? 0 : 1;
                handler.sendMessage(message);

                this.handler = null;
            } else {
                Log.e(TAG, "[ERROR] :: Got picture callback, but no handler for it");
            }

        }
    }

    /**
     * Orders sizes by pixel area (width * height).
     */
    private class CameraSizeComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareSizes((Camera.Size)o1, (Camera.Size)o2);
        }

        public int compareSizes(Camera.Size lhs, Camera.Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
        }
    }
}
