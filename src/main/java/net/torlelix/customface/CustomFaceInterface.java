package net.torlelix.customface;

import android.app.Activity;
import android.util.Log;

import net.torlelix.api.FitnApi;

/**
 * Entry of the custom-face SDK for the fitting activities.
 */
public class CustomFaceInterface {
    private static final String TAG = CustomFaceInterface.class.getSimpleName();

    /**
     * Licence check: asks the package allow-list (FitnApi.checkAllowedPackage, which must not run
     * on the main thread) in the background, and finishes the activity when the package is
     * refused. When the check cannot be made (no network), the activity keeps running, as the
     * allow-list call itself does.
     */
    public static void checkSdkAllowed(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FitnApi.checkAllowedPackage(activity);
                } catch (RuntimeException e) {
                    Log.e(TAG, "SDK not allowed: " + e.getMessage());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                        }
                    });
                }
            }
        }, "CustomFaceSdkCheck").start();
    }
}
