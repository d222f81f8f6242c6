/*
 * Dialog base that keeps the host's bars hidden. It copies the activity's current system UI flags
 * once, adds low-profile and hide-navigation flags, and on API 19 and later also adds sticky
 * immersive mode. Each show() applies those flags to the dialog's own decor while the window is
 * briefly not focusable, so the dialog does not take focus as it first appears. Focus is then
 * restored so the dialog can receive input.
 */
package net.torlelix.fitnshop.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ImmersiveDialog extends Dialog {

    /**
     * Computed once in the constructor; later changes to the activity's flags are not picked up.
     */
    private int systemUiFlags;

    public ImmersiveDialog(Activity activity) {
        super(activity);

        systemUiFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists only from API 19, so older builds get just low
        // profile and hidden navigation.
        if (Build.VERSION.SDK_INT < 19) {
            systemUiFlags = legacyFlags(systemUiFlags);
        } else {
            systemUiFlags = kitKatFlags(systemUiFlags);
        }
    }

    private int legacyFlags(int systemUiFlags) {
        return systemUiFlags | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    @TargetApi(19)
    private int kitKatFlags(int systemUiFlags) {
        return legacyFlags(systemUiFlags) | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    /**
     * true clears FLAG_NOT_FOCUSABLE, making the window focusable; false sets that flag.
     */
    public void setNotFocusable(boolean focusable) {
        Window window = getWindow();
        if (focusable) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    @Override
    public void show() {
        // Set the dialog to not focusable.
        setNotFocusable(false);
        // The decor view receives the flags right after super.show() creates and attaches the
        // window.
        super.show();
        // Show the dialog with NavBar hidden.
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        // Set the dialog to focusable again.
        setNotFocusable(true);
    }
}
