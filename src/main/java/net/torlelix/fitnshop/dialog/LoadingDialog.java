/*
 * Spinner popup with a transparent background and no dimming behind it. A layoutType of 1 uses a
 * layout that holds a message TextView; any other value uses a bare ProgressBar styled with the
 * device-default dialog theme. Touches outside the window don't close it, while the back key keeps
 * the Dialog default of cancelling.
 */
package net.torlelix.fitnshop.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fitnshop.fixou.R;

public class LoadingDialog extends ImmersiveDialog {

	/**
	 * 0 means the screen behind the spinner is not darkened at all.
	 */
	private final float dimAmount = 0.0f;
	/**
	 * Assigned only when layoutType is 1; otherwise it stays null.
	 */
	private TextView messageView;

	public LoadingDialog(Activity activity, int layoutType) {
		super(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		if (layoutType == 1) {
			setContentView(R.layout.dialog_circle_message);
			messageView = (TextView)findViewById(R.id.progress_message);
		} else {
			// ContextThemeWrapper gives the spinner the device-default dialog style rather than
			// the activity's theme.
			ProgressBar progressBar = new ProgressBar(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Dialog));
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			setContentView(progressBar, lp);
		}

		setCanceledOnTouchOutside(false);

		WindowManager.LayoutParams params =getWindow().getAttributes();

		params.dimAmount = dimAmount;
		getWindow().setAttributes(params);
	}

}
