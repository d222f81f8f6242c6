/*
 * Shows a title, a percentage text and a progress bar that callers update through setProgress,
 * with a cancel button that forwards clicks to the registered CancelListener. The constructor
 * turns off back-key and outside-touch cancelling, so the button is the only way the user can ask
 * to stop. The click handler does not dismiss the dialog, so the listener decides what happens
 * next.
 */
package net.torlelix.fittingmodenative.dialog;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.torlelix.resources.R;

/**
 * 진행 상황을 표시 해주는 다이얼로그
 *
 */
public class ProgressDialog extends ImmersiveDialog implements View.OnClickListener {

	private final String TAG = "CustomProgressDialog";

	private TextView titleText;
	private TextView progressValueText;
	private ProgressBar progressBar;
	private Button cancelButton;

	private CancelListener cancelListener;

	private final String percentSign = "%";

	public ProgressDialog(Activity activity) {
		super(activity);
		Log.i(TAG, "CustomProgressDialog()");

		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.dialog_custom_progress);

		// Back key and outside taps leave the dialog open.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		titleText = (TextView) findViewById(R.id.dialog_title_text);
		progressValueText = (TextView) findViewById(R.id.dialog_progressvalue_text);
		progressBar = (ProgressBar) findViewById(R.id.dialog_progressbar);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(this);
		
		titleText.setText("TEST");
		cancelButton.setVisibility(View.VISIBLE);
	}

	/**
	 * 진행상태가 표시될 타이틀 텍스트를 설정한다.
	 *
	 * @param text 타이틀 텍스트
	 */
	public void setTitleText(String text) {
		titleText.setText(text);
	}

	/**
	 * 취소 버튼 클릭 이벤트를 처리할 리스너를 설정한다.
	 *
	 * @param listener 취소 버튼 클릭 리스너
	 */
	public void setCancelListener(CancelListener listener) {
		this.cancelListener = listener;
	}

	/**
	 * 진행상태를 설정한다.
	 *
	 * @param progress 진행상태
	 */
	public void setProgress(int progress) {
		Log.d(TAG, "SetProgress : " + progress);

		// The text and the bar get the same raw value: 42 shows "42%" and sets the bar to 42, so
		// the percentage matches the bar only when the bar's maximum is 100.
		progressValueText.setText(progress + percentSign);
		progressBar.setProgress(progress);
	}

	/**
	 * 취소 버튼 클릭에 대한 이벤트 Listener
	 */
	public interface CancelListener {
		public void onCancel();
	}

	@Override
	public void onClick(View v) {
		// The dialog itself is the click handler, so the id check picks out the cancel button.
		// With no listener set, clicks do nothing.
		if (v.getId() == R.id.cancel_button) {
			if (cancelListener != null)
				cancelListener.onCancel();
		}
	}
}
