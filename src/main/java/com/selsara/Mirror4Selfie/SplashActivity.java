/*
 * Shows a splash layout for 1000 ms, then opens CozyMirror with custom enter and exit animations
 * and finishes itself; releasing Back opens it at once. On Android 11 and later it stores the
 * navigation bar and top insets in CameraHelper and uses them as layout margins. It also counts
 * each creation in CameraHelper.runCount.
 */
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

import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends androidx.appcompat.app.AppCompatActivity {
	static class SplashHandler extends Handler {
		SplashActivity activity;
		public SplashHandler(SplashActivity activity) {
			this.activity = activity;
			new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// Clearing the same code first means at most one message 1 is ever queued while it
			// reposts itself every 200 ms.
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

    private void scheduleProceed() {
         // The delay comes from getDelayMillis, so openMain runs 1000 ms after onCreate unless
         // Back triggers it sooner.
         handler.postDelayed(this::proceed, getDelayMillis());
    }

    private void openMain() {
        // Drops the delayed proceed and the message 1 loop, so the main screen opens only once.
        handler.removeCallbacksAndMessages(null);
        CameraHelper.prepareLaunch(this);

        // The splash is finished before the main screen is started, so Back from CozyMirror does
        // not return here.
        androidx.core.app.ActivityCompat.finishAfterTransition(this);

        Intent intent = new Intent(this, CozyMirror.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);		

		final View contentView = findViewById(R.id.mainLayout);
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					// The top inset is the larger of the status bar and the display cutout, so 63
					// px and 80 px give 80 px.
					CameraHelper.bottomInset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
					int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
					int cutoutHeight = insets.getInsets(WindowInsets.Type.displayCutout()).top;
					Log.d("selsara", "Status Bar Height = " + statusBarHeight + ", Display Cut Out Height = " + cutoutHeight);
					CameraHelper.topInset = Math.max(statusBarHeight, cutoutHeight);

            		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            		marginParams.topMargin = CameraHelper.topInset;
            		// The bottom margin is applied only when CameraHelper.bottomInsetHidden is
            		// false.
            		if (! CameraHelper.bottomInsetHidden) marginParams.bottomMargin = CameraHelper.bottomInset;
					contentView.setLayoutParams(marginParams);
					return insets;
				}
			});
        }

        this.analytics = FirebaseAnalytics.getInstance(this);

        CameraHelper.runCount++;
		Log.d("selsara", "CozyCommon : mRunCount = " + CameraHelper.runCount);

        // Created before scheduleProceed, which posts through it.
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
