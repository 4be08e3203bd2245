/*
 * Static bitmap helpers grouped in one place. They cover geometric transforms (rotate, flip, crop,
 * zoom, aspect fitting), rounded corners, GPU effect rendering and background JPEG saving. Every
 * effect entry point checks its input and then funnels into applyEffectFull, which turns a numeric
 * effect id plus integer parameters into a FilterPipeline chain and renders the bitmap through it.
 * The save helpers each create a SaveBitmapTask thread, which writes the JPEG, optionally adds
 * EXIF tags and requests a media scan, then starts the caller's callbacks on another thread. Class
 * loading also tries to load a native library and records the outcome in nativeLoaded.
 */
package com.selsara.Common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import camera.ExifInfo;
import app.camera.MediaScannerHelper;

import android.media.ExifInterface;

import render.FilterPipeline;

import app.filters.BlurScreenFilter;
import app.filters.ContrastFilter;
import app.filters.GradientEdgeFilter;
import filters.GrainFilter;
import app.filters.GreenEmphasisFilter;
import app.filters.InvertFilter;
import filters.MotionBlurFilter;
import app.filters.PixelateCircleFilter;
import app.filters.RedEmphasisFilter;
import app.filters.SobelFilter;
import app.filters.SobelGrayFilter;
import app.filters.SoftToneFilter;
import filters.ThermalFilter;
import filters.TiltShiftFilter;
import app.filters.WarmToneFilter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBilateralBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBalanceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDirectionalSobelEdgeDetectionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLaplacianFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageNonMaximumSuppressionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSmoothToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageThresholdEdgeDetectionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVibranceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWeakPixelInclusionFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Common static utility functions for managing images (Bitmap) 
 */
@SuppressLint("DefaultLocale")
public abstract class HImageUtils {

	/**
	 * Records whether the yuv2rgb library loaded. When false, a call to the native method below
	 * throws UnsatisfiedLinkError, so callers should check this first.
	 */
	public static boolean nativeLoaded = false;

	static {
		// Runs once, when the class is first initialized. Catching Throwable means a missing or
		// unloadable library only leaves the flag false, and class initialization still succeeds,
		// so the Java helpers stay usable.
		try {
			System.loadLibrary( "yuv2rgb");
			nativeLoaded = true;
		} catch (Throwable ex) {
			nativeLoaded = false;
		}
    }
	
	/**
	 * Tag for the Log.d call made after a saved file is handed to the media scanner.
	 */
	static String logTag = "selsara";
	
	
	public static native void YUV2RGBRHV2(Bitmap Bmp, byte[] yuv, boolean rot, boolean flip);
	
	/**
	 * Quarter turn clockwise through rotate, so it returns null on failure just as rotate does.
	 */
	public static Bitmap BmpRotateRight(Bitmap bmpSrc) {
		return rotate(bmpSrc, 90);
	}

	/**
	 * Draws bmpSrc turned a quarter clockwise into bmpDest, which must be h x w, and returns it.
	 */
	public static Bitmap BmpRotateRight(Bitmap bmpSrc, Bitmap bmpDest) {
		// postRotate(90) maps a point (x, y) to (-y, x), which puts the image at negative x, so
		// translating by the source height shifts it back. For a 4x3 source, corner (0, 3) goes to
		// (-3, 0) then (0, 0), and corner (4, 0) goes to (0, 4) then (3, 4), filling a 3x4
		// destination.
		final Matrix m = new Matrix();
		m.postRotate(90);
		m.postTranslate(bmpSrc.getHeight(), 0);
		// No Paint is passed, so there is no bilinear filtering, and any pixels of bmpDest outside
		// the drawn image keep their old values.
		new Canvas(bmpDest).drawBitmap(bmpSrc, m, null);
		return bmpDest;
	}

	public static Bitmap BmpRotateLeft(Bitmap bmpSrc) {
		return rotate(bmpSrc, -90);
	}
	

	/**
	 * Rotates by degrees with filtering. It always returns a new bitmap, or null if creation
	 * fails (typically OutOfMemoryError), so callers must handle null.
	 */
	public static Bitmap rotate(Bitmap source, int degrees) 
	{
		final Matrix m = new Matrix();
		m.postRotate(degrees);
		try {
			// The zero-degree case takes the copy path, so the result is a separate ARGB_8888
			// bitmap and not the source object.
			if (degrees == 0)
				return source.copy(Bitmap.Config.ARGB_8888, false);
			// Filtering is on (last argument true). For 90 or -90 the result is h x w, and other
			// angles grow to the rotated bounding box.
			return Bitmap.createBitmap(
					source, 
					0, 
					0, 
					source.getWidth(), 
					source.getHeight(), 
					m, true);
		} catch (Throwable ex) {
			// Every failure, OutOfMemoryError included, is swallowed here: two gc hints are issued
			// and null goes back to the caller.
			System.gc();
			System.gc();
			return null;
		}

	}
	
	/**
	 * Fire-and-forget save on a background thread, with no EXIF, no media scan and no callbacks,
	 * so a failed write is never reported.
	 */
	public static void saveJpeg(
			Context context, Bitmap bitmap, String path){
		new SaveBitmapTask(
				context, 
				bitmap, 
				path, 
				null, 
				false).start();
	}

	/**
	 * Writes the JPEG on a new thread, then optional EXIF, then a media scan. onSaved or onError
	 * is started on yet another thread, so neither runs on the caller's thread, and either may be
	 * null.
	 */
	public static void saveJpegWithCallbacks(
			Context context, Bitmap bitmap, String path, ExifInfo exifInfo, Runnable onSaved, Runnable onError){
		new SaveBitmapTask(
				context, 
				bitmap, 
				path,
				exifInfo,
				true, onSaved, onError).start();
	}
	
	/**
	 * Thread that writes one bitmap to path when started. The bitmap must stay unrecycled until
	 * run has finished compressing it.
	 */
	public static class SaveBitmapTask extends Thread{
		private final Context context;
		private final Bitmap bitmap; 
		private final String path; 
		private final ExifInfo exifInfo;
		private final boolean scanMedia;
		/**
		 * Assigned at the start of run, so it stays null until the thread has begun.
		 */
		File file;
		Runnable onSavedAction = null;
		Runnable onErrorAction = null;

		/**
		 * Variant without callbacks, so both actions stay null.
		 */
		SaveBitmapTask(
				Context ctx, 
				Bitmap bmp, 
				String savePath, 
				ExifInfo info,
				boolean scan){
			context = ctx;
			bitmap = bmp;
			path = savePath;
			exifInfo = info;
			scanMedia = scan;
		}

		SaveBitmapTask(
				Context ctx, 
				Bitmap bmp, 
				String savePath, 
				ExifInfo info,
				boolean scan,
				Runnable onDone, 
				Runnable onError){
			context = ctx;
			bitmap = bmp;
			path = savePath;
			exifInfo = info;
			scanMedia = scan;
			onSavedAction = onDone;
			onErrorAction = onError;
		}
		
		@Override
		public void run() {
			file = new File(path);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				// Quality 100 is the highest JPEG setting.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				// The stream is closed before ExifInterface reopens the file by path, so the JPEG is
				// complete on disk. The second close in finally has no effect on an already closed
				// FileOutputStream.
				out.close();
				// Problems writing EXIF are only printed. They do not start onError, and the JPEG
				// already on disk is kept. Orientation is written as its decimal text.
				if (exifInfo != null) {
					try {
						ExifInterface exif = new ExifInterface(path);
						exif.setAttribute(
								ExifInterface.TAG_ORIENTATION, "" + exifInfo.getOrientation());
						exif.setAttribute(
								ExifInterface.TAG_DATETIME, exifInfo.formatTime());
						exif.setAttribute(ExifInterface.TAG_MAKE, exifInfo.make);
						exif.setAttribute(ExifInterface.TAG_MODEL, exifInfo.model);
						exif.saveAttributes();
					} catch (Exception e){
						e.printStackTrace();
					}
				}
				// Only the callback variant sets scanMedia, so files written through saveJpeg are
				// not scanned here.
				if (scanMedia) {
					scanFile(context, file.getAbsolutePath());
					Log.d(logTag, file.toString());
				}
				// Starts only after the file is written and any EXIF step has finished, on a
				// thread of its own.
				if (onSavedAction != null)
					new Thread(onSavedAction).start();
			} catch (Exception e) {
				// I/O failures, such as a missing directory, land here. Errors such as
				// OutOfMemoryError are not caught by this clause, so they end the thread without
				// either callback.
				if (onErrorAction != null)
					new Thread(onErrorAction).start();
			} finally {
				// Covers the paths where an exception skipped the close inside the try block.
				if (out != null){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
    
	
	/**
	 * Null or recycled input yields null rather than an exception. A failed rotation also yields
	 * null.
	 */
	public static Bitmap rotateLeft(Bitmap bmp){
		return (bmp != null 
				&& !bmp.isRecycled()) ? BmpRotateLeft(bmp) : null; 
	}
	
	public static Bitmap rotateRight(Bitmap bmp){
		return (bmp != null 
				&& !bmp.isRecycled()) ? BmpRotateRight(bmp) : null; 
	}

	/**
	 * Input that is null or has a zero side is returned as is, not copied. Otherwise the source is
	 * painted through a clamped shader into a fresh ARGB_8888 bitmap, so the area outside the
	 * rounded rectangle stays transparent. rx is the corner radius in pixels on both axes, and an
	 * rx of 0 gives a plain copy.
	 */
	public static Bitmap roundCorners(final Bitmap bmp, float rx){
	    if(bmp == null || (bmp.getWidth() == 0) || (bmp.getHeight() == 0))
	    	return bmp;
	    Bitmap output = Bitmap.createBitmap(
	    		bmp.getWidth(), 
	    		bmp.getHeight(), 
	    		Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	 
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    BitmapShader shader = new BitmapShader (
	    		bmp,  
	    		Shader.TileMode.CLAMP, 
	    		Shader.TileMode.CLAMP);
	    paint.setShader(shader);
	    final RectF rectF = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
	    canvas.drawRoundRect(rectF, rx, rx, paint);
	    return output;
	}

	
	/**
	 * Derives a decode sample size from the bounds in options, which must already hold outWidth
	 * and outHeight, as after an inJustDecodeBounds decode. It truncates the square root of the
	 * area ratio, raises 3 to 4 and caps at 4. For example, 4000x3000 against 1000x750 gives
	 * sqrt(16) = 4, and 3000x2000 against 1000x1000 gives sqrt(6), truncated to 2. An image no
	 * larger than the request gets 1.
	 */
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int s = 1;
		if (options.outHeight * options.outWidth > reqWidth * reqHeight) {
			s = (int) Math.sqrt(
					options.outHeight * options.outWidth / (double) (reqWidth * reqHeight));
			if (s == 1 
					&& s > (int)((reqWidth * reqHeight) * 1.5)){
				s = 2;
			}
			// BitmapFactory rounds inSampleSize down to a power of two, so 3 would act as 2.
			// Raising it to 4 turns 3000x3000 against 1000x1000 into 750x750 rather than
			// 1500x1500.
			if (s == 3) 
				s = 4;
		}
		if (s > 4)
			s = 4;
		return s;
	}

    /**
     * A scale of -1 mirrors that axis. createBitmap re-places the transformed result at the
     * origin, so the output has the same size as src.
     */
    public static Bitmap flip(Bitmap src, boolean horizontal, boolean vertical) {
    	
    	final Matrix matrix = new Matrix();
    	matrix.postScale(
    			horizontal ? -1: 1, 
    			vertical ? -1 : 1, 
    			src.getWidth()/2f, 
    			src.getHeight()/2f);
    	
    	return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    	
    }

    /**
     * Asks the system to delete the given MediaStore items through its confirmation UI, and the
     * user's answer arrives in the activity's onActivityResult with requestCode. Below Android 11
     * (API 30) the method returns without doing anything and without an error.
     */
    public static void requestDelete(
    		Activity activity, Uri[] uriList, int requestCode)
    				throws IntentSender.SendIntentException {

    	final ContentResolver contentResolver = activity.getContentResolver();
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    		final List<Uri> uris = new ArrayList<Uri>();
    		// createDeleteRequest takes a Collection, so the array is first copied into a list.
    		Collections.addAll(uris, uriList);
    		final PendingIntent pi = MediaStore.createDeleteRequest(
    				contentResolver, uris);
    		activity.startIntentSenderForResult(
    				pi.getIntentSender(), 
    				requestCode, 
    				null, 0, 0, 0, null);
    	}
    }

    public static Bitmap flipHorizontal(Bitmap source){
    	return flip(source, true, false);
    }

    public static Bitmap flipVertical(Bitmap source){
    	return flip(source, false, true);
    }
    
	/**
	 * Maps position 0..100 linearly onto min..max, so position 50 with 0 and 1 gives 0.5. Values
	 * outside 0..100 extrapolate, and the math is done in float, so nothing is truncated.
	 */
	protected static float interpolate(int position, float min, float max){
		return min + ((max - min) * position / 100);
	}
    
    /**
     * param1 and param2 are 0 and there is no mask, so parameterized effects get their zero
     * setting; for example, effect 10 gets brightness -0.5.
     */
    public static Bitmap applyEffect(
    		final Context context, 
    		final Bitmap bitmap, 
    		final int effect){
    	if ((bitmap == null) || bitmap.isRecycled())
    		return null;
    	return applyEffectFull(context, bitmap, effect, 0, 0, null);
    }
    
    /**
     * param2 is 0 here, which matters only for effect 11.
     */
    public static Bitmap applyEffectWithParam(
    		final Context context, 
    		final Bitmap bitmap, 
    		final int effect,
    		final int param){
    	if ((bitmap == null) || bitmap.isRecycled())
    		return null;
    	return applyEffectFull(context, bitmap, effect, param, 0, null);
    }
    
    public static Bitmap applyEffectWithTwoParams(
    		final Context context, 
    		final Bitmap bitmap, 
    		final int effect,
    		final int param1,
    		final int param2){
    	if ((bitmap == null) || bitmap.isRecycled())
    		return null;
    	return applyEffectFull(context, bitmap, effect, param1, param2, null);
    }

    // Builds a filter pipeline for the given effect id and renders the bitmap through it
    public static Bitmap applyEffectFull(
    		final Context context, 
    		final Bitmap bitmap, 
    		final int effect,
    		final int param1,
    		final int param2,
    		final Bitmap mask){
    	// Each call builds its own FilterPipeline and releases it before returning, so no pipeline
    	// is reused between calls.
    	if ((bitmap == null) || bitmap.isRecycled())
    		return null;
    	FilterPipeline pipeline = new FilterPipeline(context);
      // Ids 1 to 47 each add one or more filters, and any other id adds none. Only effect 11 reads
      // param2 and only effect 20 reads mask. Effects 28, 30, 32, 33, 37, 38 and 40 pass the
      // bitmap's pixel size to their filter.
      switch (effect){
        case  1: pipeline.addFilter(new InvertFilter());
                 break;
        case  2: pipeline.addFilter(new GPUImageGrayscaleFilter());
                 break;
        case  3: GPUImageSaturationFilter sf = new GPUImageSaturationFilter();
                 // param1 50 gives saturation 1.0, 0 gives 0 and 100 gives 2.0.
                 sf.setSaturation(param1 / 100f * 2f);
                 pipeline.addFilter(sf);
                 break;
        case  4: pipeline.addFilter(new GPUImageSepiaToneFilter());
                 break;
        case  5: pipeline.addFilter(new GPUImageColorInvertFilter());
                 break;
        case  6: pipeline.addFilter(new BlurScreenFilter());
                 break;
        case  7: pipeline.addFilter(new GPUImageEmbossFilter());
                 break;
        case  8: pipeline.addFilter(new GPUImageSharpenFilter(1f));
                 break;
        case  9: ContrastFilter cf = new ContrastFilter();
                 // Two linear pieces that meet at 1.0 when param1 is 100. Below that, 0 gives 0.3
                 // and 50 gives 0.65; from 100 upward, 200 gives 4.0.
                 if (param1 < 100)
                     cf.setContrast(param1 * 0.7f / 100f + 0.3f);
                 else cf.setContrast((param1 - 100) * 3f / 100f + 1.0f);
                 pipeline.addFilter(cf);
                 break;
        case  10:GPUImageBrightnessFilter bf = new GPUImageBrightnessFilter();
                 // param1 100 gives 0, while 0 gives -0.5 and 200 gives 0.5.
                 bf.setBrightness(1f * param1 / 200.0f - 0.5f);
                 pipeline.addFilter(bf);
                 break;
        case  11:GPUImageContrastFilter bcf = new GPUImageContrastFilter();
                 // Brightness comes from param1 and contrast from param2, using the same mappings
                 // as effects 10 and 9. The pipeline runs brightness, then contrast.
                 pipeline.addFilter(new GPUImageBrightnessFilter(1f * param1 / 200.0f - 0.5f));
                 if (param2 < 100)
                     bcf.setContrast(param2 * 0.7f / 100f + 0.3f);
                 else bcf.setContrast((param2 - 100) * 3f / 100f + 1.0f);
                 pipeline.addFilter(bcf);
                 break;
        case  12:GPUImageExposureFilter ef = new GPUImageExposureFilter();
                 // Ten times param1 / 100, so 50 gives exposure 5 and 0 gives 0.
                 ef.setExposure(10f * param1 / 100f);
                 pipeline.addFilter(ef);
                 break;
        case  13:GPUImageGammaFilter gf = new GPUImageGammaFilter();
                 // param1 100 gives gamma 1.0, and 50 gives 0.5.
                 gf.setGamma(param1 / 100f);
                 pipeline.addFilter(gf);
                 break;
        case  14:GPUImagePosterizeFilter pf = new GPUImagePosterizeFilter();
                 // param1 is used directly as the number of color levels.
                 pf.setColorLevels(param1);
                 pipeline.addFilter(pf);
                 break;
        case  15:GPUImageHueFilter hf = new GPUImageHueFilter();
                 // param1 is a percentage of a full turn: 25 gives 90 degrees and 100 gives 360.
                 hf.setHue(param1 / 100f * 360f);
                 pipeline.addFilter(hf);
                 break;
        case  16:GPUImageGaussianBlurFilter smf = new GPUImageGaussianBlurFilter();
                 // param1 100 gives blur size 5, and 20 gives 1.
                 smf.setBlurSize(param1 / 100f * 5f);
                 pipeline.addFilter(smf);
                 break;
        case  17:GPUImagePixelationFilter pixf = new GPUImagePixelationFilter();
                 // Integer division happens before the call, so 15 gives 7, and 0 or 1 gives 0.
                 pixf.setPixel(param1 / 2);
                 pipeline.addFilter(pixf);
                 break;
        case  18:GPUImageSwirlFilter swf = 
                    new GPUImageSwirlFilter(
                        .5f, 1.0f,
                        new PointF(.5f, .5f));
                // param1 50 gives radius 0.5, while the angle stays 1.0 and the center stays at
                // (0.5, 0.5).
                swf.setRadius(param1/100f);
                pipeline.addFilter(swf);
                break;
        case  19:GrainFilter gf2 = new GrainFilter();
                // Grain size and noise level both scale with param1: 100 gives 0.06 and 0.01, and
                // 50 gives 0.03 and 0.005.
                gf2.setGrainSize( param1 / 100f * .06f);
                gf2.setNoiseLevel(param1 / 100f * .01f);
                pipeline.addFilter(gf2);
                break;
        case  20:GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
                // mask is non-null only when called through applyEffectWithMask. Every other
                // entry point passes null here.
                lookupFilter.setBitmap(mask);
                pipeline.addFilter(lookupFilter);
                break;
        case  21:GPUImageHazeFilter hazeFilter = new GPUImageHazeFilter();
                pipeline.addFilter(hazeFilter);
                break;
        case  22:GPUImageVibranceFilter vf = new GPUImageVibranceFilter();
                // Vibrance runs 0..1 through interpolate, so 30 gives 0.3.
                vf.setVibrance(interpolate(param1, 0f, 1f));
                pipeline.addFilter(vf);
                break;
        case  23:pipeline.addFilter(new GPUImageMonochromeFilter());
                break;
        case  24:GPUImageColorBalanceFilter cbf = new GPUImageColorBalanceFilter();
        		 float[] c = new float[3];
        		 // param1 is integer-divided before interpolation, so the three midtone values
        		 // step down: param1 90 gives 0.9, 0.45 and 0.3.
        		 c[0] = interpolate(param1, 0f, 1f);
        		 c[1] = interpolate(param1 / 2, 0f, 1f);
        		 c[2] = interpolate(param1 / 3, 0f, 1f);
                cbf.setMidtones(c);
                pipeline.addFilter(cbf);
                break;
        case  25:pipeline.addFilter(new SoftToneFilter());
                break;
        case  26:pipeline.addFilter(new WarmToneFilter());
                break;
        case  27:pipeline.addFilter(new GPUImageVignetteFilter());
                break;
        case  28:GradientEdgeFilter gef = new GradientEdgeFilter();
                // The app's resolution-based filters take the source bitmap's pixel size; the
                // GPUImage ones take it from their output size.
                gef.setResolution(bitmap.getWidth(), bitmap.getHeight());
                pipeline.addFilter(gef);
                break;
        case  29:GPUImageLaplacianFilter laf = new GPUImageLaplacianFilter();
                pipeline.addFilter(laf);
                break;
        case  30:MotionBlurFilter mbf = new MotionBlurFilter();
                mbf.setResolution(bitmap.getWidth(), bitmap.getHeight());
                pipeline.addFilter(mbf);
                break;
        case  31:GPUImageGaussianBlurFilter bbf = new GPUImageGaussianBlurFilter();
                pipeline.addFilter(bbf);
                break;
        case  32:TiltShiftFilter tsf = new TiltShiftFilter();
                tsf.setResolution(bitmap.getWidth(), bitmap.getHeight());
                pipeline.addFilter(tsf);
                break;
        case  33:PixelateCircleFilter pcf = new PixelateCircleFilter();
                pcf.setResolution(bitmap.getWidth(), bitmap.getHeight());
                pipeline.addFilter(pcf);
                break;
        case  34:GPUImageCrosshatchFilter chf = new GPUImageCrosshatchFilter();
                pipeline.addFilter(chf);
                break;
        case  35:GPUImageThresholdEdgeDetectionFilter edgeFilter = new GPUImageThresholdEdgeDetectionFilter();
                pipeline.addFilter(edgeFilter);
                break;
        case  36:GPUImageToonFilter toonf = new GPUImageToonFilter();
                pipeline.addFilter(toonf);
                break;
        case  37:SobelFilter sef = new SobelFilter();
                sef.setResolution(bitmap.getWidth(), bitmap.getHeight());
                pipeline.addFilter(sef);
                break;
        case  38:SobelGrayFilter segf = new SobelGrayFilter();
                segf.setResolution(bitmap.getWidth(), bitmap.getHeight());
                pipeline.addFilter(segf);
                break;
        case  39:GPUImageSmoothToonFilter smoothToonFilter = new GPUImageSmoothToonFilter();
                pipeline.addFilter(smoothToonFilter);
                break;
        case  40:BlurScreenFilter beif = new BlurScreenFilter();
                beif.setResolution(bitmap.getWidth(), bitmap.getHeight());
                pipeline.addFilter(beif);
                break;
        case  41:GPUImageSketchFilter skf = new GPUImageSketchFilter();
                pipeline.addFilter(skf);
                break;
        // A plain GPUImageFilter passes the image through unchanged, so effect 42 renders an
        // unaltered copy.
        case  42:GPUImageFilter passThroughFilter = new GPUImageFilter();
                pipeline.addFilter(passThroughFilter);
                break;
        case  43:RedEmphasisFilter ref = new RedEmphasisFilter();
                pipeline.addFilter(ref);
                break;
        case  44:GreenEmphasisFilter gref = new GreenEmphasisFilter();
                pipeline.addFilter(gref);
                break;
        case  45:// Canny edges: gray, blur, gradient, thinning to the local maxima, then only
                // pixels with enough edge around them stay white.
                pipeline.addFilter(new GPUImageGrayscaleFilter());
                pipeline.addFilter(new GPUImageGaussianBlurFilter());
                pipeline.addFilter(new GPUImageDirectionalSobelEdgeDetectionFilter());
                pipeline.addFilter(new GPUImageNonMaximumSuppressionFilter());
                pipeline.addFilter(new GPUImageWeakPixelInclusionFilter());
                break;
        case  46:ThermalFilter thermalFilter = new ThermalFilter();
                pipeline.addFilter(thermalFilter);
                break;
        case  47:// Cartoon: edge-preserving smoothing, then flat color levels with dark outlines.
                pipeline.addFilter(new GPUImageBilateralBlurFilter());
                pipeline.addFilter(new GPUImageToonFilter());
                break;
      }
      // The input is set only after the chain is complete, and the pipeline is released right
      // after process returns its bitmap.
      pipeline.setInput(bitmap);
      final Bitmap result = pipeline.process();
      pipeline.release();
      return result;
    }
    
    public static Bitmap applyEffectWithMask(
    		final Context context, 
    		final Bitmap bitmap, 
    		final int effect,
    		final Bitmap mask){
    	// Unlike the other entry points, a null mask also returns null, because only this path
    	// supplies effect 20's lookup bitmap.
    	if ((bitmap == null) 
    			|| (mask == null)
    			|| bitmap.isRecycled())
    		return null;
    	return applyEffectFull(context, bitmap, effect, 0, 0, mask);
    }

    /**
     * Takes a w x h window from the middle; for 1000x800 and 600x600 the window starts at (200,
     * 100).
     */
    public static Bitmap cropCenter(Bitmap bmp, int w, int h) {
    	return cropAt(bmp, w, h, true, true);
    }
    
    /**
     * A side that is not centered starts at 0, so the crop sits at the left or top edge. w and h
     * must fit inside bmp; otherwise x or y goes negative or the window overruns, and createBitmap
     * throws IllegalArgumentException. When a difference is odd, integer division leaves the extra
     * pixel on the right or bottom.
     */
    public static Bitmap cropAt(
    		Bitmap bmp,
    		int w, 
    		int h, 
    		boolean centerHorizontal, 
    		boolean centerVertical) {
    	int x = 0;
    	int y = 0;
    	int width = bmp.getWidth();
    	int height = bmp.getHeight();
        if (centerHorizontal)
        	x = (width - w) / 2;
        if (centerVertical)
        	y = (height - h) / 2;
        return Bitmap.createBitmap(bmp, x, y, w, h);
    }
	
	/**
	 * Returns the names, not full paths, of the files in dir whose upper-cased name ends in JPG,
	 * GIF or PNG, sorted in reverse string order. It returns null when dir does not exist, cannot
	 * be listed, or holds no matching name, never an empty list. For b.jpg, a.png and c.txt it
	 * returns [b.jpg, a.png].
	 */
	public static ArrayList listImageFiles(Context context, String dir){
		ArrayList files = new ArrayList();
		File f = new File(dir);
		if (!f.exists())
			return null;
		String[] list = f.list();
		if (list == null)
			return null;
		if (list.length > 1)
			Arrays.sort(list, new Comparator() {
				public int compareReversed(final String lhs, final String rhs) {
					return (lhs.compareTo(rhs)) * -1;
				}
				@Override
				public int compare(final Object o1, final Object o2) {
					return compareReversed((String)o1, (String)o2);
				}
			});
		files = new ArrayList(Arrays.asList(list));
		ArrayList nonImages = new ArrayList();
		for (Object s: files){
			String ts = ((String)s).toUpperCase();
			// The test looks only at the last three characters, case-insensitively, and needs no
			// dot before them.
			if (ts.endsWith("JPG") 
					|| ts.endsWith("GIF")
					|| ts.endsWith("PNG"))
				continue;
			nonImages.add(s);
		}
		// Non-images are collected first and removed in a second loop, because removing from files
		// during its for-each loop would throw ConcurrentModificationException.
		for (Object s: nonImages){
			try {
				files.remove(files.indexOf(s));
			} catch (Exception e) {
				
			}
		}
		if (files.size() == 0)
			return null;
		return files;
	}
	
	public static void scanFile(Context context, String path) {  
		(new MediaScannerHelper(context, path)).scanFile();
	}  

	/**
	 * Crops the middle 100/scalePercent of each side and stretches it back to the original size
	 * without filtering; 1000x800 at 200 crops 500x400 and scales it to 1000x800. scalePercent
	 * must be at least 100, because a smaller value makes the crop larger than the bitmap and
	 * createBitmap throws, and 0 divides by zero.
	 */
	public static Bitmap zoomIn(Bitmap bmp, int scalePercent){
		if (bmp == null){
			return null;
		}
		Bitmap bitmap = cropCenter(
				bmp, 
				bmp.getWidth() * 100 / scalePercent, 
				bmp.getHeight() * 100 / scalePercent);
		return Bitmap.createScaledBitmap(
				bitmap, bmp.getWidth(), bmp.getHeight(), false);
	}
	
	/**
	 * Zooms as zoomIn does, trims the crop to width/height = ratio, then scales the result so the
	 * untrimmed side keeps the original size. For 1200x800 at 100 with ratio 1.0, the crop and the
	 * output are both 800x800; at 200 the crop is 400x400 and is scaled up to 800x800.
	 */
	public static Bitmap cropToAspect(Bitmap bmp, int scalePercent, float ratio){
		int outputWidth = bmp.getWidth();
		int outputHeight = bmp.getHeight();
		int width = bmp.getWidth() * 100 / scalePercent; 
		int height = bmp.getHeight() * 100 / scalePercent;
		float aspect = (width * 1f) / (height * 1f);
		if (aspect > ratio){
			width = (int)(height * ratio);
			outputWidth = (int)(outputHeight * ratio);
		}
		else{
			height = (int)(width / ratio);
			outputHeight = (int)(outputWidth / ratio);
		}
		Bitmap bitmap = cropCenter(
				bmp, 
				width,
				height);
		// Skips making an extra scaled copy when the crop already has the output size.
		if ((width == outputWidth) && (height == outputHeight))
			return bitmap;
		return Bitmap.createScaledBitmap(
				bitmap, 
				outputWidth, 
				outputHeight, 
				false);
	}

/**
 * Returns the largest size with the input's aspect that fits inside maxWidth x maxHeight. The
 * limiting side keeps its maximum and the other is truncated to int. For 4000x3000 into 1080x1080
 * the result is {1080, 810}, and equal aspects return the maxima unchanged.
 */
public static int[] fitSize(
		int width, 
		int height, 
		int maxWidth, 
		int maxHeight){
	int outputWidth = maxWidth;
	int outputHeight = maxHeight;
	float inputAspect = (width * 1f) / (height * 1f);
	float outputAspect = maxWidth * 1f / maxHeight;
	if (inputAspect > outputAspect){
		// input wider than output
		outputHeight = (int)(maxWidth / inputAspect);
	}
	else if (inputAspect < outputAspect){
		outputWidth = (int)(maxHeight * inputAspect);
	}
	return new int[]{outputWidth, outputHeight};
}

/**
 * Writes bitmap to fullDirectory/fileName and a thumbnail to thumbnailDirectory/fileName on two
 * independent threads that run concurrently. onSaved and onError report only the full image, which
 * is also media-scanned, while the thumbnail gets no scan, no EXIF and no report. A null bitmap
 * returns before either save and triggers neither callback.
 */
public static void saveWithThumbnail(
		Context context, 
		String fileName, 
		String fullDirectory, 
		String thumbnailDirectory, 
		Bitmap bitmap,
		Runnable onSaved, 
		Runnable onError) {
	final String path = fullDirectory + "/" + fileName;
	final String thumbnailPath = thumbnailDirectory + "/" + fileName;
	if (bitmap == null)
		return;
    // extractThumbnail scales the image to cover 200x200 and crops the center, so the thumbnail is
    // square whatever the source aspect.
    Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, 200, 200);
    saveJpegWithCallbacks(
            context, 
            bitmap, 
            path, 
            null, onSaved, onError);
            saveJpeg(
                    context, 
                    thumb, 
                    thumbnailPath);
}

}
