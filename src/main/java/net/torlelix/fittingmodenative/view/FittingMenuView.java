/*
 * Shows a menu of three buttons (retry, detail settings and apply) inflated from a layout, and
 * forwards each click to a FittingMenuListener. The view registers itself as each button's click
 * listener, and onClick dispatches by view id. setListener may be called at any time; clicks
 * before a listener is set are only logged. setRetryText switches the retry label depending on
 * whether the camera is locked.
 */
package net.torlelix.fittingmodenative.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import net.torlelix.res.ResourceIds.IdRes;
import net.torlelix.res.ResourceIds.LayoutRes;
import net.torlelix.res.ResourceIds.StringRes;

public class FittingMenuView extends RelativeLayout implements View.OnClickListener
{
    public interface FittingMenuListener
    {
        void OnClickCustomFaceRetryButton();
        void OnClickCustomFaceDetailSettingButton();
        void OnClickCustomFaceApplyButton();
    }

    private final String tag = FittingMenuView.class.getSimpleName();
    private FittingMenuListener listener;

    /**
     * Kept as a field because setRetryText changes its label after inflation; the other buttons
     * only need their click listener.
     */
    private Button retryButton;

    public FittingMenuView(Context context)
    {
        super(context);

        Log.i(tag, "CustomFaceSettingView()+");
        Initialize(context);
    }

    private void Initialize(Context context)
    {
        Log.i(tag, "Initialize()+");

        // Inflating with this as the root attaches the layout's views to this RelativeLayout; the
        // three button ids must exist in it, or the setOnClickListener calls below fail with a
        // NullPointerException.
        View v = inflate(context, LayoutRes.layout_custom_face_setting_view, this);

        retryButton = (Button)v.findViewById(IdRes.retry_button);
        Button detailSettingButton = (Button)v.findViewById(IdRes.detail_setting_button);
        Button applyButton = (Button)v.findViewById(IdRes.apply_button);

        retryButton.setOnClickListener(this);
        detailSettingButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
    }

    public void setRetryText(boolean cameraLock)
    {
        if (retryButton != null)
        {
            Resources res = getResources();
            // cameraLock true shows the "select again" string, false shows "take photo again";
            // before Initialize has set the button the call does nothing.
            if (cameraLock)
            {
                retryButton.setText(res.getString(StringRes.face_config_select_again));
            }
            else
            {
                retryButton.setText(res.getString(StringRes.face_config_take_photo_again));
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            // Clicks from views with any other id fall through all three branches and are ignored.
            int id = v.getId();

            if (id == IdRes.retry_button)
            {
                Log.d(tag, "onClick - retry button");
                if (listener != null)
                {
                    listener.OnClickCustomFaceRetryButton();
                }
            }
            else if(id == IdRes.detail_setting_button)
            {
                Log.d(tag, "onClick - detail setting button");
                if (listener != null)
                {
                    listener.OnClickCustomFaceDetailSettingButton();
                }
            }
            else if(id == IdRes.apply_button)
            {
                Log.d(tag, "onClick - confirm button");
                if (listener != null)
                {
                    listener.OnClickCustomFaceApplyButton();
                }
            }
        }
    }

    public void setListener(FittingMenuListener listener)
    {
        this.listener = listener;
    }
}
