package net.torlelix.fittingmodenative.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Android 4.4 Kitkat(Api level 19)에서 Immersive 모드를 사용하기 위한 대응 Dialog<br>
 * Immersive 모드가 지속적으로 활성화된 상태를 유지 시킨다.<br>
 */
public class ImmersiveDialog extends Dialog {

	/** SystemUI의 제어를 위한 Flag */
	private int systemUiFlags;

	public ImmersiveDialog(Activity activity) {
		super(activity);

		// The activity's flags are read once here. Later changes to the activity are not picked
		// up.
		systemUiFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
		// IMMERSIVE_STICKY does not exist below API 19, so only hide-navigation and low-profile
		// are added there.
		if (Build.VERSION.SDK_INT < 19) {
			systemUiFlags = legacyImmersiveFlags(systemUiFlags);
		} else {
			systemUiFlags = immersiveFlags(systemUiFlags);
		}
	}

	/**
	 * 네비게이션 바 숨김 및 Low Profile 플래그 설정
	 *
	 * @param systemUiVisibilityFlags 기존 플래그
	 * @return int
	 */
	private int legacyImmersiveFlags(int systemUiVisibilityFlags) {
		return systemUiVisibilityFlags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
	}

	/**
	 * Immersive Sticky Mode 플래그 설정
	 *
	 * @param systemUiVisibilityFlags 기존 플래그
	 * @return int
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private int immersiveFlags(int systemUiVisibilityFlags) {
		// Adds the sticky flag on top of the legacy flags, so bars revealed by a swipe hide again
		// by themselves.
		return legacyImmersiveFlags(systemUiVisibilityFlags) | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	}

	/**
	 * 윈도우 focus를 설정한다.
	 *
	 * @param isFocusable 포커스 여부
	 */
	public void setFocusableFlag(boolean isFocusable) {
		Window window = getWindow();
		if (isFocusable) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		} else {
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	/**
	 * The window is added unfocusable so that showing it causes no focus change that would bring
	 * the system bars back. The flags are applied once the window is shown, then focus is restored
	 * so the dialog can take key input.
	 */
	@Override
	public void show() {
		// 포커스를 받지 않도록 플래그를 설정한 뒤 다이얼로그를 띄운다.
		setFocusableFlag(false);

		super.show();

		// 설정된 Immersive Mode에 따라 시스템 파라미터 값을 설정한다.
		getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

		// 다시 포커스가 갈수 있도록 풀어준다.
		setFocusableFlag(true);
	}
}
