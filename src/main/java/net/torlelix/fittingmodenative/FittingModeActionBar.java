/*
 * Provides an action bar that inflates its layout and shows navigation, title, option and
 * fitting-mode controls according to integer states from setActionState. Each click goes to one
 * ActionListener. The navigation and option buttons send back the state stored by the last
 * setActionState, so the listener learns which state the bar was in. The mode toggle reports 1 for
 * avatar and 0 for real. Its highlight changes only through setAvatarFittingMode, and only while
 * the bar is the root view.
 */
package net.torlelix.fittingmodenative;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.torlelix.resources.R;

public class FittingModeActionBar extends RelativeLayout implements View.OnClickListener{
	private final String logTag = "FittingModeActionBar";
	private int navigationState;
	private int optionState;
	private boolean rootView;
	
	private Button navigationButton;
	
	private Button optionButton;
	private RelativeLayout genderLayout;
	@SuppressWarnings("unused")
	private RelativeLayout manLayout;
	@SuppressWarnings("unused")
	private RelativeLayout womanLayout;

	private TextView titleText;
	
	private LinearLayout fittingModeLayout;
	private Button realFittingModeButton;
	private Button avatarFittingModeButton;
	
	/**
	 * Stays null until setListener is called; clicks that come before that are dropped.
	 */
	private ActionListener listener;
	
	public interface ActionListener {
		public void OnClickActionNavigationButton(int state);
		
		public void OnClickActionOptionButton(int state);
		
		public void OnClickFittingModeButton(int mode);
	}
	
	public FittingModeActionBar(Context context) {
		super(context);
		
		// The layout must be inflated into this view first, or the findViewById lookups below
		// would find nothing.
		inflate(context, R.layout.layout_fitting_mode_actionbar, this);
		
		navigationButton = (Button)findViewById(R.id.btn_action_navigation);
		navigationButton.setOnClickListener(this);
		
		optionButton = (Button)findViewById(R.id.btn_action_option);
		optionButton.setOnClickListener(this);
		
		genderLayout = (RelativeLayout)findViewById(R.id.actoin_option_gender_layout);
		manLayout = (RelativeLayout)findViewById(R.id.option_view_for_man);
		womanLayout = (RelativeLayout)findViewById(R.id.option_view_for_woman);
		genderLayout.setOnClickListener(this);
		genderLayout.setVisibility(View.INVISIBLE);
		
		optionButton.setVisibility(View.VISIBLE);
		optionButton.setBackgroundResource(R.drawable.fitting_actionbar_option_btn);
		genderLayout.setVisibility(View.GONE);
		
		titleText = (TextView)findViewById(R.id.action_title);
		
		fittingModeLayout = (LinearLayout)findViewById(R.id.action_fitting_mode_layout);
		
		realFittingModeButton = (Button)findViewById(R.id.real_fitting_mode_button);
		realFittingModeButton.setOnClickListener(this);
		// The bar starts with real fitting mode highlighted and avatar mode not.
		realFittingModeButton.setSelected(true);	
		
		avatarFittingModeButton = (Button)findViewById(R.id.avatar_fitting_mode_button);
		avatarFittingModeButton.setOnClickListener(this);
		avatarFittingModeButton.setSelected(false);
	}
		
	/**
	 * For example, (1, "Shop", 2, true) shows the navigation button, the title "Shop", the option
	 * button with the face-camera image and the mode toggle, and resets the highlight to real
	 * mode.
	 */
	public void setActionState(int navigation, String title, int option, boolean isRootView){	
		this.navigationState = navigation;
		// only navigation states 1 and 2 show the navigation button
		if(navigationState == 1 || navigationState == 2){		
			navigationButton.setVisibility(View.VISIBLE);
		}else{
			navigationButton.setVisibility(View.INVISIBLE);
		}	
		
		// A null title hides the text view but keeps whatever text it last showed.
		if(title != null){
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(title);			
		}else{
			titleText.setVisibility(View.INVISIBLE);
		}
		
	
		this.optionState = option;
		// option 1 shows the option button, option 2 the face camera button
		if(optionState == 1){
			optionButton.setVisibility(View.VISIBLE);
			optionButton.setBackgroundResource(R.drawable.fitting_actionbar_option_btn);
		}else if(optionState == 2){
			optionButton.setVisibility(View.VISIBLE);
			optionButton.setBackgroundResource(R.drawable.change_face_camera_btn);
		}else{
			optionButton.setVisibility(View.INVISIBLE);
		}	
		
		this.rootView = isRootView;
		if(rootView){				
			fittingModeLayout.setVisibility(View.VISIBLE);	
			// Entering the root view always resets the highlight to real mode, whatever it was
			// before.
			setAvatarFittingMode(false);
		}else{
			fittingModeLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setAvatarFittingMode(boolean isAvatarFittingMode){
		Log.d(logTag, "SwitchFittingModeRadioButtonForAvatar, isAvatarFittingMode : " + isAvatarFittingMode);
		// When the bar is not the root view the call only logs, and both button highlights stay
		// unchanged.
		if(rootView){
			if(fittingModeLayout != null ){
				if(isAvatarFittingMode){
					avatarFittingModeButton.setSelected(true);
					realFittingModeButton.setSelected(false);									 	
				}else{
					avatarFittingModeButton.setSelected(false);
					realFittingModeButton.setSelected(true);
				}
			}			
		}else{
			Log.e(logTag, "It is NOT RootView");
		}
	}
	
	public void setFittingModeForMan(boolean forMan){
		Log.d(logTag, "SwitchFittingModeGenderButton, isFittingModeForMan : " + forMan);
		if(optionState != 1){
			Log.e(logTag, "mCurrentActionOption is wrong: " + optionState);
		}
	}
	
	@Override
	public void onClick(View view){
		if(view != null){
			// Clicks are routed by view id; a view with any other id is ignored.
			int id = view.getId();
			if(id == R.id.btn_action_navigation){
				if(listener != null){
					// Sends the navigation state stored by the last setActionState call, which is
					// 0 if setActionState was never called.
					listener.OnClickActionNavigationButton(navigationState);
				}
			}else if(id == R.id.btn_action_option){
				if(listener != null){
					listener.OnClickActionOptionButton(optionState);
				}
			}else if(id == R.id.actoin_option_gender_layout){
				// clicks on the gender layout are consumed without action
			}else if(id == R.id.avatar_fitting_mode_button){
				// 1: avatar fitting mode
				if(listener != null){
					// The click does not change the highlight itself; it stays as it was until
					// setAvatarFittingMode runs.
					listener.OnClickFittingModeButton(1);
				}
			}else if(id == R.id.real_fitting_mode_button){
				// 0: real fitting mode
				if(listener != null){
					listener.OnClickFittingModeButton(0);
				}
			}
		}
	}
	
	public void setListener(ActionListener listener){
		// Replaces any earlier listener; passing null stops click reporting.
		this.listener = listener;
	}
}
