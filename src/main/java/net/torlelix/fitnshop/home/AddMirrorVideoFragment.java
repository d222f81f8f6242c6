/*
 * Shows a full-screen live camera preview and reports the camera's decode results, plus close and
 * gallery button presses, to a Listener. onCreate builds the preview view: an
 * AspectRatioTextureView on Lollipop and later, a SurfaceView before. onCreateView attaches it to
 * the inflated layout. onResume starts the camera at once if the view's surface is ready;
 * otherwise it registers a surface callback that starts it later, but only while isForeground is
 * true. onPause stops the camera and onDestroy finalizes it, after which every camera-dependent
 * call becomes a no-op or returns null.
 */
package net.torlelix.fitnshop.home;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fitnshop.fixou.R;

import net.torlelix.fitnshop.camera.AspectRatioTextureView;
import net.torlelix.fitnshop.camera.CameraUtil;

public class AddMirrorVideoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Every callback except onGalleryRequested passes along the mirrored flag that was last given
     * to setMirrored.
     */
    public interface Listener {
        void onGalleryRequested();
        void onCloseRequested(boolean mirrored);
        void onVideoReady(String videoPath, boolean mirrored);
    }

    /**
     * Created in onCreate and nulled in onDestroy; every use null-checks it, so calls after
     * onDestroy do nothing.
     */
    private CameraUtil mirrorCamera = null;
    /**
     * The concrete type depends on the SDK level, and each cast below repeats the same SDK check
     * that onCreate uses, so the cast always matches the type that was built.
     */
    private View previewView = null;
    private RelativeLayout previewLayout = null;

    private final String logTag = "AddMirrorVideoFragment";
    /**
     * True between onResume and onPause; the surface callbacks check it so a surface that becomes
     * ready after a pause does not start the camera.
     */
    private boolean isForeground = false;
    private boolean mirrored = false;
    private Listener listener = null;

    private CameraUtil.MirrorCameraListener cameraCallback = new CameraUtil.MirrorCameraListener() {

        @Override
        public void onPictureCaptured(byte[] data, int orientation) { }

        @Override
        public void onDecodeResult(int errCode, String result) {
            // Only errCode 1 reaches the listener; any other code is dropped without notice.
            if (listener != null && errCode == 1) {
                listener.onVideoReady(result, mirrored);
            }
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(logTag, "surfaceCreated()+, mIsForeground: " + isForeground);
            // This callback is only registered below Lollipop, and the guard keeps it inert
            // otherwise.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (isForeground && mirrorCamera != null) {
                    mirrorCamera.SetPreviewView((SurfaceView) previewView);
                    // Uses the view's current size, as surfaceCreated receives no dimensions.
                    mirrorCamera.StartCameraForDecodingQRCode(1, previewView.getWidth(), previewView.getHeight());
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(logTag, "surfaceChanged()+");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(logTag, "surfaceDestroyed()+");
            Log.d(logTag, "holder.removeCallback");
            // Unregisters itself once the surface is gone; the next onResume adds it again if the
            // new surface is not yet valid.
            holder.removeCallback(this);
        }
    };

    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.d(logTag, "onSurfaceTextureAvailable()+, mIsForeground: " + isForeground);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (isForeground && mirrorCamera != null) {
                    mirrorCamera.SetPreviewView((AspectRatioTextureView) previewView);
                    // Starts with the size reported by the texture, which may differ from the
                    // view's layout size at this moment.
                    mirrorCamera.StartCameraForDecodingQRCode(1, width, height);
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.d(logTag, "onSurfaceTextureSizeChanged()+");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mirrorCamera != null) {
                    mirrorCamera.focusOnPoint(width, height);
                }
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            Log.d(logTag, "onSurfaceTextureDestroyed()+");
            if (previewView != null) {
                Log.d(logTag, "remove SurfaceTextureListener");
                ((AspectRatioTextureView)previewView).setSurfaceTextureListener(null);
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    public AddMirrorVideoFragment() {
        Log.i(logTag, "AddMirrorVideoFragment()+");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(logTag, "onCreate()+");

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The view is created here rather than in onCreateView, so it outlives the view hierarchy
        // and is reused across onCreateView calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            previewView = new AspectRatioTextureView(getActivity());
        } else {
            previewView = new SurfaceView(getActivity());
        }
        previewView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // context is the application context captured in the BaseFragment constructor.
        mirrorCamera = new CameraUtil(context, cameraCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(logTag, "onCreateView()+");
        View v = null;
        // With a null inflater this returns null and previewLayout stays unset.
        if (inflater != null) {
            v = inflater.inflate(R.layout.fragment_add_mirror_video, container, false);
            Button b = (Button) v.findViewById(R.id.add_mirror_video_actionbar_close_button);
            b.setOnClickListener(this);
            b = (Button) v.findViewById(R.id.add_mirror_video_actionbar_go_to_gallery);
            b.setOnClickListener(this);
            previewLayout = (RelativeLayout) v.findViewById(R.id.qrcode_preview_layout);
            // previewView is null only after onDestroy.
            if (previewView != null) {
                previewLayout.addView(previewView);
            }
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        Log.i(logTag, "onDestroyView()+");
        if (previewLayout != null) {
            // Detaches the reused preview view; a view can have only one parent, so adding it to
            // the next inflated layout would throw without this.
            previewLayout.removeAllViews();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Log.i(logTag, "onResume()");
        super.onResume();
        // Set before starting, so surface callbacks that fire afterwards see the fragment as in
        // the foreground.
        isForeground = true;

        try {
            if (mirrorCamera != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Resuming with the texture still attached and available starts the camera
                    // directly, because onSurfaceTextureAvailable will not fire again.
                    boolean isTextureViewAvailable = ((AspectRatioTextureView)previewView).isAvailable();
                    Log.d(logTag, "textureView.isAvailable: " + isTextureViewAvailable);
                    if (isTextureViewAvailable) {
                        mirrorCamera.StartCameraForDecodingQRCode(1, previewView.getWidth(), previewView.getHeight());
                    } else {
                        Log.d(logTag, "setSurfaceTextureListener");
                        ((AspectRatioTextureView)previewView).setSurfaceTextureListener(textureListener);
                    }
                } else {
                    SurfaceHolder holder = ((SurfaceView)previewView).getHolder();
                    Surface surface = holder.getSurface();
                    // A null surface counts as invalid, which leads to waiting on surfaceCreated.
                    boolean isSurfaceValid = surface != null ? surface.isValid() : false;
                    Log.d(logTag, "surface.isValid: " + isSurfaceValid);
                    if (isSurfaceValid) {
                        mirrorCamera.StartCameraForDecodingQRCode(1, previewView.getWidth(), previewView.getHeight());
                    } else {
                        Log.d(logTag, "cameraSurfaceHolder.addCallback");
                        holder.addCallback(surfaceCallback);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception on the start path becomes an AssertionError, so the fragment fails
            // loudly instead of staying open without a camera.
            throw new AssertionError("[ERROR] :: Exception caused by StartCamera()");
        }
    }

    @Override
    public void onPause() {
        Log.i(logTag, "onPause()");
        // Cleared before stopping so a late surface callback cannot restart the camera.
        isForeground = false;
        if (mirrorCamera != null) {
            mirrorCamera.StopCamera();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "onDestroy()");
        if (mirrorCamera != null) {
            // Finalize is called once, and the field is then nulled so that createMessage and
            // resolvePath return null afterwards.
            mirrorCamera.Finalize();
            mirrorCamera = null;
        }

        if (previewLayout != null) {
            previewLayout.removeAllViews();
        }

        if (previewView != null) {
            // Only the SurfaceView path registers a holder callback; the texture listener is
            // cleared in onSurfaceTextureDestroyed.
            if (previewView instanceof SurfaceView) {
                ((SurfaceView)previewView).getHolder().removeCallback(surfaceCallback);
            }
            previewView = null;
        }

        super.onDestroy();
    }

    /**
     * Hands data to DecodeQRCodeFromFile and returns its Message; returns null once the camera has
     * been released.
     */
    public Message createMessage(String data) {
        if (mirrorCamera != null)
            return mirrorCamera.DecodeQRCodeFromFile(data);
        return null;
    }

    /**
     * Delegates to GetAbsoluteFilePathFromUri; returns null after onDestroy.
     */
    public String resolvePath(Uri uri) {
        if (mirrorCamera != null)
            return mirrorCamera.GetAbsoluteFilePathFromUri(uri);
        return null;
    }

    @Override
    public String getFragmentTag() {
        // The same string serves as both the log tag and the fragment tag.
        return logTag;
    }

    @Override
    public void onEnter() {

    }

    @Override
    public void onExit() {

    }

    @Override
    public boolean onBackPressed() {
        // The back press is always reported as handled, even when no listener is set.
        if (listener != null) {
            listener.onCloseRequested(mirrored);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Clicks from any other id are ignored.
            switch (v.getId()) {
                case R.id.add_mirror_video_actionbar_close_button:
                    if (listener != null) {
                        listener.onCloseRequested(mirrored);
                    }
                    break;

                case R.id.add_mirror_video_actionbar_go_to_gallery:
                    if (listener != null) {
                        listener.onGalleryRequested();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }
}
