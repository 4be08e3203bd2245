/*
 * Receives the callback that fires when ads SDK initialization completes and only writes a debug
 * log line; the constructor ignores its argument and keeps no state.
 */
package com.selsara.Mirror4Selfie;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import android.util.Log;

class AdsInitListener implements OnInitializationCompleteListener {
    AdsInitListener(CozyMirror parent) {
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        Log.d("selsara", "### MobileAds.initialize() OK");
    }
}
