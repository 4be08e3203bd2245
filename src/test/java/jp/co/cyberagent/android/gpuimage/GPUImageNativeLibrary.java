package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/**
 * The host's part: GPUImage's native helper ships for Android devices only, so under Robolectric this plain stand-in
 * takes its place. With the EGL stand-in nothing is drawn, so there are no pixels to convert or flip.
 */
public class GPUImageNativeLibrary {
	public static void YUVtoRBGA(byte[] yuv, int width, int height, int[] out) {
	}

	public static void YUVtoARBG(byte[] yuv, int width, int height, int[] out) {
	}

	public static void adjustBitmap(Bitmap bitmap) {
	}
}
