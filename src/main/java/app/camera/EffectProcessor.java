/*
 * Maps an effect index from 0 to 49 onto one call into HImageUtils, each with a fixed filter code
 * and, for some indices, a fixed strength or the shared mask bitmap, and returns that call's
 * result. Callers can ask for a copy first, so the effect works on a new bitmap rather than the
 * one passed in. The mask is the only state here, held in a static field that setMaskBitmap
 * writes. EffectThumbCache calls applyEffect with cloning on to fill 50 cache slots, one per index
 * handled here.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;

import com.selsara.Common.HImageUtils;

public abstract class EffectProcessor {
	/**
	 * Shared by all calls and threads; it holds whatever was last passed to setMaskBitmap, or null
	 * if that was never called.
	 */
	static Bitmap maskBitmap; 
	
	/**
	 * Index 0 and any index outside 0 to 49 return the input, or its copy, unchanged, because the
	 * switch has no default case. For the rest, the result is whatever HImageUtils returns for
	 * that index.
	 */
	public static Bitmap applyEffect(Context context, Bitmap bmp, int effect_no, boolean cloned) {
		// When cloned is false, the caller's own bitmap object is what gets handed to HImageUtils.
		Bitmap bgBitmap = bmp;
		if (cloned)
			bgBitmap = bmp.copy(bmp.getConfig(), true);
	
		// This also returns null when the caller passed a null bitmap with cloned false.
		if (bgBitmap == null)
			return null;
		
		// Several indices share one filter code and differ only in strength: 17 to 19 use
		// strengths 30, 60 and 90, and 14 and 15 use 120 and 150.
		switch (effect_no) {
		case 0:
			// Index 0 is the no-effect slot and hands back the bitmap untouched.
			break;
		case 1:
			bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 2);
			break;
		case 2:
			bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 3, 50);
			break;
		case 3:
			bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 43);
			break;
		case 4: 
			bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 44);
			break;
		case 5:
			bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 45);
			break;
		case 6:
			bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 1);
			break;
		case 7:
			bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 32);
			break;
		case 8:
			bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 25);
			break;
		case 9:
			bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 26);
			break;
		case 10:
			bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 40);
			break;
		case 11:
			bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 46);
			break;
		case 12:
			bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 47);
			break;
		case 13:
			bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 12, 20);
			break;
		case 14:
			bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 9, 120);
			break;
		case 15:
			bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 9, 150);
			break;
		case 16:
			// Only index 16 reads the static mask set by setMaskBitmap. It must be set before
			// this effect runs, and it is shared by every caller, including the thumbnail preload
			// thread.
			bgBitmap = HImageUtils.applyEffectWithMask(context, bgBitmap, 20, maskBitmap);
			break;
		case 17:
			bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 15, 30);
    		break;
		case 18:
            bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 15, 60);
            break;
		case 19:
            bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 15, 90);
    		break;
		case 20:
            bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 24, 30);
            break;
		case 21:
		    bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 24, 50);
    		break;
		case 22:
		    bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 18, 20);
		    break;
		case 23:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 23);
            break;
        case 24:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 35);
            break;
        case 25:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 36);
            break;
        case 26:
    		bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 17, 3);
            break;
        case 27:
            bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 17, 5);
            break;
        case 28:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 8);
            break;
        case 29:
    		bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 22, 80);
            break;
        case 30:
            bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 14, 20);
            break;
        case 31:
            bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 14, 40);
            break;
        case 32:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 33);
            break;
        case 33:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 31);
            break;
        case 34:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 29);
            break;
        case 35:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 30);
            break;
        case 36:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 27);
            break;
        case 37:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 39);
            break;
        case 38:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 34);
            break;
        case 39:
            bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 13, 40);
            break;
        case 40:
            bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 13, 50);
            break;
        case 41:
            bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 16, 10);
            break;
        case 42:
            bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 16, 20);
            break;
        case 43:
            bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 19, 20);
            break;
        case 44:
            bgBitmap = HImageUtils.applyEffectWithParam(context, bgBitmap, 19, 40);
            break;
        case 45:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 21);
            break;
        case 46:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 28);
            break;
        case 47:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 37);
            break;
        case 48:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 38);
            break;
        case 49:
            bgBitmap = HImageUtils.applyEffect(context, bgBitmap, 41);
            break;
        }
		return bgBitmap;
	}
	
	/**
	 * The reference is stored as given, with no copy, so the caller still owns the bitmap and must
	 * keep it valid for as long as index 16 may run.
	 */
	public static void setMaskBitmap(Bitmap bmp) {
		maskBitmap = bmp;
	}
}
