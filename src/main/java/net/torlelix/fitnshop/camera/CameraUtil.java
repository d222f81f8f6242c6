package net.torlelix.fitnshop.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

/**
 * Wrapper interface calss that uses Camera or Camera2 APIs internally
 * Define general methods for using Camera or Camera2 APIs
 *
 */
public class CameraUtil {
    private static final String TAG = CameraUtil.class.getSimpleName();

    /**
     * These flags are read when a LegacyCameraUtil builds its reader in its constructor. Changes
     * made afterwards do not affect an existing instance.
     */
    public static boolean useOneDFormats = true;
    public static boolean useQrFormats = true;
    public static boolean useDataMatrixFormats = true;

    Context context;

    QrCameraUtil camera2;
    LegacyCameraUtil legacy;

    public CameraUtil(Context context, MirrorCameraListener mirrorCameraListener) {
        Log.i(TAG, "FXCameraUtil()+");

        this.context = context;

        // Only one helper is created, picked by SDK level. Every method repeats the same check, so
        // the other field stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            camera2 = new QrCameraUtil(this.context, mirrorCameraListener);
        } else {
            legacy = new LegacyCameraUtil(this.context, mirrorCameraListener);
        }
    }


    private final int defaultCameraId = -1;

    /**
     * Start front or rear camera for decoding two-dimensional sign (QR Code, DataMatrix etc)
     *
     * @param directionOfCamera  It designates front or rear camera. 0: reaer, 1: front
     */
    public void StartCameraForDecodingQRCode(int directionOfCamera, int viewWidth, int viewHeight) {
        Log.i(TAG, "StartCameraForDecodingQRCode(), directionOfCamera: " + directionOfCamera + ", viewWidth: " + viewWidth + ", viewHeight: " + viewHeight);
        // Exceptions are logged and swallowed, so the caller gets no failure signal from this
        // method.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (camera2 != null)
                    camera2.startCameraForDecoding(directionOfCamera, viewWidth, viewHeight);
            } else {
                if (legacy != null)
                    legacy.startDecoding(directionOfCamera);
            }
        } catch (Exception e) {
            Log.e(TAG, "[ERROR] :: StartCamera");
            e.printStackTrace();
        }
    }

    /**
     * Switch front and rear camera
     *
     * @param directionOfCamera   It designates front or rear camera. 0: reaer, 1: front
     * @return true or false
     */
    public boolean SwitchCamera(int directionOfCamera, int viewWidth, int viewHeight) {
        Log.i(TAG, "SwitchCamera()+, directionOfCamera: " + directionOfCamera);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (camera2 != null)
                    return camera2.switchCamera(directionOfCamera, viewWidth, viewHeight);
            } else {
                // Stop then start. true is returned only if startCamera did not throw; if it
                // throws, the result is false and the old camera is already closed.
                if (legacy != null) {
                    legacy.stopCamera();
                    legacy.startCamera(directionOfCamera);
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "[ERROR] :: SwitchCamera");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Start camera
     *
     * @param directionOfCamera   It designates front or rear camera. 0: reaer, 1: front
     */
    public void StartCamera(int directionOfCamera, int viewWidth, int viewHeight) {
        Log.i(TAG, "StartCamera(), directionOfCamera: " + directionOfCamera + ", viewWidth: " + viewWidth + ", viewHeight: " + viewHeight);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (camera2 != null)
                    camera2.startCamera(directionOfCamera, viewWidth, viewHeight);
            } else {
                if (legacy != null)
                    legacy.startCamera(directionOfCamera);
            }
        } catch (Exception e) {
            Log.e(TAG, "[ERROR] :: StartCamera");
            e.printStackTrace();
        }
    }

    /**
     * Stop camera
     */
    public void StopCamera() {
        Log.i(TAG, "StopCamera()+");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (camera2 != null)
                camera2.stopCamera();
        } else {
            if (legacy != null)
                legacy.stopCamera();
        }
    }

    /**
     * Decode two-dimensional sign (QR Code, DataMatrix etc) from file
     *
     * @param filePath Absolute file path
     * @return message message.what = 1 (SUCCESSED), message.obj = decoded String
     */
    public Message DecodeQRCodeFromFile(String filePath) {
        Log.i(TAG, "DecodeQRCodeFromFile()+, filePath : " + filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (camera2 != null)
                return camera2.decodeQRCodeFromFile(filePath);
        } else {
            if (legacy != null)
                return legacy.decodeQRCodeFromFile(filePath);
        }

        // null is returned only when the helper for this SDK level is missing.
        return null;
    }

    /**
     * Take picture
     */
    public void takePicture(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (camera2 != null)
                camera2.takePicture();
        } else {
            if (legacy != null)
                legacy.takePicture();
        }
    }

    /**
     * Set preview view
     * @param view : it can be TextureView or SurfaceView
     */
    public void SetPreviewView(View view) {
        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            if (camera2 != null) {
                // The Camera2 path accepts only a TextureView and the legacy path only a
                // SurfaceView. A wrong type is only logged, and no preview view is set.
                if ((view != null) && (view instanceof TextureView)) {
                    camera2.setTextureView((TextureView)view);
                }
                else {
                    Log.e(TAG, "[ERROR] need to set TextureView, SDK version: " + sdkVersion);
                }
            }
        } else {
            if (legacy != null) {
                if ((view != null) && (view instanceof SurfaceView)) {
                    legacy.setCameraSurfaceView((SurfaceView)view);
                }
                else {
                    Log.e(TAG, "[ERROR] need to set SurfaceView, SDK version: " + sdkVersion);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void focusOnPoint(int x, int y) {
        // On the legacy path camera2 is null, so this call does nothing.
        if (camera2 != null)
            camera2.configureTransform(x, y);
    }

    /**
     * Finalize. Releases the camera helper and drops the context.
     */
    public void Finalize() {
        Log.i(TAG, "Finalize()+");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (camera2 != null)
                camera2.release();
        } else {
            if (legacy != null)
                legacy.release();
        }

        // After this, GetAbsoluteFilePathFromUri always returns null.
        context = null;
    }

    /**
     * Get absolute file path from Uri
     * @return  absolute file path
     */
    public String GetAbsoluteFilePathFromUri(Uri uri) {
        Log.d(TAG, "GetAbsoluteFilePathFromUri()+, uri: " + uri);
        String absolutePath = null;
        // Returns null when the context has been dropped, when the query yields no row, or when the
        // result has no DATA column.
        if (context != null) {
            // Parse Absolute path from Uri
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null );
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int col_idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (col_idx != -1)
                            absolutePath = cursor.getString(col_idx);
                        else
                            Log.e(TAG, "[ERROR] :: DATA column name does not exist.");
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        Log.d(TAG, "GetAbsoluteFilePathFromUri()-, absoluteFilePath: " + absolutePath);
        return absolutePath;
    }

    /**
     * Listener interface that receives the result of decoding two-dimensional sign or picture taking
     */
    public interface MirrorCameraListener {
        /**
         * decodeResult is 1 on a successful decode, and code is the decoded text.
         */
        void onDecodeResult(int decodeResult, String code);
        /**
         * degree is arg1 of the picture message, either 0 or 1.
         */
        void onPictureCaptured(final byte[] buf, final int degree);
    }
}
