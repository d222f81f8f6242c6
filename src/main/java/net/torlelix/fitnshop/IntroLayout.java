/*
 * Shows a splash layer that stays for a set time, then fades out and hides itself. When the
 * splash-logo flag is on, the logo is sized to the screen width and centred on a light-gray
 * background. startDisplayTimer posts a delayed message whose handler starts the alpha animation.
 * The animation listener reports start and end to an optional FadeListener and sets the view GONE
 * at the end. A pending timer is cancelled when the view leaves its window and posted again when
 * it returns.
 */
package net.torlelix.fitnshop;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fitnshop.fixou.R;

public class IntroLayout extends RelativeLayout implements Animation.AnimationListener {

    /**
     * Fade callbacks: onFadeStart when the fade-out begins, onFadeEnd after the view has been
     * hidden.
     */
    public static interface FadeListener {
        public void onFadeStart();
        public void onFadeEnd();
    }

    private final String           logTag             = "IntroLayout";

    private final int              backgroundColor    = 0xfff4f4f4; // light gray        

    /**
     * Share of the screen width taken by the logo.
     */
    private final float scaleFactor           = 0.6f;
    private final int              fadeOutDuration    = 1000;
    private final float            startAlpha         = 1.0f;
    private final float            endAlpha           = 0.0f;

    /**
     * Wait before the fade starts, in milliseconds; it stays at the 1000 ms fade length until
     * setDisplayTime changes it.
     */
    private long                   displayTime        = fadeOutDuration;

    private final int              msgFadeOut         = 99;
    
    private AlphaAnimation              fadeAnimation;   

    private FadeListener fadeListener;

    /**
     * Set only when detaching cancels a pending fade message, so reattaching restarts the timer in
     * just that case.
     */
    private boolean displayTimerStoppedOnDetach;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so the fade
     * starts on that thread.
     */
    private Handler                mAnimationHandler  = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg != null && msg.what == msgFadeOut) {
                Log.d(logTag, "mAnimationHandler - MSG_ALPHA_FADE_OUT_ANIMATION");
                IntroLayout.this.startAnimation(fadeAnimation);
            }
        }
    };

    public IntroLayout(Context context) {
        super(context);
        initView(context);
    }

    public IntroLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
        
    private void initView(Context context){

        View layout = inflate(getContext(), R.layout.layout_intro, this);
        if(DeviceUtils.FeatureFlags.useSplashLogo()) {
        	layout.setBackgroundColor(backgroundColor);

            // 화면 너비에 비례하여 로고 크기를 정한다.
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);

            ImageView logoView = (ImageView) layout.findViewById(R.id.logo_imageView);
            Drawable logoDrawable =  ContextCompat.getDrawable(context, R.drawable.splash_logo);
            
            // The logo is 60% of the screen width and keeps the drawable's aspect ratio, e.g. a
            // 1080-pixel-wide screen and a 400×200 drawable give 648×324.
            float widthRatio = scaleFactor * (float) displaySize.x ;
            float heightRatio = ((float)logoDrawable.getIntrinsicHeight() *widthRatio / (float) logoDrawable.getIntrinsicWidth());
            
            RelativeLayout.LayoutParams logoLayoutParam = new RelativeLayout.LayoutParams((int) widthRatio, (int) heightRatio);
            logoLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            logoView.setLayoutParams(logoLayoutParam);
            logoView.setBackground(logoDrawable);

        }
        fadeAnimation = new AlphaAnimation(startAlpha,endAlpha);
        fadeAnimation.setDuration(fadeOutDuration);
        fadeAnimation.setAnimationListener(this);
        // Fill-after keeps the view at alpha 0 once the animation ends instead of snapping back to
        // opaque.
        fadeAnimation.setFillAfter(true);
    }

    public void setDisplayTime(long time) {
        Log.d(logTag, "SetDisplayTime : " + time);
        displayTime = time;
    }

    public void setFadeOutTime(long time) {
        Log.d(logTag, "SetFadeOutTime : " + time);
        // Replaces the 1000 ms duration set in initView on the same animation object.
        fadeAnimation.setDuration(time);
    }

    public void setFadeListener(FadeListener listener) {
        this.fadeListener = listener;
    }

    public void startDisplayTimer(){
        Log.d(logTag, "StartAnimation");
        // Returns at once; the fade begins displayTime ms later, when mAnimationHandler receives
        // the message.
        mAnimationHandler.sendEmptyMessageDelayed(msgFadeOut, displayTime);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (displayTimerStoppedOnDetach) {
            displayTimerStoppedOnDetach = false;
            // The full displayTime is waited again, not the time that was left when the view
            // detached.
            mAnimationHandler.sendEmptyMessageDelayed(msgFadeOut, displayTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only a still-pending message is cancelled; once the fade has started, detaching changes
        // nothing here.
        if (mAnimationHandler.hasMessages(msgFadeOut)) {
            mAnimationHandler.removeMessages(msgFadeOut);
            displayTimerStoppedOnDetach = true;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if(this.fadeListener != null) {
            this.fadeListener.onFadeStart();
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d(logTag, "onAnimationEnd");

        if(animation != null) {
            if(animation.equals(fadeAnimation)) {                
                // Hiding comes before onFadeEnd, so the listener sees the view already GONE.
                this.setVisibility(View.GONE);
                if(this.fadeListener != null) {
                    this.fadeListener.onFadeEnd();
                }   
            }
        }
    }
}
