/*
 * Abstract base for the home fragments. The constructor captures the application context, and
 * onCreate records the display width, which createSlideAnimator uses for horizontal slide
 * transitions. Subclasses supply a tag, back handling and enter/exit hooks, and the alias methods
 * route the host's calls onto them. createSlideAnimator needs onCreate to have run first,
 * otherwise the width is 0 and the slides do not move.
 */
package net.torlelix.fitnshop.home;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import net.torlelix.fitnshop.ApplicationClass;

public abstract class BaseFragment extends Fragment {

	protected View rootView;
	/**
	 * Set in the constructor, so it is available before the fragment is attached to an activity.
	 */
	protected Context context;
    protected int displayMode = 0;

    /**
     * Stays 0 until onCreate runs.
     */
    private int screenWidth;
    private final String fragmentTag = "BaseFragment";

    public BaseFragment() {
        context = ApplicationClass.appContext;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width of the default display in pixels; for example, 1080 on a 1080-wide screen.
        screenWidth = size.x;
	}

	@Override
	public void onDestroy() {
        // Releases the root view reference when the fragment is destroyed.
        rootView = null;
		super.onDestroy();
	}

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public abstract String getFragmentTag();
    public abstract boolean onBackPressed();
    public abstract void onEnter();
    public abstract void onExit();

    // The host's names for the same contract.
    public void setMode(int mode) { setDisplayMode(mode); }
    public String getStackTag() { return getFragmentTag(); }
    public boolean handleBackPressed() { return onBackPressed(); }
    public void refresh() { onEnter(); }
    public void showRetry() { onExit(); }

    /**
     * Transition types 1 to 4 slide the fragment's translationX over 400 ms; with screenWidth
     * 1080, type 1 animates from 1080 to 0 and type 2 from 0 to -1080.
     */
    protected Animator createSlideAnimator(int transitionType) {
        AnimatorSet transitionAnimSet = null;
        Animator moveAnimator = null;
        switch (transitionType) {
            // slide in from the right edge
            case 1:
                moveAnimator = ObjectAnimator.ofFloat(this, "translationX", screenWidth, 0);
                break;

            // slide out to the left edge
            case 2:
                moveAnimator = ObjectAnimator.ofFloat(this, "translationX", 0, -screenWidth);
                break;

            // slide in from the left edge
            case 3:
                moveAnimator = ObjectAnimator.ofFloat(this, "translationX", -screenWidth, 0);
                break;

            // slide out to the right edge
            case 4:
                moveAnimator = ObjectAnimator.ofFloat(this, "translationX", 0, screenWidth);
                break;

            default:
                // Any type outside 1 to 4 returns null, so callers must handle a null animator.
                return transitionAnimSet;
        }

        moveAnimator.setDuration(400);
        moveAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        List<Animator> animatorItems = new ArrayList<>();
        animatorItems.add(moveAnimator);
        // After a slide-out to the left, a zero-duration step plays second and puts translationX
        // back at 0.
        if (transitionType == 2) {
            animatorItems.add(ObjectAnimator.ofFloat(this, "translationX", 0, 0).setDuration(0));
        }

        transitionAnimSet = new AnimatorSet();
        transitionAnimSet.playSequentially(animatorItems);

        return transitionAnimSet;
    }

}
