// Stands in for the Google Mobile Ads banner size. Only the height (in dp) is kept, as callers
// read only the pixel height.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(50);	// 320 x 50 dp

	private final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}

	// The anchored adaptive banner here is always 50 dp high, whatever the width.
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
		return new AdSize(50);
	}

	public int getHeightInPixels(Context context) {
		return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
	}
}
