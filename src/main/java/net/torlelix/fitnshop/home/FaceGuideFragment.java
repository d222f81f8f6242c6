/*
 * Shows a guide screen before face capture. When its OK button is pressed, it passes the state of
 * a never-show-again check box to a GuideListener.
 */
package net.torlelix.fitnshop.home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.fitnshop.fixou.R;

public class FaceGuideFragment extends BaseFragment implements View.OnClickListener{
	private final String tag = FaceGuideFragment.class.getSimpleName();
	private GuideListener listener;
	private CheckBox neverShowAgainBox;
	
	public static interface GuideListener {
		public abstract void onConfirm(boolean neverShow);
	}
	
	public FaceGuideFragment(GuideListener listener) {
		this.listener = listener;
	}
	
	/**
	 * With this constructor the listener is null, so pressing OK does nothing.
	 */
	public FaceGuideFragment() {
		this(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag, "onCreate()+");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(tag, "onCreateView()+");
		View root = null;
		if(inflater != null) {
			root = inflater.inflate(R.layout.fragment_face_capture_guide, container, false);
			neverShowAgainBox = (CheckBox)root.findViewById(R.id.never_show_again_check_box);	
			neverShowAgainBox.setOnClickListener(this);
			// The box starts checked, so pressing OK without touching it reports true.
			neverShowAgainBox.setChecked(true);
			((Button)root.findViewById(R.id.avatar_face_guide_ok_button)).setOnClickListener(this);
		}
			
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(tag, "onResume()+");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(tag, "onPause()+");
	}

	@Override
	public void onDestroyView() {
		Log.i(tag, "onDestroyView()+");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.i(tag, "onDestroy()+");
		super.onDestroy();
	}

	@Override
	public String getFragmentTag() {
		return tag;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onEnter() {
		
	}

	@Override
	public void onExit() {
		
	}

	/**
	 * Clicks on the check box also arrive here but match no case, so toggling it only changes its
	 * checked state; the value is read only when OK is pressed.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			switch(v.getId()) {
			case R.id.avatar_face_guide_ok_button:
				if(listener != null) {
					// If the layout was never inflated, the box is null and false is reported.
					boolean neverShowAgain = neverShowAgainBox != null ? neverShowAgainBox.isChecked() : false;
					listener.onConfirm(neverShowAgain);
				}	
				break;
			}
		}
	}
}
