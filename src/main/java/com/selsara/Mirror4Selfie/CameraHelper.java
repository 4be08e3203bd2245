/*
 * Holds the app's shared camera and mirror state in static fields, and offers static helpers for
 * the photo workflow. Settings go to and from default SharedPreferences through loadSettings,
 * saveSettings and saveUsageSettings. The helpers decode, rotate, filter and save JPEG bitmaps
 * with EXIF data and 200x200 thumbnails, share images through FileProvider, show toasts, popups
 * and animations, and apply window insets. getInstance builds the single instance; its constructor
 * stores the context in appContext and starts the orientation listener that keeps
 * deviceOrientation current. Many static helpers read appContext or thumbDirectory, so getInstance
 * and then prepareDirectories (both called by prepareLaunch) must run before them. release clears
 * the instance and appContext, but the static settings fields stay.
 */
package com.selsara.Mirror4Selfie;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.selsara.Common.HImageUtils;

import camera.ExifInfo;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

import app.filters.WarmToneFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;

// 설정 값을 저장하는 변수는 loadSettings() - saveSettings() 에서 처리.
public class CameraHelper
{
	/**
	 * The default value of facingMode.
	 */
	public static final int FRONT_CAM = 1;	// 전면 카메라
	/**
	 * The starting value of viewerZoomScale, marking that no zoom scale has been set yet.
	 */
	public static final int NONE = -2;
	/**
	 * Name of the subfolder under saveDirectory where shareBitmap writes temporary JPEGs;
	 * prepareDirectories empties it when it already exists.
	 */
	public static final String CACHE_DIR = ".cache";

	/**
	 * Set by the constructor and cleared by release. scanMediaFile checks it for null, but
	 * getScreenWidthDp, initOrientationListener, prepareDirectories, showPreviewPopup and
	 * saveLastThumb use it directly, so they need a live instance.
	 */
	public static Context appContext = null;
	public Activity activity;
	public static boolean isVisibleToLayoutHands = false;
	static Handler handler;    // 이 클래스를 사용하는 액티비티의 핸들러.
	/**
	 * Message codes that showPreviewPopup's buttons and dismiss listener send to handler; each new
	 * popup overwrites them.
	 */
	static int retakeMessage, confirmMessage, dismissMessage;

	/**
	 * Popup state shared by showPreviewPopup, its listeners and dismissPopup; only one popup is
	 * tracked, so a second showPreviewPopup call replaces these references.
	 */
	static PopupWindow	popupWindow;
	static View popupView;
	static ImageView previewImage;
	static ImageView cancelButton, okButton;
	static Animation clickAnimation;	//	버튼 클릭 애니메이션.
	static Bitmap popupBitmap;		//	Preview 용 비트맵.

	/**
	 * Evaluated once when the class loads; cacheDirectory below is built from this first value and
	 * does not follow later changes to saveDirectory.
	 */
	public static String saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Mirror4Selfie"; //	"/DCIM/Mirror4Selfie"
	/**
	 * Stays null until prepareDirectories runs; loadThumbnail and saveLastThumb join it into paths
	 * by string concatenation, so before that their paths begin with "null/".
	 */
	public static String thumbDirectory = null;		//	앱 전용 디렉토리에 설정된다.
	public static String cacheDirectory = saveDirectory + "/" + CACHE_DIR;	//	.cache
	/**
	 * Stored in pixels by the applyWindowInsets listener each time insets are dispatched.
	 */
	public static int bottomInset = 0;	// Navigation Bar 의 높이.
	public static int topInset = 0;	// Status Bar의 높이 + Display Cut Out 높이 중 큰 값.
	/**
	 * Once this is true and saved, requestConsentInfo returns early on later launches without
	 * asking the consent service again.
	 */
	static boolean consentRequired = false;		//  광고 제공을 위한 동의가 필요한지 여부.
	static ConsentInformation consentInformation = null;
	/**
	 * Written only by saveUsageSettings, together with askReviewShown and consentRequired.
	 */
	static long totalUsageTime = 0;		//	앱의 총 사용 시간.
	static boolean askReviewShown = false;
	public static int defaultQuality = 2;

	static int facingMode = FRONT_CAM;
	static boolean previewMirrored = false;

	static int cameraRotation = 1;	// 1 이면 세로, 0 이면 가로 화면.
	/**
	 * Updated from the sensor thread by the listener built in initOrientationListener.
	 */
	static int deviceOrientation = ExifInterface.ORIENTATION_NORMAL;	// 기기 방향을 EXIF 방향 값(1, 3, 6, 8)으로 저장한다.
	static ExifInfo imageInfo = null;

	/**
	 * The singleton created lazily by getInstance and cleared by release.
	 */
	private static CameraHelper instance = null;

	static String selectedFileName = "";
	static boolean isStarted = false;

	static int viewerZoomScale = NONE;
	static int zoomLevel = 0;
	static int zoomScale = 100;	// the editor's zoom percent; 100 resets it.

	static int exposureLevel = 50;
	static int runCount = 0;
	static boolean gaveStar = false;

	static int screenBrightness = 0;
	static boolean autoFocus = true;	// 자동 초점 사용.
	static String focusMode = null;	// the camera's focus mode; null until the camera is set up.
	static int autoShotMode = 3;		// the long-press auto-shot mode, 0 to 4; saved as AFTER_FOCUS.

	static boolean volumeUpSave = true;
	static int zoomStep = 4;
	static boolean needFirstSettings = false;
	static boolean flipHorizontal = true;
	static String lastMessage;
	static String loadedImagePath = "";
	static Bitmap lastBitmap = null;
	static boolean startWithMirror = true;
	static boolean finishRequested = false;	// the mirror screen closes at its next pause/resume; not saved.
	static boolean showGrid = false;
	static boolean bottomInsetHidden = false;	// true 이면 아래쪽 여백을 두지 않는다.
	// 기기에 하드웨어 뒤로/홈 키나 메뉴 키가 없으면 true.
	static boolean hasNavigationKeys = false;
	static boolean adsEnabled = false;
	static int cameraPermissionFailCount = 0;
	static int storagePermissionFailCount = 0;
	static boolean isSpecialDevice = false;
	/**
	 * Filled by initDeviceInfo; false until that runs.
	 */
	boolean isTablet = false;
	boolean isTallScreen = false;	//   화면 높이가 720 dp 보다 큰지 여부.
	public DisplayMetrics displayMetrics;
	OrientationEventListener orientationListener;

	static String dateFormat = "yyyy-MM-dd";

	/**
	 * Writes several static fields, so building a second instance would replace appContext and
	 * imageInfo for every caller; getInstance builds one instance only.
	 */
	public CameraHelper(Context context) {
		cameraRotation = 1;

		imageInfo = new ExifInfo(context);
		appContext = context;
		// Must come after appContext is assigned, because the listener is created with appContext.
		initOrientationListener();

		// Compares the device code name case-insensitively; the flag is only ever set here, never
		// cleared.
		if(Build.DEVICE.equalsIgnoreCase("bullhead")) isSpecialDevice = true;
	}

	/**
	 * Masks out the size bits of screenLayout; LARGE or XLARGE counts as a tablet, while SMALL,
	 * NORMAL and UNDEFINED do not.
	 */
	public static boolean isTablet(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

		return (xlarge || large);
	}

	static boolean isTallScreen(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Converts pixels to dp for the current orientation, e.g. 2400 px at density 3.0 is 800 dp
		// (tall), while 1920 px at 3.0 is 640 dp (not tall).
		float dpHeight = metrics.heightPixels / metrics.density;
		if(dpHeight > 720f) {
			return true;
		}
		return false;
	}

	public static Bitmap decodeBitmap(String fullPath) {
		// 경로로부터 이미지를 가져와 Bitmap 으로 만든다.
		// 파일의 전체 경로가 전달됨.

		if(fullPath.contains(".gif")) return null;

		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			File f = new File(fullPath);
			long fLength = f.length();
			// File.length() is 0 both for an empty file and for a missing one, so either case
			// returns null without decoding.
			if(fLength == 0) return null;

			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try {
				Bitmap bmp = BitmapFactory.decodeFile(fullPath, opt);
				bmp = BitmapFactory.decodeFile(fullPath, opt);
				// A missing orientation tag reads as the default 0, so only a tag of ROTATE_90
				// changes the pixels; any other orientation value leaves them as stored.
				ExifInterface exif = new ExifInterface(fullPath);
				int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
					// rotateBitmapByDegrees returns null on failure, so this method can return
					// null even after a successful decode.
					bmp = rotateBitmapByDegrees(bmp, 90);
				}
				return bmp;
			}
			catch(Throwable e) {
				// Any failure, including OutOfMemoryError, ends here: the method asks for garbage
				// collection, sleeps 400 ms on the calling thread and returns null.
				System.gc();
				System.gc();
				try {
					Thread.sleep(400);
				}
				catch(InterruptedException e1) {
				}
			}
		}
		catch(Exception e) {
			System.gc();
			System.gc();
			try {
				Thread.sleep(400);
			}
			catch(InterruptedException e1) {
			}
		}
		return null;
	}

	/**
	 * Decodes in two passes. The first pass reads only the image bounds into opt.
	 * HImageUtils.calculateInSampleSize then turns those bounds and the requested width and height
	 * into a subsampling factor. The second pass decodes the pixels at that reduced size.
	 */
	public static Bitmap decodeSampledBitmap(String fPath, int width, int height)
	{	//	경로로부터 이미지를 가져와 Bitmap 으로 만든다.
		//  파일의 전체 경로가 전달됨.
		if(fPath.contains(".gif")) return null;

		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			File f = new File(fPath);
			long fLength = f.length();
			if(fLength == 0) return null;

			opt.inJustDecodeBounds = true;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// With inJustDecodeBounds set, the result is null and only opt.outWidth and
			// opt.outHeight are filled, so no pixel memory is used.
			Bitmap tmp = BitmapFactory.decodeFile(fPath, opt);	// 높이 폭 구하려고 하는 작업

			// Calculate inSampleSize
			opt.inSampleSize = HImageUtils.calculateInSampleSize(opt, width, height);
			// Decode bitmap with inSampleSize set
			opt.inJustDecodeBounds = false;
			// inJustDecodeBounds was cleared just above, so this call allocates the subsampled
			// pixels. An OutOfMemoryError here goes to the catch and yields null.
			tmp = BitmapFactory.decodeFile(fPath, opt);
			ExifInterface exif = new ExifInterface(fPath);
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			// As in decodeBitmap, only a ROTATE_90 EXIF tag is applied to the pixels.
			if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
				tmp = rotateBitmapByDegrees(tmp, 90);
			}
			return tmp;

		} catch(Throwable e) {
			System.gc();
			System.gc();
			try {
				Thread.sleep(400);
			}
			catch(InterruptedException e1) {
			}
		}
		return null;
	}

	/**
	 * Checks READ_EXTERNAL_STORAGE below API 33 (both of the first two branches) and
	 * READ_MEDIA_IMAGES from API 33 on.
	 */
	public static boolean hasStoragePermission(Context context) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;
		}
		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;
		}
		else {
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) return true;
		}
		return false;
	}

	/**
	 * Does nothing while consentInformation is null. NOT_REQUIRED, OBTAINED and any unlisted
	 * status load a plain request; UNKNOWN and REQUIRED fall through to a request carrying the
	 * non-personalized extras.
	 */
	void loadBannerAd(AdView adView) {
		AdRequest.Builder builder = new AdRequest.Builder();
		ConsentInformation info = consentInformation;
		if(info == null) return;
		switch(info.getConsentStatus()) {
			case ConsentInformation.ConsentStatus.NOT_REQUIRED:
				Log.d("camlog", "Banner Ads: Set Personalized Ads: NOT_REQUIRED");
				adView.loadAd(builder.build());
				return;

			case ConsentInformation.ConsentStatus.OBTAINED:
				Log.d("camlog", "Banner Ads: Set Personalized Ads: OBTAINED");
				adView.loadAd(builder.build());
				return;

			case ConsentInformation.ConsentStatus.UNKNOWN:
			case ConsentInformation.ConsentStatus.REQUIRED:
				break;

			default:
				adView.loadAd(builder.build());
				return;
		}
		// 아직 유효한 값이 없으면 비개인화 광고
		Log.d("camlog", "Banner Ads["+consentInformation.getConsentStatus()+"] Set Non Personalized Ads");
		// The extras are attached to the AdMob adapter, so they apply only to that network's ad
		// request.
		builder.addNetworkExtrasBundle(AdMobAdapter.class, nonPersonalizedExtras());
		adView.loadAd(builder.build());
	}

	/**
	 * The "npa" key set to "1" is the AdMob flag that asks for non-personalized ads.
	 */
	private Bundle nonPersonalizedExtras() {
		Bundle extras = new Bundle();
		extras.putString("npa", "1");
		return extras;
	}

	/**
	 * The adaptive size is computed from the current screen width in dp, so it changes with
	 * rotation; otherwise the fixed standard banner size is used.
	 */
	AdSize getAdSize(boolean adaptive) {
		if(adaptive) {
			int width = getScreenWidthDp();
			return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(appContext, width);
		}
		return AdSize.BANNER;
	}

	int getScreenWidthDp() {
		Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// The result is truncated, e.g. 1080 px at density 2.625 is 411.4 dp, returned as 411.
		return (int)(metrics.widthPixels / metrics.density);
	}

	static void requestConsentInfo(Activity activity) {
		// The stored flag replaces the in-memory value; if it is true, the consent service is
		// never contacted.
		consentRequired = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("CONSENT_REQUIRED", false);
		if(consentRequired) {
			Log.d("camlog", "mConsentRequired2 = true");
			return;
		}
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
		ConsentInformation info = consentInformation;
		if(info != null) {
			// The success callback reads the consentInformation field again rather than the local
			// info, and it persists the flag only when the flag becomes true.
			info.requestConsentInfoUpdate(activity, params, () -> {
				if(consentInformation.isConsentFormAvailable()) {
					Log.d("camlog", "mConsentRequired3 = true");
					consentRequired = true;
				}
				else {
					int status = consentInformation.getConsentStatus();
					// A status of OBTAINED or REQUIRED also marks consent as required, even when
					// no form is available.
					if(status == ConsentInformation.ConsentStatus.OBTAINED || status == ConsentInformation.ConsentStatus.REQUIRED) {
						Log.d("camlog", "mConsentRequired4 = true");
						consentRequired = true;
					}
				}
				if(consentRequired) {
					Log.d("camlog", "mConsentRequired5 = true");
					saveUsageSettings(activity);
				}
			}, formError -> {
				Log.d("camlog", "mConsentRequired4 = false");
				consentRequired = false;
			});
		}
	}

	/**
	 * Uses appContext, so an instance must exist. When a key is absent, the fixed defaults apply,
	 * except for the permission fail counts, askReviewShown and totalUsageTime, which fall back to
	 * their current in-memory values.
	 */
	void loadSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		needFirstSettings = prefs.getBoolean("NEED_FIRST_SETTINGS", true);
		autoFocus = prefs.getBoolean("AUTO_FOCUS", true);
		runCount = prefs.getInt("RUN_COUNT", 0);
		screenBrightness = prefs.getInt("SCREEN_BRIGHT", 0);
		autoShotMode = prefs.getInt("AFTER_FOCUS", 4);
		volumeUpSave = prefs.getBoolean("VOLUME_UP_SAVE", true);
		flipHorizontal = prefs.getBoolean("FLIP_HORIZONTAL", true);
		startWithMirror = prefs.getBoolean("START_WITH_MIRROR", true);
		gaveStar = prefs.getBoolean("GAVE_STAR_FLAG", false);
		cameraPermissionFailCount = prefs.getInt("CAMERA_PERMISSION_FAIL_COUNT", cameraPermissionFailCount);
		storagePermissionFailCount = prefs.getInt("STORAGE_PERMISSION_FAIL_COUNT", storagePermissionFailCount);
		askReviewShown = prefs.getBoolean("ASK_REVIEW_SHOWN", askReviewShown);
		totalUsageTime = prefs.getLong("TOTAL_USAGE_TIME", totalUsageTime);
		consentRequired = prefs.getBoolean("CONSENT_REQUIRED", false);
		Log.d("camlog", "mConsentRequired1 = " + consentRequired);
	}

	static void saveSettings(Context context) {
		// The values are read when the background thread runs, not when this method is called, so
		// changes made in between are saved too. apply() then writes to disk asynchronously.
		new Thread(() -> {
			SharedPreferences prefs;
			try {
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
			} catch(Exception e) {
				return;
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("NEED_FIRST_SETTINGS", needFirstSettings);
			editor.putBoolean("AUTO_FOCUS", autoFocus);
			editor.putInt("RUN_COUNT", runCount);
			editor.putInt("SCREEN_BRIGHT", screenBrightness);
			editor.putInt("AFTER_FOCUS", autoShotMode);
			editor.putBoolean("START_WITH_MIRROR", startWithMirror);
			editor.putBoolean("VOLUME_UP_SAVE", volumeUpSave);
			editor.putBoolean("FLIP_HORIZONTAL", flipHorizontal);
			editor.putBoolean("SHOW_GRID", showGrid);
			editor.putBoolean("GAVE_STAR_FLAG", gaveStar);
			editor.putInt("CAMERA_PERMISSION_FAIL_COUNT", cameraPermissionFailCount);
			editor.putInt("STORAGE_PERMISSION_FAIL_COUNT", storagePermissionFailCount);
			editor.apply();
		}).start();
	}

	public static void saveUsageSettings(Context context) {
		// Keeps the usage and consent values apart from saveSettings, so requestConsentInfo can
		// save its flag without rewriting the other settings.
		new Thread(() -> {
			SharedPreferences prefs;
			try {
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
			} catch(Exception e) {
				return;
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("TOTAL_USAGE_TIME", totalUsageTime);
			editor.putBoolean("ASK_REVIEW_SHOWN", askReviewShown);
			editor.putBoolean("CONSENT_REQUIRED", consentRequired);
			editor.apply();
		}).start();
	}

	static void prepareLaunch(Activity activity) {
		// Sets thumbDirectory and the folders, and saves the splash's runCount at once, before
		// CozyMirror.onCreate reloads the settings (saveSettings would write it later on a thread).
		getInstance(activity).prepareDirectories();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("RUN_COUNT", runCount).commit();
	}

	/**
	 * The context only matters on the first call or the first call after release; otherwise the
	 * existing instance is returned and the argument is ignored.
	 */
	public static CameraHelper getInstance(Context context) {
		if(instance == null) {
			synchronized(CameraHelper.class) {
				if(instance == null) {
					instance = new CameraHelper(context);
				}
			}
		}
		return instance;
	}

	/**
	 * The next getInstance call builds a fresh instance and a new listener. The static settings,
	 * directories and insets keep their values.
	 */
	public void release() {
		appContext = null;
		instance = null;
		// Reads the field once into a local so that the null check and the disable act on the same
		// object.
		OrientationEventListener listener = orientationListener;
		if(listener != null) {
			listener.disable();
			orientationListener = null;
		}
	}

	/**
	 * Turns sensor angles into EXIF orientation values, e.g. 270 gives NORMAL, 0 gives ROTATE_90,
	 * 90 gives ROTATE_180 and 180 gives ROTATE_270.
	 */
	public void initOrientationListener() {
		orientationListener = new OrientationEventListener(appContext, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				// 각도를 EXIF 방향 값으로 바꾼다. 알 수 없는 방향(-1)이면 그대로 둔다.
				if(orientation >= 225 && orientation < 320) {
					deviceOrientation = ExifInterface.ORIENTATION_NORMAL;
				}
				else if(orientation >= 320 || (orientation >= 0 && orientation < 45)) {
					deviceOrientation = ExifInterface.ORIENTATION_ROTATE_90;
				}
				else if(orientation >= 45 && orientation < 135) {
					deviceOrientation = ExifInterface.ORIENTATION_ROTATE_180;
				}
				else if(orientation >= 135 && orientation < 225) {
					deviceOrientation = ExifInterface.ORIENTATION_ROTATE_270;
				}
			}
		};
		// Sensor updates keep arriving until release disables the listener.
		orientationListener.enable();
	}

	public void prepareDirectories() {
		// The thumbnail folder lives in the app's private data directory and is set synchronously,
		// so saveLastThumb and loadThumbnail can use it as soon as this returns.
		thumbDirectory = appContext.getApplicationInfo().dataDir + "/.thumbnails";
		Log.d("camlog", "mSaveThumbPath(dataDir) = " + thumbDirectory);
		// If external storage is not mounted, thumbDirectory is still set but no folders are
		// created.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File saveDir = new File(saveDirectory);
					if(!saveDir.exists()) {
						saveDir.mkdirs();
					}
					File thumbDir = new File(thumbDirectory);
					if(!thumbDir.exists()) {
						thumbDir.mkdirs();
					}
					// A .nomedia file tells the media scanner to skip this folder, so thumbnails
					// and share-cache files do not show up in galleries.
					File thumbNoMedia = new File(thumbDirectory + "/.nomedia");
					if(!thumbNoMedia.exists()) {
						thumbNoMedia.createNewFile();
					}
					File cacheDir = new File(cacheDirectory);
					if(!cacheDir.exists()) {
						cacheDir.mkdirs();
					}
					else {
						// 이전에 공유하며 남은 캐시 파일들을 비운다.
						ExecutorService cleaner = Executors.newSingleThreadExecutor();
						cleaner.submit(() -> {
							try {
								org.apache.commons.io.FileUtils.cleanDirectory(cacheDir);
							} catch(Exception e) {
							}
						});
						cleaner.shutdown();
					}
					File cacheNoMedia = new File(cacheDirectory + "/.nomedia");
					if(!cacheNoMedia.exists()) {
						cacheNoMedia.createNewFile();
					}
				} catch(Exception e) {
				}
			}
		}).start();
	}

	void initDeviceInfo() {
		isTablet = isTablet(appContext);
		isTallScreen = isTallScreen(appContext);
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		// The device counts as having no on-screen navigation when it reports both hardware back
		// and home keys, or a permanent menu key; otherwise hasNavigationKeys becomes true.
		if((hasBackKey && hasHomeKey) || ViewConfiguration.get(appContext).hasPermanentMenuKey()) {
			hasNavigationKeys = false;
			return;
		}
		hasNavigationKeys = true;
	}

	/**
	 * Replies through resultHandler with message.what set to the given code. message.obj is the
	 * newest file name starting with "CM", or null. Each path ends with one send, including the
	 * permission check, which replies at once on the caller's thread.
	 */
	void findLastFileName(Context context, Handler resultHandler, int what) {
		Message message = Message.obtain();
		message.what = what;
		message.obj = null;
		if(!hasStoragePermission(context)) {
			resultHandler.sendMessage(message);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("camlog", "Start of getLastThumbName() Thread");
				try {
					message.obj = null;
					File dir = new File(saveDirectory);
					if(!dir.exists()) {
						resultHandler.sendMessage(message);
						return;
					}
					String[] names = dir.list();
					if(names == null || names.length == 0) {
						resultHandler.sendMessage(message);
						return;
					}
					// 이름의 역순으로 정렬해서 가장 최근 파일이 앞에 오도록 한다.
					Arrays.sort(names, new Comparator<String>() {
						@Override
						public int compare(String s1, String s2) {
							return s1.compareTo(s2) * -1;
						}
					});
					for(int i = 0; i < names.length; i++) {
						// Files whose names do not start with "CM" are skipped even when they sort
						// first.
						if(names[i].startsWith("CM")) {
							message.obj = names[i];
							resultHandler.sendMessage(message);
							return;
						}
					}
				} catch(Exception e) {
				}
				resultHandler.sendMessage(message);
			}
		}).start();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public static int dpToPx(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 150 dp at density 2.625
		// is 393.75, which gives 394.
		return (int)(dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static String stackTraceToString(Throwable e) {
		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors, true));
		return errors.getBuffer().toString();
	}

	/**
	 * Tries the stored thumbnail in thumbDirectory first, at full size. If that returns null or
	 * throws, it decodes the original in saveDirectory at half resolution and center-crops it to
	 * 200x200. Returns null for a null name or when the fallback throws.
	 */
	static Bitmap loadThumbnail(String fileName) {
		if(fileName == null) return null;
		Bitmap bmp;

		try {
			// The fallback below runs when this decode fails or throws.
			bmp = BitmapFactory.decodeFile(thumbDirectory + "/" + fileName, null);
			if(bmp != null) return bmp;
		}
		catch(Throwable e) {
		}
		try {
			BitmapFactory.Options bopts = new BitmapFactory.Options();
			// Sampling by 2 halves each side, e.g. a 4000x3000 photo decodes at 2000x1500 before
			// cropping, which cuts memory fourfold.
			bopts.inSampleSize = 2;
			bmp = BitmapFactory.decodeFile(saveDirectory + "/" + fileName, bopts);
			bmp = ThumbnailUtils.extractThumbnail(bmp, 200, 200);
		}
		catch(Throwable e) {
			return null;
		}

		return bmp;
	}

	public static Bitmap loadLastThumb() {
		// Reads the fixed name ".last_thumb"; if that file cannot be decoded, the fallback looks
		// for the same name in saveDirectory.
		return CameraHelper.loadThumbnail(".last_thumb");
	}

	public static void saveLastThumb(Bitmap bitmap) {
		String fullPath = thumbDirectory + "/.last_thumb";
		// Overwrites the same fixed file each time, so only the latest thumbnail is kept for
		// loadLastThumb.
		HImageUtils.saveJpeg(appContext, bitmap, fullPath);
	}

	public static void scanMediaFile(String fullPath) {	// 사진에 미디어 스캔 적용하기.
		// Broadcasting a scan request with a file URI makes the new photo visible to the media
		// store; the broadcast is skipped once release has cleared appContext.
		Intent scan_file = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(fullPath);
		Uri uri = Uri.fromFile(file);
		Log.i("camlog", "Scanned uri  = " + uri);
		scan_file.setData(uri);
		Context context = appContext;
		if(context != null) {
			context.sendBroadcast(scan_file);
		}
	}

	public static Bitmap rotateBitmap(Bitmap original, int degrees) {
		return rotateAndScale(original, degrees, 1.0f);
	}

	/**
	 * Scales about the origin, then rotates about the center of the scaled image. createBitmap
	 * then sizes the result to the transformed bounds, e.g. 400x300 at 90 degrees and scale 0.5
	 * gives 150x200. Any Throwable returns null.
	 */
	public static Bitmap rotateAndScale(Bitmap original, int degrees, float scale) {
		try {
			if(degrees == 0 && scale == 1.0f) {
				// The no-change case still returns a separate, immutable ARGB_8888 copy, so
				// callers can treat the result as their own.
				return original.copy(Bitmap.Config.ARGB_8888, false);	// isMutable
			}
			Matrix matrix = new Matrix();
			float centerX = (original.getWidth() * scale)/2.0f;
			float centerY = (original.getHeight() * scale)/2.0f;
			matrix.preScale(scale, scale);
			matrix.postRotate(degrees, centerX, centerY);

			return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
		}
		catch(Throwable e) {
			System.gc();
			System.gc();
		}
		return null;
	}

	/**
	 * A nextRotation of 0 turns the view to 90 degrees and any other value turns it back to 0.
	 * With animate false, the start and end angles are equal, so the view just holds the target
	 * angle. fillAfter keeps that angle after the 400 ms ends.
	 */
	public static void animateViewRotation(View view, int nextRotation, boolean animate) {
		Animation anim;
		if(animate) {
			if(nextRotation == 0) {
				anim = new RotateAnimation(0, 90,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
			}
			else {
				anim = new RotateAnimation(90, 0,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
			}
		}
		else {
			if(nextRotation == 0) {
				anim = new RotateAnimation(90, 90,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
			}
			else {
				anim = new RotateAnimation(0, 0,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
			}
		}

		anim.setFillAfter(true);
		anim.setDuration(400);
		view.startAnimation(anim);
	}

	public static Bitmap rotateBitmapByDegrees(Bitmap original, int degrees) {
		Matrix matrix = new Matrix();
		// Rotation about the origin is enough here, because createBitmap moves the result into
		// positive bounds, e.g. 4000x3000 at 90 degrees gives 3000x4000.
		matrix.postRotate(degrees);
		try {
			if(degrees == 0) {
				return original.copy(Bitmap.Config.ARGB_8888, false);	// isMutable
			}
			return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);	// isMutable
		}
		catch(Throwable e) {
			System.gc();
			System.gc();
		}
		return null;
	}

	/**
	 * Always animates between 0 and 90 degrees in the direction chosen by nextRotation. nowAnimate
	 * only picks a 400 ms or a 0 ms duration, and with 0 the view jumps to the end angle kept by
	 * fillAfter.
	 */
	public static void animateViewRotationInstant(View view, int nextRotation, boolean nowAnimate) {
		Animation anim;
		if(nextRotation == 0) {
			anim = new RotateAnimation(0, 90,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		}
		else {
			anim = new RotateAnimation(90, 0,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		}
		anim.setFillAfter(true);

		if(nowAnimate) {
			anim.setDuration(400);
		}
		else {
			anim.setDuration(0);
		}
		view.startAnimation(anim);
	}

	/**
	 * Types 1 to 5 select blur, sepia, WarmToneFilter, white balance at 4000 K with tint 0, and
	 * grayscale. Any other type sets no filter, leaving GPUImage's default. A null or recycled
	 * bitmap gives null.
	 */
	public static Bitmap applyFilter(Context context, Bitmap bitmap, int filterType) {
		if(bitmap != null && !bitmap.isRecycled()) {
			GPUImage filterImage = new GPUImage(context);
			switch(filterType) {
				case 1:
					filterImage.setFilter(new GPUImageGaussianBlurFilter(1.1f));
					break;
				case 2:
					filterImage.setFilter(new GPUImageSepiaToneFilter());
					break;
				case 3:
					filterImage.setFilter(new WarmToneFilter());
					break;
				case 4:
					filterImage.setFilter(new GPUImageWhiteBalanceFilter(4000.0f, 0.0f));
					break;
				case 5:
					filterImage.setFilter(new GPUImageGrayscaleFilter());
					break;
			}
			filterImage.setImage(bitmap);
			return filterImage.getBitmapWithFilterApplied();
		}
		return null;
	}

	public static String newFileName() {
		return newFileNameWithExt("jpg");
	}

	static int newFileNameNumber = 0;	// 파일 이름 끝에 붙는 일련번호 (0 ~ 999).

	public static String buildFileName(Time now, String suffix) {
		// The counter moves before use, so the first name ends in 001, and 999 wraps to (999 + 1)
		// % 1000 = 0, giving 000. It tells apart up to 1000 shots within the same second.
		newFileNameNumber = (newFileNameNumber + 1) % 1000;
		// Time.month counts from 0, hence the +1, and the year is cut to two digits; each field is
		// zero-padded, which keeps names at a fixed width for findLastFileName's sort.
		return String.format(Locale.getDefault(), "CM%02d%02d%02d-%02d%02d%02d%03d.%s",
				now.year % 100, now.month + 1, now.monthDay,
				now.hour, now.minute, now.second, newFileNameNumber, suffix);
	}

	public static String newFileNameWithExt(String suffix) {
		Time now = new Time();
		now.setToNow();
		return buildFileName(now, suffix);
	}

	/**
	 * Samples 100 random pixels, and the same pixel can repeat. The image counts as blank when
	 * every sample is fully transparent (0) or opaque black; a near-black pixel such as 0xFF010101
	 * makes it non-blank.
	 */
	public static boolean isBlankBitmap(Bitmap bmp) {
		if (bmp == null) {
			return true;
		}

		Random random = new Random();
		for (int i = 0; i < 100; i++) {
			int x = random.nextInt(bmp.getWidth());
			int y = random.nextInt(bmp.getHeight());
			int color = bmp.getPixel(x, y);

			// 검은색이나 투명색이 아닌 픽셀이 있으면 false 반환
			if (color != Color.TRANSPARENT && color != Color.BLACK) {
				return false;
			}
		}

		// 무작위로 선택한 픽셀들이 모두 검은색 또는 투명색이면 true 반환
		return true;
	}

	public static final String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			// Hashes the bytes of s in the platform's default charset, so the same text hashes the
			// same only under the same charset.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF stops sign extension, e.g. byte -1 becomes 255, giving "ff".
				// The loop below pads short values, so 10 becomes "0a" and the result always has
				// 32 hex digits.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Returned only when the MD5 algorithm is unavailable.
		return "";
	}

	public static void setImmersiveMode(Activity act) {
		View decorView = act.getWindow().getDecorView();
		// Hides the navigation bar and lays content out beneath it; IMMERSIVE_STICKY lets a swipe
		// show the bar for a moment before it hides again.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		decorView.setSystemUiVisibility(uiOptions);
	}

	/**
	 * Each dispatch stores the insets in the static fields, then sets the view's top margin to the
	 * larger of the status bar and cutout heights, e.g. 84 px and 96 px give 96. The bottom margin
	 * is the navigation bar height, or 0 when bottomInsetHidden is set. The view's layout params
	 * must be MarginLayoutParams or the cast throws.
	 */
	public static void applyWindowInsets(final View view) {
		ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
				Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
				Insets displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
				int statusBarHeight = statusBars.top;
				int cutoutHeight = displayCutout.top;
				int maxTop = Math.max(statusBarHeight, cutoutHeight);
				bottomInset = navigationBars.bottom;
				topInset = maxTop;
				Log.d("camlog", "Status Bar Height = " + statusBarHeight + ", Display Cut Out Height = " + cutoutHeight);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				params.topMargin = topInset;
				params.bottomMargin = bottomInsetHidden ? 0 : bottomInset;
				view.setLayoutParams(params);
				// The insets are returned unconsumed, so child views still receive them.
				return insets;
			}
		});
		// Posting delays the request until the view's queue runs, so the listener is called with
		// current insets even if the view was not yet attached.
		view.post(() -> ViewCompat.requestApplyInsets(view));
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG into cacheDirectory, first turning a mutable copy
	 * left when cameraRotation is 0 (landscape). On a write failure it shows a toast and returns
	 * without sharing. The file stays until prepareDirectories empties the cache folder on a later
	 * start.
	 */
	public static void shareBitmap(Context context, Bitmap bmp) {
		if(bmp == null) return;
		String fullPath = cacheDirectory + "/" + CameraHelper.newFileName();

		if(cameraRotation == 0) {	// 가로 화면이면 왼쪽으로 회전해서 저장한다.
			bmp = HImageUtils.BmpRotateLeft(bmp.copy(Bitmap.Config.ARGB_8888, true));
		}
		OutputStream out = null;
		File vFile = new File(fullPath);
		Uri vUri = null;
		try {
			out = new FileOutputStream(vFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			org.apache.commons.io.IOUtils.closeQuietly(out);
			CameraHelper.showToast(context, context.getString(R.string.share_problem), Toast.LENGTH_SHORT);
			return;
		}

		Intent shareintent = new Intent(Intent.ACTION_SEND);
		shareintent.setType("image/jpeg");

		String authority = context.getApplicationContext().getPackageName() + ".provider";

		// The authority is the package name plus ".provider"; the manifest's FileProvider must
		// declare it and cover this folder, or getUriForFile throws IllegalArgumentException.
		vUri = FileProvider.getUriForFile(context, authority, vFile);

		shareintent.putExtra(Intent.EXTRA_STREAM, vUri);

		// Lets the receiving app read this content URI without any storage permission of its own.
		shareintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		context.startActivity(Intent.createChooser(shareintent, "Share Image"));
	}

	public static void shareImageFile(Context context, String path) {
		Intent shareintent = new Intent(Intent.ACTION_SEND);
		// The MIME type comes only from ".gif" appearing anywhere in the path; any other file is
		// labeled JPEG, and the file's existence is not checked.
		if(path.contains(".gif")) { shareintent.setType("image/gif"); }
		else shareintent.setType("image/jpeg");

		File vFile = new File(path);
		Uri vUri = null;

		String authority = context.getApplicationContext().getPackageName() + ".provider";

		vUri = FileProvider.getUriForFile(context, authority, vFile);

		shareintent.putExtra(Intent.EXTRA_STREAM, vUri);

		shareintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		context.startActivity(Intent.createChooser(shareintent, "Share Image"));
	}

	public static void showToast(Context context, String message, int duration) {
		// Places the toast 150 dp below the screen center.
		showToastWithOffset(context, message, duration, 150);
	}

	public static void showToastWithOffset(Context context, String message, int duration, int offsetY) {
		Toast tst = Toast.makeText(context, message, duration);
		// With CENTER gravity, a positive y offset moves the toast down; the offset is converted
		// from dp to pixels first.
		tst.setGravity(Gravity.CENTER, 0, dpToPx(context, offsetY));
		tst.show();
	}

	/**
	 * Both animations start together. The fade-in takes 300 ms, and the fade-out begins after
	 * delay ms and lasts 500 ms, e.g. with a delay of 1500 the text is gone at 2000 ms. An
	 * AnimationSet built with false keeps each animation's own interpolator.
	 */
	public static void fadeInOutText(final TextView tv, String message, long delay) {
		tv.setText(message);
		tv.clearAnimation();
		tv.setVisibility(View.VISIBLE);

		Animation animIn = new AlphaAnimation(0.0f , 1.0f);
		animIn.setInterpolator(new DecelerateInterpolator());
		animIn.setDuration(300);

		Animation animOut = new AlphaAnimation(1.0f, 0.0f);
		animOut.setInterpolator(new AccelerateInterpolator());
		animOut.setStartOffset(delay); // 딜레이
		animOut.setDuration(500);

		AnimationSet as = new AnimationSet(false); // 여러개의 애니메이션을 결합
		as.addAnimation(animIn);
		as.addAnimation(animOut);
		// setAnimation rather than startAnimation: the set starts when the view next draws.
		tv.setAnimation(as);

		as.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tv.setVisibility(View.INVISIBLE); // 애니메이션 끝나면 안보이게
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	public static void setLayoutStableFlags(Activity activity) {
		// Replaces all system UI flags with LAYOUT_STABLE alone, which clears the hide flags that
		// setImmersiveMode sets.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	/**
	 * Stores the handler and message codes in static fields, then shows a focusable popup the size
	 * of fullScreen, so fullScreen must already be laid out. The layout and the bitmap handling
	 * depend on cameraRotation: a mutable copy in portrait, a 90-degree rotation otherwise. Uses
	 * appContext, so an instance must exist.
	 */
	public static void showPreviewPopup(LinearLayout fullScreen, Bitmap bmp, String message, Handler picHandler, int retakeMsg, int confirmMsg, int dismissMsg, boolean dismissOnClick) {
		handler = picHandler;
		retakeMessage = retakeMsg;
		confirmMessage = confirmMsg;
		dismissMessage = dismissMsg;

		CameraHelper.clickAnimation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		clickAnimation.setDuration(200);

		if(CameraHelper.cameraRotation == 1) {
			popupView = View.inflate(appContext, R.layout.popup_layout, null);
			bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
			popupBitmap = bmp;
		}
		else {
			popupView = View.inflate(appContext, R.layout.popup_layout_rotated, null);
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// Rotating by 90 degrees swaps the sides, e.g. 1920x1080 becomes 1080x1920; filtering
			// is off because a right-angle turn needs no resampling.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
			popupBitmap = bmp;
		}

		// Making the popup focusable is what lets its content view receive the back key below.
		popupWindow =new PopupWindow(popupView, fullScreen.getWidth(), fullScreen.getHeight(), true);
		popupWindow.showAtLocation(fullScreen, Gravity.CENTER, 0, 0);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Runs for every dismissal, whether from a button, the back key or dismissPopup,
				// and always plays the animation on the OK button.
				CameraHelper.okButton.startAnimation(CameraHelper.clickAnimation);
				handler.sendEmptyMessage(dismissMessage);
			}
		});

		View container = popupWindow.getContentView();
		// The content view must be able to take focus in touch mode, or the key listener would
		// never get the back key.
		container.setFocusableInTouchMode(true);
		container.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v,int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK) {
					if(event.getAction() == KeyEvent.ACTION_UP) {
						popupWindow.dismiss();
					}
					// Both the down and up back events are consumed, so the activity never sees
					// them, and dismissal happens only once, on the up event.
					return true;
				} else return false;	}
		});

		TextView textTV = (TextView) popupView.findViewById(R.id.message_text);
		textTV.setText(message);
		previewImage = (ImageView) popupView.findViewById(R.id.check_image);
		previewImage.setImageBitmap(popupBitmap);
		previewImage.setBackgroundColor(Color.TRANSPARENT);

		cancelButton = (ImageView) popupView.findViewById(R.id.cancel_OK);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With dismissOnClick, dismiss runs the dismiss listener right away, so handler
				// gets dismissMessage first and retakeMessage after it.
				if(dismissOnClick) {
					popupWindow.dismiss();
				}
				cancelButton.startAnimation(clickAnimation);
				handler.sendEmptyMessage(retakeMessage);
			}
		});
		okButton = (ImageView) popupView.findViewById(R.id.confirm_OK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As with cancel, handler gets dismissMessage before confirmMessage when
				// dismissOnClick is set.
				if(dismissOnClick) {
					popupWindow.dismiss();
				}
				okButton.startAnimation(clickAnimation);
				handler.sendEmptyMessage(confirmMessage);
			}
		});
	}

	/**
	 * Dismissing fires the popup's listener and its dismissMessage. Only the bitmap reference is
	 * dropped; the bitmap is not recycled, and popupWindow keeps pointing at the closed window.
	 */
	public static void dismissPopup() {
		if(popupWindow != null) {
			popupWindow.dismiss();
			if(popupBitmap != null) {
				popupBitmap = null;
			}
		}
	}

	/**
	 * Names the file from now, rotates the bitmap when the angle is non-zero, and writes a
	 * quality-100 JPEG to destDir. It then stamps the EXIF orientation and time from info,
	 * triggers a media scan, and writes a 200x200 quality-80 thumbnail with the same name to
	 * thumbDir. Returns that thumbnail, or null on a null bitmap or a failed write.
	 */
	public static Bitmap saveImageWithThumbnail(Time now, String destDir, String thumbDir, Bitmap bitmap, int nRotationAngle, ExifInfo info) {

		// The name is built before the null check, so even a call with a null bitmap advances the
		// shared counter.
		String fileName = buildFileName(now, "jpg");
		String fullPath = destDir + "/" + fileName;
		String thumbFullPath = thumbDir + "/" + fileName;

		if(bitmap == null) return null;

		if(nRotationAngle != 0) {
			// Only the local reference changes, so the caller's bitmap is untouched. If the
			// rotation fails, the null bitmap throws in compress below, and the catch returns
			// null.
			bitmap = rotateBitmapByDegrees(bitmap, nRotationAngle);
		}

		OutputStream out = null;
		File vFile = new File(fullPath);
		try {
			out = new FileOutputStream(vFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			org.apache.commons.io.IOUtils.closeQuietly(out);
			return null;
		}

		try {
			ExifInterface vExif = new ExifInterface(fullPath);
			vExif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + info.getOrientation());
			vExif.setAttribute(ExifInterface.TAG_DATETIME, info.formatTime());
			vExif.saveAttributes();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The scan runs before the thumbnail write, so the photo shows up in galleries even when
		// the thumbnail write then fails and null is returned.
		scanMediaFile(fullPath);

		// Scales the image and center-crops it to fill 200x200, so for non-square photos the edges
		// of the longer side are cut off.
		Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bitmap, 200, 200);
		vFile = new File(thumbFullPath);
		out = null;
		try {
			out = new FileOutputStream(vFile);
			thumbImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			org.apache.commons.io.IOUtils.closeQuietly(out);
			return null;
		}
		return thumbImage;
	}
	public static Bitmap saveImage(String destDir, String thumbDir, Bitmap bitmap, int rotation, ExifInfo info) {
		// Stamps the current time, which sets both the file name and the counter step.
		Time now = new Time();
		now.setToNow();
		return saveImageWithThumbnail(now, destDir, thumbDir, bitmap, rotation, info);
	}

	public static void setScreenBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
		// Levels 0 to 3 map to full, 0.6, 0.2 and a negative value; a negative window brightness
		// means the system setting applies. Any other level leaves the window's current brightness
		// as it was.
		switch(brightness)
		{
			case 0:		// 밝기 최고
				layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
				break;
			case 1:
				layout.screenBrightness = 0.6f;
				break;
			case 2:
				layout.screenBrightness = 0.2f;
				break;
			case 3:		// 시스템 밝기 사용 (음수 값)
				layout.screenBrightness = -1 * 0.5f;
				break;
		}
		activity.getWindow().setAttributes(layout);
	}
}
