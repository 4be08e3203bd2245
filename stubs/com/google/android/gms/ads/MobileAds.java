// Stands in for the Google Mobile Ads entry point. Nothing to set up: initialize reports back at
// once and the request configuration is not kept.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		listener.onInitializationComplete(new InitializationStatus());
	}

	public static void setRequestConfiguration(RequestConfiguration configuration) {
	}
}
