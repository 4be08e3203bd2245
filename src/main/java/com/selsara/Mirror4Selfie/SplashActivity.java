package com.selsara.Mirror4Selfie;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.core.view.r0_2;

import com.google.firebase.analytics.FirebaseAnalytics;

import res.Anims;
import res.Layouts;
import res.ViewIds;

import java.lang.ref.WeakReference;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends androidx.appcompat.app.c_2 {
	/**
	 * Message 1 re-sends itself every 200 ms. Pending copies are removed first, so at most one
	 * stays queued.
	 */
	static class SplashHandler extends Handler {
		SplashActivity activity;
		public SplashHandler(SplashActivity activity) {
			this.activity = activity;
			new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			activity.handler.removeMessages(msg.what);
			try {
				switch (msg.what) {
					case 1:
						sendEmptyMessageDelayed(1, 200);
						break;
				}
			} catch (Exception ignored) {}
		}
	}

    private int getDelayMillis() {
        return 1000;
    }

    private void proceed() {
        openMain();
    }

    /**
     * The main screen opens after 1000 ms unless the back key opens it first.
     */
    private void scheduleProceed() {
         SplashActivity activity = this;
         handler.postDelayed(activity::proceed, getDelayMillis());
    }

    private void openMain() {
        // Stops the message 1 loop before leaving the splash.
        handler.removeMessages(1);
        CameraHelper.prepareLaunch(this);

        androidx.core.app.b_2.p(this);

        Intent intent = new Intent(this, CozyMirror.class);
        startActivity(intent);
        overridePendingTransition(Anims.enter, Anims.exit);
    }	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.splash);		

		final View contentView = findViewById(ViewIds.mainLayout);
		
        // WindowInsets.Type exists only from API 30; older devices keep the layout's own margins.
        if (Build.VERSION.SDK_INT >= 30) {
			contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					CameraHelper.bottomInset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
					int statusBarHeight = insets.getInsets(r0_2.m_2.f()).top;
					int cutoutHeight = insets.getInsets(WindowInsets.Type.displayCutout()).top;
					Log.d("selsara", "Status Bar Height = " + statusBarHeight + ", Display Cut Out Height = " + cutoutHeight);
					// The larger of the two wins, e.g. status bar 24 px and cutout 32 px gives a
					// 32 px top margin.
					CameraHelper.topInset = Math.max(statusBarHeight, cutoutHeight);

            		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            		marginParams.topMargin = CameraHelper.topInset;
            		// When the navigation bar is hidden, no bottom margin is reserved.
            		if (! CameraHelper.bottomInsetHidden) marginParams.bottomMargin = CameraHelper.bottomInset;
					contentView.setLayoutParams(marginParams);
					return insets;
				}
			});
        }

        this.analytics = FirebaseAnalytics.getInstance(this);

        // Counts splash launches, in the shared state.
        CameraHelper.runCount++;
		Log.d("selsara", "CozyCommon : mRunCount = " + CameraHelper.runCount);

        handler = new SplashHandler(this);
        scheduleProceed();
    }
    
	// Called when a key is released.
	@Override
	public boolean onKeyUp(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			openMain();
			return true;
		} else {
			return false;
		}
	}    
    FirebaseAnalytics analytics;
    private SplashHandler handler;
}
