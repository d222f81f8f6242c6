/*
 * Shows a waiting indicator over the activity without dimming. When showMessage is 1 it uses a
 * layout with a message view; any other value shows only a bare spinner. The window background is
 * transparent, and outside taps don't close it, though the back key still can.
 */
package net.torlelix.fittingmodenative.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.torlelix.resources.R;

/**
 * 진행중임을 표시하는 다이얼로그
 *
 */
public class WaitDialog extends ImmersiveDialog {

	/** 디밍처리 정도 */
	private final float dimAmount = 0f;
	private TextView messageView;

	public WaitDialog(Activity activity, int showMessage) {
		super(activity);
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );

		getWindow().setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT ));
		if( showMessage == 1 ){
			setContentView(R.layout.dialog_circle_message);
			// On the spinner path messageView stays null.
			messageView = (TextView) findViewById(R.id.progress_message);
		}else{
			// Wrapping the activity in the device dialog theme gives the ProgressBar that theme's
			// spinner style.
			Context contextThemeWrapper = new ContextThemeWrapper( activity, android.R.style.Theme_DeviceDefault_Dialog );
			setContentView(new ProgressBar(contextThemeWrapper), new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
		}
		setCanceledOnTouchOutside(false);

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.dimAmount = dimAmount;
		getWindow().setAttributes(layoutParams);
	}
}
