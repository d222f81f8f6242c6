/*
 * Builds a confirmation popup whose button row is assembled in code from a button-type value: 1
 * adds one button, 2 adds two buttons with a divider between them, and any other value adds none.
 * The title area starts hidden and appears only once a title is set. Each button click goes to a
 * single ConfirmButtonListener together with the dialog itself, so the callback can dismiss it or
 * read its state. The window gets a transparent background and a 0.7 dim behind it.
 */
package net.torlelix.fitnshop.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fitnshop.fixou.R;

public class ConfirmDialog extends ImmersiveDialog {

	private final String tag = "ConfirmDialog";
	/**
	 * Fraction of darkening applied behind the window: 0 leaves the screen untouched and 1.0 makes
	 * it fully dark.
	 */
	private final float dimAmount = 0.7f;
	/**
	 * The two accepted buttonType values; the constructor compares against them.
	 */
	private final int doubleButtonType = 2;
	private final int singleButtonType = 1;

	private TextView titleText;
	private TextView messageText;
	private RelativeLayout titleContainer;
	private LinearLayout buttonContainer;
	private Button firstButton;
	private Button secondButton;

	private ConfirmButtonListener buttonListener;

	public ConfirmDialog(Activity activity, int buttonType) {
		super(activity);

		// Window features must be requested before setContentView, which Android otherwise rejects
		// with an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm);

		// The view lookups inside need the content view, so this call must come after
		// setContentView.
		initializeDialog(buttonType);

		Window window = getWindow();
		// Replaces the default dialog frame, so only what the layout draws is visible.
		window.setBackgroundDrawableResource(android.R.color.transparent);

		// Changing the returned params has no effect until setAttributes hands them back to the
		// window.
		WindowManager.LayoutParams params =window.getAttributes();
		params.dimAmount = dimAmount;
		window.setAttributes(params);
    }

	private void initializeDialog(int buttonType) {
		Log.i(tag, "InitializeDialog()+, buttonType : " + buttonType);
		// 타이틀 컨테이너.
		titleContainer = (RelativeLayout)this.findViewById(R.id.layout_title_container);
		// 버튼 컨테이너
		buttonContainer = (LinearLayout)this.findViewById(R.id.layout_button_container);

		titleText = (TextView)this.findViewById(R.id.dialog_title_text);
		messageText = (TextView)this.findViewById(R.id.dialog_message);

		// Hidden by default; setTitleText with a non-null value or setTitleVisible(true) brings it
		// back.
		titleContainer.setVisibility(View.GONE);

		// For any other buttonType both button fields stay null, so setFirstButtonText and
		// setSecondButtonText then do nothing.
		if (buttonType == singleButtonType || buttonType == doubleButtonType) {
			Context context = getContext();
			// Weight 1 on each button shares the container's space equally between them, while the
			// divider keeps its fixed size with no weight.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
			buttonContainer.setVisibility(View.VISIBLE);

			firstButton = createButton(context);
			firstButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so a click that happens before
					// setButtonListener is silently ignored.
					if (buttonListener != null) {
						buttonListener.onFirstButtonClick(ConfirmDialog.this);
					}
				}
			});
			// first button
			buttonContainer.addView(firstButton, lp);

			// The order of the addView calls sets the row order: first button, divider, second
			// button.
			if (buttonType == doubleButtonType) {
				View divider = new View(context);
				divider.setBackgroundResource(R.color.dialog_divider);
				int width = context.getResources().getDimensionPixelSize(R.dimen.confirm_dialog_divider_width);
				LinearLayout.LayoutParams dividerLp =
						new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
				// button divider.
				buttonContainer.addView(divider, dividerLp);

				secondButton =
						createButton(context);
				secondButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (buttonListener != null) {
							buttonListener.onSecondButtonClick(ConfirmDialog.this);
						}
					}
				});
				// second button
				buttonContainer.addView(secondButton, lp);
			}
		}
	}

	private Button createButton(Context context) {
		Button button = new Button(context);
		button.setBackgroundResource(R.drawable.btn_dialog_background);
		button.setTextColor(context.getResources().getColor(R.color.dialog_text_color));
		// Labels wrap to at most two lines, and any longer text is cut with an ellipsis at the
		// end.
		button.setLines(2);
		button.setEllipsize(TextUtils.TruncateAt.END);
		// getDimensionPixelSize already returns pixels, so the size is passed as PX to avoid
		// scaling it a second time.
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				context.getResources().getDimensionPixelSize(R.dimen.confirm_dialog_button_text_size));

		return button;
	}

	public void setButtonListener(ConfirmButtonListener listener) {
		Log.i(tag, "SetDialogButtonListener()+");
		buttonListener = listener;
	}

	public void setTitleVisible(boolean visible) {
		Log.i(tag, "SetTitleVisible()+, visible : " + visible);
		if (visible) {
			titleContainer.setVisibility(View.VISIBLE);
		} else {
			titleContainer.setVisibility(View.GONE);
		}
	}

	public void setTitleText(String title) {
		Log.i(tag, "SetTitleText()+, title : " + title);
		// A null title hides the whole title container, while an empty string shows it with no
		// text.
		if (title != null) {
			titleContainer.setVisibility(View.VISIBLE);
			titleText.setText(title);
		} else {
			titleContainer.setVisibility(View.GONE);
		}
	}

	public void setMessage(String msg) {
		Log.i(tag, "SetMessage()+, message : " + msg);
		// A null message leaves whatever text was already showing.
		if (msg != null) {
			messageText.setText(msg);
		}
	}

	public void setFirstButtonText(String text) {
		// Both setters ignore null text and ignore a button that was never created for this
		// buttonType.
		if (firstButton != null && text != null) {
			firstButton.setText(text);
		}
	}

	public void setSecondButtonText(String text) {
		if (secondButton != null && text != null) {
			secondButton.setText(text);
		}
	}

	/**
	 * Both callbacks receive the dialog instance that fired them.
	 */
	public static interface ConfirmButtonListener {
		/** FIRST_BUTTON */
		public void onFirstButtonClick(ConfirmDialog dialog);
		/** SECOND_BUTTON */
		public void onSecondButtonClick(ConfirmDialog dialog);
	}
	
}
