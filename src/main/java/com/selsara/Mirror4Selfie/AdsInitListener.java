package com.selsara.Mirror4Selfie;

import X0.c_2;

import android.util.Log;

/**
 * Receives the MobileAds.initialize() result; it only logs, and the parent is unused.
 */
class AdsInitListener implements c_2 {
    AdsInitListener(CozyMirror parent) {
    }

    @Override
    public void a(X0.b_2 initializationStatus) {
        Log.d("selsara", "### MobileAds.initialize() OK");
    }
}
