/*
 * Keeps one lazily built effect thumbnail per effect index, made from a source bitmap through
 * EffectProcessor, and can fill all 50 slots on a background thread. getThumbnail and
 * preloadThumbnails share the static array. Slots are keyed only by index, so initCache must clear
 * them before thumbnails of a new source can appear.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public abstract class EffectThumbCache {
	static public Bitmap[] thumbCache;

	/**
	 * If the effect throws, this returns the source itself and leaves the slot empty, so the next
	 * call tries again.
	 */
	static synchronized public Bitmap getThumbnail(Context context, Bitmap srcBmp, int effect_no, boolean cloned) {
		Bitmap thumbBmp = null;
		
		if (thumbCache == null) {
			initCache();
		}
		
		Bitmap cachedBitmap = thumbCache[effect_no]; 
		
		if (cachedBitmap == null) {
			if (srcBmp == null)
				return null;
			try {
				cachedBitmap = EffectProcessor.applyEffect(context, srcBmp, effect_no, true);
			}
			catch (Exception ex) {
				Log.e("PhotoApp", "Error: Make effect thumb [" + effect_no + "]");
				return srcBmp;
			}
			thumbCache[effect_no] = cachedBitmap;
		}
		
		if (cachedBitmap != null) {
			if (cloned)
				thumbBmp = cachedBitmap.copy(cachedBitmap.getConfig(), true);
			else
				thumbBmp = cachedBitmap;
		}
		else
			return srcBmp;
		return thumbBmp;
	}

	static public void initCache() {
		thumbCache = new Bitmap[50];
		for (int i=0; i<50; i++)
			thumbCache[i] = null;
	}
	
	static public void preloadThumbnails(final Context context, final Bitmap srcBmp) {
		new Thread(new Runnable() {
			public void run() {
				for (int i=0; i<50; i++) {
					// getThumbnail makes the cache and fills the slot itself; a failed effect
					// leaves it empty.
					if (thumbCache == null || thumbCache[i] == null)
						getThumbnail(context, srcBmp, i, false);
				}
			}
		}).start();
	}
}
