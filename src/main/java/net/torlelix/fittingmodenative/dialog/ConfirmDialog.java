package net.torlelix.fittingmodenative.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.torlelix.resources.R;

/**
 * 확인버튼만 있는 다이얼로그<br>
 * 확인, 취소 버튼이 있는 다이얼로그 <br>
 * 버튼 텍스트 변경 가능
 *
 */
public class ConfirmDialog  extends ImmersiveDialog{

	private final String TAG = "ConfirmDialog";

	/** 디밍처리 정도 */
	private final float dimAmount = 0.7f;

	/**
	 * 하단에 2개의 버튼
	 */
	private final int buttonTypeBoth = 2;

	/**
	 *  하단에 한개의 버튼
	 */
	private final int buttonTypeSingle = 1;

	/** Title Layout */
	private RelativeLayout titleContainer;

	/** Button Layout */
	private LinearLayout buttonContainer;

	/** Title Text */
	private TextView titleText;

	/** Message Text*/
	private TextView messageText;

	/** Positive Button */
	private Button positiveButton;

	/** Negative Button */
	private Button negativeButton;

	/** Button Click Event Listener*/
	private ButtonListener buttonListener;

	/**
	 * @param activity
	 * @param buttonType 1. 하단에 한개의 버튼, 2. 하단에 두개의 버튼
	 */
	public ConfirmDialog(Activity activity, int buttonType) {
		super(activity);
		// Must come before setContentView, which follows.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.dialog_confirm);
		// Runs after setContentView because initDialog looks up views from that layout.
		initDialog(buttonType);

		Window window = getWindow();

		window.setBackgroundDrawableResource(android.R.color.transparent);

		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.dimAmount = dimAmount;
		window.setAttributes(layoutParams);
	}

	/**
	 * 레이아웃을 설정한다.
	 * @param buttonType 버튼의 타입을 설정한다.
	 */
	private void initDialog(int buttonType){
		Log.i(TAG, "InitializeDialog()+, buttonType : "+buttonType);

		titleContainer = (RelativeLayout) findViewById(R.id.layout_title_container);
		buttonContainer = (LinearLayout) findViewById(R.id.layout_button_container);
		titleText = (TextView) findViewById(R.id.dialog_title_text);
		messageText = (TextView) findViewById(R.id.dialog_message);

		// The title starts hidden. setTitleVisible or a non-null setTitleText shows it.
		titleContainer.setVisibility(View.GONE);

		// Any buttonType other than 1 or 2 creates no buttons and leaves the container as the
		// layout defines it. The button text setters then do nothing.
		if (buttonType == buttonTypeBoth || buttonType == buttonTypeSingle) {
			final Context context = getContext();
			// Both buttons share these params with weight 1, so they split the space evenly. The
			// divider has a fixed width and no weight.
			LinearLayout.LayoutParams childViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT , 1.0f);

			buttonContainer.setVisibility(View.VISIBLE);
			// Added in this order: negative, divider, positive. A single-button dialog gets only
			// the positive button and no divider.
			if (buttonType == buttonTypeBoth) {
				// 취소 버튼.
				negativeButton = createButton(context);
				negativeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With no listener the click does nothing. The dialog never dismisses
						// itself, so the listener must call dismiss.
						if (buttonListener != null)
							buttonListener.onNegativeClick(ConfirmDialog.this);
					}
				});
				buttonContainer.addView(negativeButton, childViewParams);

				// divider view
				View dividerView = new View(context);
				dividerView.setBackgroundResource(R.color.dialog_divider);
				int dividerWidth = context.getResources().getDimensionPixelSize(R.dimen.confirm_dialog_divider_width);
				LinearLayout.LayoutParams dividerViewParams = new LinearLayout.LayoutParams(dividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
				buttonContainer.addView(dividerView, dividerViewParams);
			}
			// 확인 버튼.
			positiveButton = createButton(context);
			positiveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (buttonListener != null)
						buttonListener.onPositiveClick(ConfirmDialog.this);
				}
			});
			buttonContainer.addView(positiveButton, childViewParams);
		}
	}

	/**
	 * Button을 생성한다.
	 * @param context 컨텍스트
	 * @return 생성한 버튼
	 */
	private Button createButton(Context context){
		Button button = new Button(context);
		button.setBackgroundResource(R.drawable.btn_dialog_background);
		button.setTextColor(context.getResources().getColor(R.color.dialog_text_color));
		// Fixes the button at two lines of height. Longer text is cut with an ellipsis at the end.
		button.setLines(2);
		button.setEllipsize(TextUtils.TruncateAt.END);
		// getDimensionPixelSize already returns pixels, so PX keeps the size from being scaled a
		// second time.
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.confirm_dialog_button_text_size));
		return button;
	}

	/**
	 * 버튼의 클릭 이벤트를 처리할 리스너를 셋팅한다.
	 * @param listener 버튼 클릭 리스너
	 */
	public void setButtonListener(ButtonListener listener){
		Log.i(TAG, "SetDialogButtonListener()+");
		buttonListener = listener;
	}

	/**
	 * Title을 표시할지 숨길지 결정한다.
	 * @param visible Title을 표시할지 여부
	 */
	public void setTitleVisible(boolean visible) {
		Log.i(TAG, "SetTitleVisible()+, visible : "+visible);

		if (visible) {
			titleContainer.setVisibility(View.VISIBLE);
		} else {
			titleContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Title의 Text를 설정한다.
	 * @param title Title Text 내용
	 */
	public void setTitleText(String title) {
		Log.i(TAG, "SetTitleText()+, title : "+title);

		// null hides the title, while an empty string still shows an empty title bar.
		if (title != null) {
			titleContainer.setVisibility(View.VISIBLE);
			titleText.setText(title);
		} else {
			titleContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Message 내용을 설정한다.
	 * @param message Message Text 내용
	 */
	public void setMessage(String message){
		Log.i(TAG, "SetMessage()+, message : "+message);
		// null keeps the current message instead of clearing it.
		if (message != null) {
			messageText.setText(message);
		}
	}

	/**
	 * 확인 버튼 텍스트를 설정한다.
	 * @param text 확인 버튼 텍스트 내용
	 */
	public void setPositiveButtonText(String text) {
		// Does nothing if the button was never created. The negative button exists only for
		// buttonType 2.
		if (positiveButton != null && text != null) {
			positiveButton.setText(text);
		}
	}

	/**
	 * 취소 버튼 텍스트를 설정한다.
	 * @param text 취소 버튼 텍스트 내용
	 */
	public void setNegativeButtonText(String text) {
		if (negativeButton != null && text != null) {
			negativeButton.setText(text);
		}
	}

	/**
	 * 팝업 창의 버튼 click 이벤트를 처리할 Listener
	 */
	public interface ButtonListener {
		/**
		 * 확인 버튼이 클릭될 때 호출된다.
		 * @param dialog 버튼을 제어하는 컨테이너 다이얼로그
		 */
		public void onPositiveClick(ConfirmDialog dialog);

		/**
		 * 취소 버튼이 클릭될 때 호출된다.
		 * @param dialog 버튼을 제어하는 컨테이너 다이얼로그
		 */
		public void onNegativeClick(ConfirmDialog dialog);
	}
}
