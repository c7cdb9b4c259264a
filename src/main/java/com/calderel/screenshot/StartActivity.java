/*
 * Splash screen that fades in its text image and closes itself through a delayed finish posted on
 * a Handler; onDestroy drops that pending finish.
 */
package com.calderel.screenshot;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class StartActivity extends Activity{

	private RelativeLayout splashLayout;

	private void startSplashAnimation() {
		splashLayout = (RelativeLayout)this.findViewById(R.id.id_splash_parent);
		splashLayout.setVisibility(View.VISIBLE);
		ImageView splashText = (ImageView)this.findViewById(R.id.id_splash_text);
		
		AnimationSet set = new AnimationSet(true);
		//渐变
		AlphaAnimation fadeAnimation = new AlphaAnimation(0f, 1f);
		// Reverse mode with a repeat count of 2 plays three 1300 ms passes (in, out, in), but the
		// finish at 2600 ms comes after the first two.
		fadeAnimation.setDuration(1300L);
		fadeAnimation.setRepeatMode(Animation.REVERSE);
	    fadeAnimation.setRepeatCount(2);
		set.addAnimation(fadeAnimation);
	
		splashText.startAnimation(set);
		//2.6秒后关闭这个activity
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				finish();
			}
		}, 2600L);
	}
	
	/**
	 * Initialised when the activity is constructed, so it exists before onCreate uses it even
	 * though it is declared below.
	 */
	private Handler handler = new Handler();
    
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startSplashAnimation();
    }
    
    @Override
    protected void onDestroy() {
      // Passing null removes every pending callback, so the delayed finish cannot run after
      // destruction.
      handler.removeCallbacksAndMessages(null);
      super.onDestroy();
    }
}
