/*
 * Runs a mirror-style selfie camera screen. It shows the live camera image in a GlCameraView and
 * either saves the visible preview frame directly or, in result mode, freezes a frame and renders
 * it through adjustable effects before it is saved or shared. Much of the timed work goes through
 * MirrorHandler messages with small integer codes, so steps are queued rather than called: opening
 * the camera (0, 1, 2), the self-timer (9, 15), a render (5) and hiding the controls (10). The
 * listeners read the shared fields timerCountdown, resultMode, standbyVisible, cameraState,
 * focusing and seekBarTracking to decide whether to ignore input. Static bitmaps and flags here
 * and in CameraHelper carry data between render threads, the handler and later instances of the
 * activity.
 */
package com.selsara.Mirror4Selfie;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selsara.Common.HImageUtils;
import com.selsara.Common.RoundedImageButton;

import app.camera.CameraController;
import app.camera.EffectProcessor;
import app.camera.EffectThumbCache;
import app.camera.RoundedImageView;
import camera.ExifInfo;
import app.camera.ZoomImageViewer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 셀카를 촬영하는 기능을 수행한다.
 */
@SuppressLint({"NewApi", "DefaultLocale"})
public class CozyMirror extends AppCompatActivity {
	// Points at this activity. EffectAdapter's constructor assigns it again with the same value.
	// The handler, the worker threads and the dialogs use it wherever a Context is needed.
	Context context = this;

	// Content of the help or about popup inflated most recently; showHelpPopup and showAboutDialog
	// each overwrite it.
	View popupContentView;
	TextView countdownText, messageText;
	FrameLayout standbyContainer;
	View filterPanelView;
	ImageView focusIndicator, captureImageView, lightOverlay;

	FrameLayout rootLayout, cameraContainer, previewFrame;
	GlCameraView cameraPreview;
	FrameLayout gridOverlay, progressContainer, bottomContainer, bannerContainer, adContainer;
	LinearLayout leftControls, rightControls, slidingPanel;

	// True until a banner loads. onAdLoaded clears it and onResume sets it again. While it is
	// true, a failed load schedules message 20 again after 30 seconds, and addBannerAd asks a
	// reused AdView for a new ad.
	boolean adRetryAllowed = true;
	SpinnerAdapter effectAdapter;

	SeekBar zoomSeekBar, exposureSeekBar, saturationSeekBar, toneSeekBar;
	Gallery effectGallery;

	ImageButton shutterButton, flashToggleButton, captureButton, saveButton;
	ImageButton shareButton, thumbnailButton;
	ImageButton brightnessButton;
	ImageButton advancedButton, shotOptionsButton;
	ImageButton mirrorResultButton, gridButton, mirrorButton, menuButton, switchCameraButton;
	ImageButton modeButton, aboutButton;
	RoundedImageButton filterButton;

	PopupWindow settingsPopup, helpPopup, aboutPopup;

	Dialog progressDialog;
	// Watcher thread made by startFilterLoader on each entry into result mode;
	// setResultMode(false) waits for it to end.
	PreviewUpdater filterLoader;

	FirebaseAnalytics analytics;
	public MirrorHandler handler;

	// Loop flag for PreviewUpdater. The thread sets it true when it starts and
	// setResultMode(false) clears it, which ends the loop within one 100 ms sleep.
	boolean loaderRunning = false;

	// JPEG decoded by pictureCallback. processCapturedPhoto hands it to a PhotoProcessor thread;
	// Back and the menu button drop it.
	public Bitmap capturedBitmap = null;

	// previewBitmap holds the frame frozen when result mode starts. resultBitmap is the latest
	// effect render, and previousResultBitmap and olderResultBitmap keep the two renders before it
	// (message 5). Being static, they outlive this activity instance.
	static Bitmap previewBitmap, resultBitmap, previousResultBitmap, olderResultBitmap;
	// Set by the share button. The next restartPreview clears it and enters result mode again, and
	// startCamera does not replace previewBitmap while it is set, so the shared frame comes back.
	static boolean restoreCaptureFlag;
	// Position of the selected thumbnail in effectGallery, 0 to 49. Render message 5,
	// PreviewUpdater and EffectAdapter's border all read it; the fling messages move it by one.
	static int selectedFilterIndex;
	// Preview size picked by startCamera. Its x and y go to setPreviewSize as given and are
	// swapped for previewBitmap's width and height.
	Point previewSize;
	public CameraHelper settings;
	ZoomImageViewer zoomViewer;
	AdView adView;

	Date sessionStartTime;

	// Seconds left on the self-timer; -1 means idle. Every action that adds time adds 4 and caps
	// the result at 30, for example 28 + 4 = 32 becomes 30. Messages 9 and 15 count it down by one
	// each second.
	int timerCountdown = 0, viewWidth, viewHeight;
	int surfaceCheckCount, adHeight;
	// resultMirrored says whether the result image is shown mirrored: message 4 copies
	// previewMirrored into it and the mirror-result button flips it. longPressActive is true from
	// a one-finger press on the preview until release, a second finger or the long-press runnable
	// firing.
	boolean resultMirrored = false, longPressActive;
	// pinchStartDistance and pinchStartProgress are the finger spacing in pixels and the zoomLevel
	// recorded when a second finger lands. cameraIconRes is the icon last chosen by
	// updateFlashIcon.
	int pinchStartDistance, pinchStartProgress, cameraIconRes;

	// Read in onResume and set back as the default handler in onPause.
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	// False until message 2 finishes setting up the camera. While it is false, touchListener
	// consumes every touch on the buttons, so their click listeners do not run.
	public boolean controlsEnabled = false;
	// 1 from the shutter request until processCapturedPhoto sets it back to 0. While it is not 0,
	// clicks, key presses, both sliders and preview gestures are ignored.
	public int cameraState = 0;
	// focusing is set by autoFocus for focus modes other than fixed and infinity, and cleared by
	// the autofocus callback, message 7 and a tap. While it is set, the shutter request does not
	// call takePicture; the autofocus callback does it instead.
	public boolean resultMode = false, pendingShutter = false, focusing = false;
	// seekBarTracking is true while a slider is dragged and during each zoom change; resetting is
	// true inside restartPreview. Back is ignored while either one is set.
	public boolean seekBarTracking = false, resetting = false;
	public boolean flashOn = false;
	// multiTouchActive marks a gesture that had two fingers, so its final release does not focus.
	// standbyVisible is whether the control set is shown; Back, the menu key and the menu button
	// bring it back.
	boolean multiTouchActive = false, standbyVisible = true;
	// pendingGallery is set by the gallery button, so that a storage grant in
	// onRequestPermissionsResult opens the viewer afterwards; openImageViewer clears it.
	boolean autoFocusPending = false, pendingGallery;
	// Retries of message 1 while the camera is not ready. After six retries the next failure shows
	// the error dialog; a successful start and switching cameras reset it to 0.
	int cameraFailCount;
	// Made in bindListeners, enabled in startCamera and disabled in onPause.
	OrientationEventListener orientationListener = null;

	CameraController cameraController;

	// Posted by pinchTouchListener after the long-press timeout; it acts only if the finger is
	// still down.
	Runnable longPressRunnable;
	// 200 × 200 thumbnail of the last saved image. Message 19 falls back to it and fills it from
	// loadLastThumb when it is null.
	public Bitmap thumbnailBitmap = null;
	// 45 dp square made in updateThumbnail; EffectAdapter renders each effect thumbnail from it.
	public Bitmap galleryBitmap = null;
	// Makes startAdsThread do its work once per activity instance, although both onCreate and the
	// consent callback can call it.
	private final AtomicBoolean adsStarted = new AtomicBoolean(false);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 2001 for request 1000 ends this screen too, with finishRequested set as an exit
		// by Back would set it.
		if (requestCode == 1000 && resultCode == 2001) {
			CameraHelper.finishRequested = true;
			finish();
		}
	}

	private OnBackInvokedCallback backInvokedCallback;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		analytics = FirebaseAnalytics.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 back gestures go through OnBackInvokedDispatcher; older versions use the
			// AndroidX dispatcher. Both end in handleBackPress.
			backInvokedCallback = () -> CozyMirror.this.onBackInvokedPressed();
			this.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvokedCallback);
		} else {
			OnBackPressedCallback callback = new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					Log.d("MirrorApp", "Back Pressed < API33");
					CozyMirror.this.handleBackPress();
				}
			};

			// Registered with this activity as lifecycle owner, so AndroidX removes the callback
			// when the activity is destroyed.
			getOnBackPressedDispatcher().addCallback(this, callback);
		}

		controlsEnabled = false;
		// settings must exist before setupWindow, which stores displayMetrics in it, and
		// loadSettings runs before any view reads the saved levels such as zoomLevel or
		// screenBrightness.
		settings = CameraHelper.getInstance(this);
		settings.setActivity(this);
		settings.loadSettings();
		settings.initDeviceInfo();
		setupWindow();
		initViews();

		// The handler is created after initViews but before bindListeners and the zoom viewer,
		// which both post to it.
		handler = new MirrorHandler(this);
		// When the long press fires while the timer is idle, the auto-shot sequence runs; during a
		// countdown it adds 4 seconds instead. The haptic feedback confirms the long press in both
		// cases.
		longPressRunnable = new Runnable() {
			@Override public void run() {
				if (longPressActive) {
					longPressActive = false;
					shutterButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					if (timerCountdown < 0)
						runAutoShotSequence();
					else {
						timerCountdown += 4;
						if (timerCountdown > 30)
							timerCountdown = 30;
					}
				}
			}
		};

		bindListeners();
		// The viewer is tied to captureImageView, where showCapturedPreview and message 5 put the
		// result images.
		zoomViewer = new ZoomImageViewer(this, captureImageView);
		// Codes 101 and 104 move the effect selection back by one and 102 and 103 forward by one,
		// in the handler's default branch.
		zoomViewer.setFlingHandler(handler, 101, 102, 104, 103);

		Bundle extras = getIntent().getExtras();

		// Without extras isStarted is left unchanged; with extras but no SAVE_PATH it is cleared.
		// The thumbnail and cache folders are placed inside the save folder.
		if (extras != null) {
			if (extras.containsKey("SAVE_PATH")) {
				CameraHelper.saveDirectory = extras.getString("SAVE_PATH");
				CameraHelper.thumbDirectory = CameraHelper.saveDirectory + "/.thumbnails";
				CameraHelper.cacheDirectory = CameraHelper.saveDirectory + "/.cache";
				Log.d("MirrorApp", "SAVE_PATH = " + CameraHelper.saveDirectory);
				CameraHelper.isStarted = true;
			} else
				CameraHelper.isStarted = false;
		}

		Log.d("MirrorApp", "MODEL NAME = [" + Build.MODEL + ":" + Build.DEVICE + "]");

		// The banner box gets the adaptive banner height. previewFrame's bottom margin becomes
		// that height plus 71 dp, so the preview ends above the ad and the bottom controls.
		ViewGroup.LayoutParams layoutParams = bannerContainer.getLayoutParams();
		layoutParams.height = this.settings.getAdSize(true).getHeightInPixels(this);
		bannerContainer.setLayoutParams(layoutParams);

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) previewFrame.getLayoutParams();
		lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, this.settings.getAdSize(true).getHeightInPixels(this) + CameraHelper.dpToPx(context, 71.0F));
		previewFrame.setLayoutParams(lp);

		// lightOverlay is raised 55 dp at the top and ends the banner height plus 16 dp above the
		// bottom.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lightOverlay.getLayoutParams();
		params.setMargins(params.leftMargin, params.topMargin - CameraHelper.dpToPx(context, 55.0F), params.rightMargin, this.settings.getAdSize(true).getHeightInPixels(this) + CameraHelper.dpToPx(context, 16.0F));
		lightOverlay.setLayoutParams(params);

        // The debug geography applies only to the test devices added here. The consent update runs
        // on each creation; its success callback shows the form when one is required.
        if (!isFinishing() && !isDestroyed() && this.settings != null) {
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .addTestDeviceHashedId("AC434600C0998C78FA6B29C49E5BCCA3")
                    .addTestDeviceHashedId("F02C22E9D19556179F07AB5888BA70DF")
                    .build();

			ConsentRequestParameters requestParams = new ConsentRequestParameters.Builder()
					.setConsentDebugSettings(debugSettings)
					.build();

			// Stored statically in CameraHelper so that code outside this activity can query the
			// same consent state.
			CameraHelper.consentInformation = UserMessagingPlatform.getConsentInformation(this);

			// Request consent information update
			CameraHelper.consentInformation.requestConsentInfoUpdate(this, requestParams, () -> CozyMirror.this.requestConsent(),
					(formError) -> Log.w("MirrorApp", String.format("%s: %s", formError.getErrorCode(), formError.getMessage())));

			// When the stored consent already allows requests, ads start now instead of waiting
			// for the update and the form.
			if (CameraHelper.consentInformation.canRequestAds()) {
				startAdsThread();
			}
		}
		CameraHelper.requestConsentInfo(this);

		EffectThumbCache.initCache();
	}
	// getAndSet lets the first caller through. The new thread only posts initMobileAds back to the
	// UI thread, so MobileAds is initialized on the main thread.
	private void startAdsThread() {
		if (adsStarted.getAndSet(true)) return;

		new Thread(CozyMirror.this::initMobileAdsOnUi)
				.start();
	}
	// Test device IDs are set after initialize and apply to ad requests made afterwards.
	private void initMobileAds() {
		MobileAds.initialize(this, new AdsInitListener(this));

		List<String> testDeviceIds = new ArrayList<>();

		testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
		testDeviceIds.add("AC434600C0998C78FA6B29C49E5BCCA3");

		RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();

		MobileAds.setRequestConfiguration(configuration);
	}
	private void initMobileAdsOnUi() {
		CozyMirror.this.runOnUiThread(CozyMirror.this::initMobileAds);
	}
	private void onBackInvokedPressed() {
		Log.d("MirrorApp", "Back Pressed >= API33");
		handleBackPress();
	}


	// Runs when the consent form closes or fails; a null error means it completed. Either way ads
	// start if consent now allows requests.
	private void onConsentError(FormError consentError) {
		if (consentError != null) {
			// Consent gathering failed.
			Log.w("MirrorApp", String.format("%s: %s",
					consentError.getErrorCode(),
					consentError.getMessage()));
		}

		if (CameraHelper.consentInformation.canRequestAds()) {
			startAdsThread();
        }
	}
	// Runs after the consent status update succeeds. The form appears only when the library says
	// one is required, and onConsentError runs in both cases.
	private void requestConsent() {
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, CozyMirror.this::onConsentError);
	}


	// ============ BACK BUTTON HANDLING ============

	private void handleBackPress() {
		// Each press undoes one state, innermost first: countdown, result mode, hidden controls,
		// screen light. Only when none applies does it consider a rating prompt or exit.
		if (this.resetting || this.seekBarTracking)
			return;

		// A countdown that reached 0 still shows its text until its last message runs, so the
		// visible text is checked as well.
		if (timerCountdown > 0 || countdownText.isShown()) {
			timerCountdown = -1;
			// Removing both 15 and 9 stops either kind of countdown, the save timer and the
			// result-mode timer.
			handler.removeMessages(15);
			handler.removeMessages(9);
			countdownText.setVisibility(View.GONE);
			setStandbyMode(standbyVisible);
			return;
		}

		// Result mode: drop the captured image and go back to the live preview.
		if (resultMode) {
			captureImageView.setImageBitmap(null);
			capturedBitmap = null;
			dismissProgressDialog();
			restartPreview();
			return;
		}

		if (!standbyVisible) {
			standbyVisible = true;
			setStandbyMode(true);
			return;
		}

		// The screen light of the front camera or the torch is switched off before the screen can
		// be left.
		if (flashOn) {
			toggleFlash();
			return;
		}

		// The running session is added only to a local total here; onPause adds it to
		// CameraHelper.totalUsageTime. Sessions of one second or less add nothing. Example: 30 s
		// stored and a session started 95 s ago gives 125.
		long usageTime = CameraHelper.totalUsageTime;
		Date now = new Date();

		if (sessionStartTime != null) {
			long elapsed = now.getTime() - sessionStartTime.getTime();
			if (elapsed > 1000) {
				long sessionTime = elapsed / 1000;
				Log.d("MirrorApp", "TOTAL_USAGE_TIME: usageTime = " + sessionTime + "(sec)");
				usageTime += sessionTime;
				Log.d("MirrorApp", "TOTAL_USAGE_TIME: current totalUsageTime = " + usageTime + "(sec)");
			}
		}

		// With runCount 3 to 5 the prompt appears once (askReviewShown is saved) after more than
		// 40 seconds of use. With runCount 9 or any multiple of 20 it appears on every exit by
		// Back. The dialog itself finishes the activity.
		if (!CameraHelper.gaveStar) {
			int runCount = CameraHelper.runCount;
			if (runCount > 2 && runCount < 6) {
				if (!CameraHelper.askReviewShown && usageTime > 40) {
					CameraHelper.askReviewShown = true;
					CameraHelper.saveUsageSettings(this.context);
					showRatingDialog();
					return;
				}
			} else if (runCount == 9 || runCount % 20 == 0) {
				showRatingDialog();
				return;
			}
		}

		Log.d("MirrorApp", "Exit by BACK");
		// While finishRequested is set, onResume and onPause finish this activity instead of
		// continuing; onResume and onDestroy clear it.
		CameraHelper.finishRequested = true;
		finish();
	}

	// The store path opens the store app and falls back to the web store page when no app handles
	// the market link.
	private void openMarketOrRate(boolean inAppReview) {
		if (this.settings == null || this.settings.activity == null)
			return;

		if (inAppReview) {
			ReviewManager reviewManager = ReviewManagerFactory.create(this);
			reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
			});
		} else {
			try {
				String marketUrl = "market://details?id=com.selsara.Mirror4Selfie";
				Uri uri = Uri.parse(marketUrl);
				Intent intent = new Intent("android.intent.action.VIEW", uri);
				intent.putExtra("com.android.browser.application_id", getPackageName());
				this.context.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				String marketUrl = "http://play.google.com/store/apps/details?id=com.selsara.Mirror4Selfie";
				Uri uri = Uri.parse(marketUrl);
				Intent intent = new Intent("android.intent.action.VIEW", uri);
				intent.putExtra("com.android.browser.application_id", getPackageName());
				this.context.startActivity(intent);
			}

			// Only the store path dismisses the about popup.
			this.aboutPopup.dismiss();
		}
	}

	// Entering result mode freezes the visible preview into previewBitmap and lets message 4 build
	// the result screen. Leaving it restores the flash and the controls, ends PreviewUpdater and
	// restarts the 5-second hide timer. The grid is switched off in both cases.
	synchronized void setResultMode(boolean resultMode) {
		this.resultMode = resultMode;
		CameraHelper.showGrid = false;
		drawGridOverlay(false);
		if (resultMode) {
			// The frame is taken before message 4 is queued, so it is the image on screen at the
			// moment of the toggle.
			previewBitmap = getFrameBitmap(false);
			this.handler.sendEmptyMessage(4);
			return;
		}
		// With the camera released there is nothing more to restore.
		if (this.cameraController == null) {
			return;
		}
		// The controller's flash follows flashOn again, which message 4 may have cleared on
		// entering result mode.
		this.cameraController.setFlash(flashOn);
		if (!pendingShutter) {
			updateFlashIcon(CameraHelper.cameraRotation);
		}
		this.shutterButton.setVisibility(View.VISIBLE);
		this.captureImageView.setVisibility(View.GONE);
		// Hidden controls stay hidden; setStandbyMode(false) is applied instead.
		if (this.standbyVisible) {
			this.thumbnailButton.setVisibility(View.VISIBLE);
			this.rightControls.setVisibility(View.VISIBLE);
			this.leftControls.setVisibility(View.VISIBLE);
			this.modeButton.setVisibility(View.VISIBLE);
			this.zoomSeekBar.setVisibility(View.VISIBLE);
			if (CameraController.exposureSupported) {
				this.exposureSeekBar.setVisibility(View.VISIBLE);
			} else {
				this.exposureSeekBar.setVisibility(View.INVISIBLE);
			}
			this.progressContainer.setVisibility(View.GONE);
			this.loaderRunning = false;
			if (this.filterLoader != null) {
				// Waits at most 300 × 10 ms = 3 s for PreviewUpdater, which sees loaderRunning
				// false after at most one 100 ms sleep.
				for (int i = 0; i < 300 && this.filterLoader.isAlive(); i++) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
			}
			// The 5-second timer hides the capture panel through message 10.
			this.handler.removeMessages(10);
			this.handler.sendEmptyMessageDelayed(10, 5000);
			return;
		}
		setStandbyMode(this.standbyVisible);
	}
	
	// Copies the TextureView's current frame and makes it match what the user sees: zoomed when
	// zoom is done in software, flipped for the front camera and cropped to previewFrame.
	// forSaving then orients it for storage; otherwise it is mirrored back for display when
	// previewMirrored is on.
	Bitmap getFrameBitmap(boolean forSaving)
	{
		// TextureView.getBitmap gives null before the surface has a frame; callers then get null
		// too.
		Bitmap bitmap = this.cameraPreview.textureView.getBitmap();
		if(bitmap == null)
			return null;
		
		// Without hardware zoom the frame is scaled by the same factor applyPreviewEffect uses for
		// the view. zoomLevel 0 always gives 100, the value used with hardware zoom.
		if(!CameraController.hardwareZoomSupported)
		{
			bitmap = HImageUtils.zoomIn(bitmap, CameraHelper.zoomStep * CameraHelper.zoomLevel + 100);
		}

		// For the front camera the frame is flipped vertically before cropping, so the crop
		// offsets below apply to the flipped image.
		if (CameraHelper.facingMode == CameraHelper.FRONT_CAM)
			bitmap = HImageUtils.flipVertical(bitmap);

		Bitmap croppedBitmap;

		// The negative view offsets turn the TextureView position into the top-left of the visible
		// previewFrame area. With rotation 0 and previewMirrored, the window moves down by the height
		// difference between cameraContainer and previewFrame. createBitmap throws if the window
		// runs past the bitmap.
		if (CameraHelper.cameraRotation == 0 && CameraHelper.previewMirrored) {
			int offset = cameraContainer.getHeight() - previewFrame.getHeight();
			croppedBitmap = Bitmap.createBitmap(bitmap,
					-cameraPreview.textureView.getLeft(),
					-cameraPreview.textureView.getTop() + offset,
					previewFrame.getWidth(),
					previewFrame.getHeight());
		} else {
			croppedBitmap = Bitmap.createBitmap(bitmap,
					-cameraPreview.textureView.getLeft(),
					-cameraPreview.textureView.getTop(),
					previewFrame.getWidth(),
					previewFrame.getHeight());
		}

		// Unmirrored preview: pass through transformBitmap and turn left when cameraRotation is 0.
		// Mirrored front camera: flip back first, vertically before turning left at rotation 0,
		// horizontally otherwise. Any other case returns the crop as it is.
		if (forSaving) {
			if (!CameraHelper.previewMirrored) {
				Bitmap transformed = transformBitmap(croppedBitmap);
				return CameraHelper.cameraRotation == 0 ? HImageUtils.BmpRotateLeft(transformed) : transformed;
			}

			if (CameraHelper.facingMode == CameraHelper.FRONT_CAM) {
				if (CameraHelper.cameraRotation == 0)
					return HImageUtils.BmpRotateLeft(transformBitmap(HImageUtils.flipVertical(croppedBitmap)));

				return transformBitmap(HImageUtils.flipHorizontal(croppedBitmap));
			}
		} else if (CameraHelper.previewMirrored) {
			if (CameraHelper.cameraRotation == 0)
				return HImageUtils.flipVertical(croppedBitmap);
			return HImageUtils.flipHorizontal(croppedBitmap);
		}

		return croppedBitmap;
	}

	// Returns its argument unchanged; the save paths pass bitmaps through it before saving.
	Bitmap transformBitmap(Bitmap src) {
		return src;
	}

	// Looks up views in the layout set by setupWindow, so it must run after setContentView. The
	// progress strip and the filter panel are inflated without a parent; only the progress strip
	// is added here.
	void initViews() {
		rootLayout = findViewById(R.id.j0);

		CameraHelper.applyWindowInsets(rootLayout);

		previewFrame = findViewById(R.id.l0);
		cameraContainer = findViewById(R.id.m0);
		gridOverlay = findViewById(R.id.i0);
		leftControls = findViewById(R.id.h0);
		rightControls = findViewById(R.id.n0);
		bottomContainer = findViewById(R.id.f0);
		standbyContainer = findViewById(R.id.g0);
		slidingPanel = findViewById(R.id.k0);
		adContainer = findViewById(R.id.d0);
		bannerContainer = findViewById(R.id.e0);

		// The progress strip is pinned to the bottom of bottomContainer and stays hidden until
		// startFilterLoader shows it.
		progressContainer = (FrameLayout) View.inflate(context, R.layout.g, null);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM);

		bottomContainer.addView(progressContainer, lp);
		progressContainer.setVisibility(View.GONE);

		// Inflated once; showFilterPopup hosts it and updateButtonsRotation turns its buttons.
		filterPanelView = View.inflate(context, R.layout.h, null);

		captureImageView = findViewById(R.id.a0);
		captureImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		lightOverlay = findViewById(R.id.X);
		lightOverlay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		lightOverlay.setVisibility(View.GONE);

		captureImageView.setDrawingCacheEnabled(true);

		zoomSeekBar = findViewById(R.id.r0);
		exposureSeekBar = findViewById(R.id.q0);
		saturationSeekBar = findViewById(R.id.o0);
		toneSeekBar = findViewById(R.id.p0);
		countdownText = findViewById(R.id.c0);
		countdownText.setVisibility(View.GONE);

		focusIndicator = findViewById(R.id.W);
		focusIndicator.clearAnimation();
		focusIndicator.setVisibility(View.GONE);

		filterButton = findViewById(R.id.l);
		modeButton = findViewById(R.id.v);
		shutterButton = findViewById(R.id.u);
		flashToggleButton = findViewById(R.id.A);
		captureButton = findViewById(R.id.e);
		saveButton = findViewById(R.id.H);
		shareButton = findViewById(R.id.J);
		thumbnailButton = findViewById(R.id.x);
		brightnessButton = findViewById(R.id.d);
		aboutButton = findViewById(R.id.z);

		advancedButton = findViewById(R.id.D);
		advancedButton.setVisibility(View.GONE);
		shotOptionsButton = findViewById(R.id.I);
		mirrorResultButton = findViewById(R.id.t);
		mirrorButton = findViewById(R.id.s);
		gridButton = findViewById(R.id.y);
		menuButton = findViewById(R.id.c);
		// menuButton starts invisible; hideControls shows it as the way back to the controls.
		menuButton.setVisibility(View.INVISIBLE);
		switchCameraButton = findViewById(R.id.K);

		effectGallery = findViewById(R.id.T);
		// Selecting a gallery item stores its position in selectedFilterIndex and redraws the
		// borders.
		effectAdapter = new EffectAdapter(this);
		effectGallery.setAdapter(effectAdapter);
		effectGallery.setOnItemSelectedListener(itemSelectedListener);

		// messageText shows save results through CameraHelper.fadeInOutText.
		messageText = findViewById(R.id.w0);
		messageText.setVisibility(View.INVISIBLE);

		// The progress dialog swallows volume key events while it is shown. It is not cancelable;
		// dismissProgressDialog or message 8 after 5 seconds closes it.
		progressDialog = new Dialog(this.context, R.style.a) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				int keyCode = event.getKeyCode();
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
					return true;
				return super.dispatchKeyEvent(event);
			}
		};

		ProgressBar loading = new ProgressBar(this.context);

		progressDialog.addContentView(loading,
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		progressDialog.setCancelable(false);
	}

	// Returns from result mode to the live preview. resetting is true meanwhile so Back is ignored
	// while the controls are rebuilt. If a share set restoreCaptureFlag, it goes straight back
	// into result mode with the kept frame.
	void restartPreview() {
		this.resultMode = false;
		if (this.cameraPreview == null)
			return;

		this.resetting = true;
		this.cameraController.startPreview();
		setResultMode(false);
		updateControlStates();
		this.standbyVisible = true;
		setStandbyMode(true);
		this.resetting = false;
		// restoreCaptureFlag is cleared first so the re-entry happens once per share.
		if (restoreCaptureFlag) {
			restoreCaptureFlag = false;
			this.resultMode = true;
			enterResultMode();
			this.captureImageView.setVisibility(View.VISIBLE);
		}
	}

	// Brings the filter, light and brightness icons and mirrorButton back in line with the current state.
	void updateControlStates() {
		setFilterIcon(this.cameraPreview.getSelectedFilterId());
		updateFlashIcon(CameraHelper.cameraRotation);
		setBrightnessIcon(CameraHelper.screenBrightness);
		if (CameraHelper.facingMode == CameraHelper.FRONT_CAM)
			this.mirrorButton.setVisibility(View.VISIBLE);
		else {
			this.mirrorButton.clearAnimation();
			this.mirrorButton.setVisibility(View.GONE);
		}
	}

	// Returns true only when the read permission is already held. While storagePermissionFailCount
	// is below 2 (it rises each time the user agrees to be asked), the dialog asks again with code
	// 1002. From then on the dialog opens the app's system settings page instead. A false return
	// stops the caller; a later grant is handled in onRequestPermissionsResult.
	boolean requestStoragePermissionApi30(final Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			if (CameraHelper.storagePermissionFailCount < 2) {
				new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(true)
						.setTitle(getString(R.string.x))
						.setMessage(getString(R.string.z))
						.setPositiveButton(getString(R.string.u), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								CameraHelper.storagePermissionFailCount++;
								ActivityCompat.requestPermissions(activity,
										new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
										1002);
							}
						})
						.setNeutralButton(R.string.f, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
				return false;
			}
			new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(true)
					.setTitle(getString(R.string.x))
					.setMessage(getString(R.string.z))
					.setPositiveButton(getString(R.string.u), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.parse("package:" + activity.getPackageName()));
							activity.startActivity(intent);
							CameraHelper.defaultQuality = 3;
						}
					}).setNeutralButton(R.string.f, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			return false;
		}
		return true;
	}

	// Same flow as requestStoragePermissionApi30, for READ_MEDIA_IMAGES, which the gallery button
	// asks for from API 33.
	boolean requestMediaImagesPermission(final Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
			if (CameraHelper.storagePermissionFailCount < 2) {
				new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(true)
						.setTitle(getString(R.string.x))
						.setMessage(getString(R.string.z))
						.setPositiveButton(getString(R.string.u), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								CameraHelper.storagePermissionFailCount++;
								ActivityCompat.requestPermissions(activity,
										new String[]{Manifest.permission.READ_MEDIA_IMAGES},
										1002);
							}
						}).setNegativeButton(R.string.f, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				return false;
			}
			new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(true)
					.setTitle(getString(R.string.x))
					.setMessage(getString(R.string.z))
					.setPositiveButton(getString(R.string.u), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.parse("package:" + activity.getPackageName()));
							activity.startActivity(intent);
							CameraHelper.defaultQuality = 3;
						}
					}).setNeutralButton(R.string.f, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			return false;
		}
		return true;
	}

	// Needs both read and write permission and returns true only when both are held already.
	boolean requestStoragePermissions(final Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED)
			return true;

		// The dialogs are posted with runOnUiThread because saveBitmap calls this from
		// PhotoProcessor's thread; false is returned without waiting for the answer.
		if (CameraHelper.storagePermissionFailCount < 2) {
			runOnUiThread(() -> new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(false)
					.setTitle(getString(R.string.x))
					.setMessage(this.getString(R.string.A))
					.setPositiveButton(this.getString(R.string.u), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CameraHelper.storagePermissionFailCount++;
							ActivityCompat.requestPermissions(activity,
									new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
									1002);
						}
					}).setNegativeButton(this.getString(R.string.f), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show());
			return false;
		}
		// From the third time the dialog sends the user to the app's system settings page instead
		// of asking.
		runOnUiThread(() -> new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(true)
				.setTitle(getString(R.string.x))
				.setMessage(this.getString(R.string.A))
				.setNegativeButton(this.getString(R.string.f), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton(this.getString(R.string.u), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.parse("package:" + activity.getPackageName()));
				activity.startActivity(intent);
				CameraHelper.defaultQuality = 3;
			}
		}).show());
		return false;
	}

	// Hides the standby container, the right column and the progress strip, and shows menuButton
	// as the way back.
	void hideControls() {
		this.standbyContainer.clearAnimation();
		this.standbyContainer.setVisibility(View.GONE);
		this.modeButton.clearAnimation();
		this.thumbnailButton.clearAnimation();
		this.rightControls.clearAnimation();
		this.rightControls.setVisibility(View.GONE);
		this.progressContainer.setVisibility(View.GONE);
		this.menuButton.setVisibility(View.VISIBLE);
	}

	// Runs from message 10. With the controls shown, slidingPanel slides out to the right over 500
	// ms and advancedButton then slides in from one own width to the right. With the controls
	// hidden only rightControls is hidden. Nothing happens when the panel is already GONE.
	public void hideCapturePanel() {
		Animation animSet;
		this.handler.removeMessages(10);
		if (this.slidingPanel.getVisibility() != View.GONE) {
			if (this.standbyVisible) {
				this.advancedButton.clearAnimation();
				this.advancedButton.setVisibility(View.INVISIBLE);
				// 1.2 moves the panel 120 % of its own
				// width to the right.
				animSet = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.2F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
				animSet.setDuration(500);
				animSet.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						CozyMirror.this.advancedButton.clearAnimation();
						CozyMirror.this.advancedButton.setVisibility(View.VISIBLE);
						Animation animSet = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
						animSet.setDuration(500);
						animSet.setFillAfter(true);
						CozyMirror.this.advancedButton.setAnimation(animSet);
						animSet.startNow();
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {
					}
				});
				this.slidingPanel.setAnimation(animSet);
				animSet.startNow();
			} else {
				this.rightControls.setVisibility(View.GONE);
			}
			this.slidingPanel.setVisibility(View.GONE);
		}
	}

	// autoShotMode is cycled in showShotOptionsPopup. 1 toggles result mode
	// at once and 2 saves a frame at once. 3 and 4 first add four seconds to the timer (from the
	// idle -1 that gives a 3-second countdown), then save or toggle. Mode 0 does nothing.
	void runAutoShotSequence() {
		if (CameraHelper.autoShotMode == 1) {
			this.handler.sendEmptyMessageDelayed(9, 200);
		} else if (CameraHelper.autoShotMode == 2) {
			this.timerCountdown = -1;
			this.handler.sendEmptyMessageDelayed(15, 200);
		} else {
			if (CameraHelper.autoShotMode == 3) {
				this.timerCountdown += 4;
				if (this.timerCountdown > 30)
					this.timerCountdown = 30;
				this.modeButton.setImageResource(R.drawable.w);
				// Dimmed buttons mark a running countdown; showDefaultControls sets them back to
				// full opacity.
				this.captureButton.setAlpha(0.1F);
				this.thumbnailButton.setAlpha(0.1F);
				this.filterButton.setAlpha(0.1F);
				this.handler.sendEmptyMessageDelayed(15, 200);
			} else if (CameraHelper.autoShotMode == 4) {
				this.timerCountdown += 4;
				if (this.timerCountdown > 30)
					this.timerCountdown = 30;
				this.modeButton.setImageResource(R.drawable.w);
				this.captureButton.setAlpha(0.1F);
				this.thumbnailButton.setAlpha(0.1F);
				this.filterButton.setAlpha(0.1F);
				this.handler.sendEmptyMessageDelayed(9, 200);
			}
		}
	}

	// Clears pendingGallery so a later permission grant does not open the viewer a second time.
	void openImageViewer() {
		this.pendingGallery = false;
		Intent intent = new Intent(this.context, CozyImgViewer.class);
		intent.putExtra("CALLED", true);
		startActivity(intent);
		CameraHelper.defaultQuality = 3;
		overridePendingTransition(0, R.anim.b);
	}

	// Removes queued messages with codes 0 to 20; the fling codes 101 to 104 are not covered.
	void cancelPendingMessages() {
		for (int i = 0; i < 21; i++) {
			this.handler.removeMessages(i);
		}
	}

	// Writes source as a JPEG under a new file name, writes a 200 × 200 thumbnail beside it and
	// updates the thumbnail button. It runs on the UI thread or on PhotoProcessor's thread, so
	// view changes go through runOnUiThread. A null source only shows the failure message.
	protected void saveBitmap(Bitmap source) {
		// Below API 30 the write needs storage permission; when it is missing the dialog is shown
		// and nothing is saved.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !requestStoragePermissions(this))
			return;

		String fileName = CameraHelper.newFileName();
		String fullPath = CameraHelper.saveDirectory + "/" + fileName;
		String thumbPath = CameraHelper.thumbDirectory + "/" + fileName;

		if (source == null)
			runOnUiThread(() -> CameraHelper.fadeInOutText(messageText, getString(R.string.l), 1000));
		else {
			// extractThumbnail scales and crops to the centre, so a non-square image keeps its
			// middle.
			thumbnailBitmap = ThumbnailUtils.extractThumbnail(source, 200, 200);

			ExifInfo notifier = new ExifInfo(context);

			// The success callback shows the saved file name; both callbacks move to the UI thread
			// before touching messageText.
			Runnable onSuccess = new Runnable() {
				private void show(String savedName) {
					CameraHelper.fadeInOutText(CozyMirror.this.messageText,
							getString(R.string.B) + "\n[Mirror4Selfie/" + savedName + "]", 1000);
				}

				@Override
				public void run() {
					CozyMirror.this.runOnUiThread(() -> show(fileName));
				}
			};

			Runnable onError = new Runnable() {
				private void show() {
					CameraHelper.fadeInOutText(CozyMirror.this.messageText, getString(R.string.l), 1000);
				}

				@Override
				public void run() {
					CozyMirror.this.runOnUiThread(() -> show());
				}
			};

			HImageUtils.saveJpegWithCallbacks(context, source, fullPath, notifier, onSuccess, onError);
			// The thumbnail is written to thumbDirectory under the same file name as the full
			// image.
			HImageUtils.saveJpeg(context, thumbnailBitmap, thumbPath);

			CameraHelper.saveLastThumb(thumbnailBitmap);

			runOnUiThread(new Runnable() {
				public void run() {
					thumbnailButton.setImageBitmap(HImageUtils.roundCorners(thumbnailBitmap, CameraHelper.dpToPx(context, 5.0F)));
				}
			});

			// Clearing selectedFileName means no earlier file is marked as chosen.
			CameraHelper.selectedFileName = "";
			AnimationSet animSet = new AnimationSet(true);

			// The thumbnail starts 8 times larger, one width to the left and one height lower,
			// half transparent, and settles into place within 300 ms.
			ScaleAnimation scaleAnim = new ScaleAnimation(
					8.0F, 1.0F,
					8.0F, 1.0F,
					Animation.RELATIVE_TO_SELF, 0.5F,
					Animation.RELATIVE_TO_SELF, 0.5F);

			TranslateAnimation translateAnim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, -1.0F,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0F,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0F);

			AlphaAnimation alphaAnim = new AlphaAnimation(0.5F, 1.0F);

			animSet.addAnimation(scaleAnim);
			animSet.addAnimation(translateAnim);
			animSet.addAnimation(alphaAnim);

			animSet.setDuration(300);
			animSet.setFillAfter(false);

			runOnUiThread(() -> {
				thumbnailButton.startAnimation(animSet);
				thumbnailButton.setVisibility(View.VISIBLE);
			});

			handler.removeMessages(10);
			handler.removeMessages(11);

			// In result mode or with hidden controls, message 11 hides the thumbnail and right
			// column again after 400 ms; otherwise the usual 5-second hide timer restarts.
			if (resultMode || !standbyVisible) {
				handler.sendEmptyMessageDelayed(11, 400);
			} else {
				handler.sendEmptyMessageDelayed(10, 5000);
			}

			// The new thumbnail is turned to match the current cameraRotation like the other
			// buttons.
			runOnUiThread(() -> CameraHelper.animateViewRotation(thumbnailButton, CameraHelper.cameraRotation, false));
		}
	}

	// Sets the brightnessButton icon for brightnessLevel 0 to 3; other values leave it unchanged.
	void setBrightnessIcon(int brightnessLevel) {
		switch (brightnessLevel) {
			case 0:
				this.brightnessButton.setImageResource(R.drawable.d);
				return;
			case 1:
				this.brightnessButton.setImageResource(R.drawable.f);
				return;
			case 2:
				this.brightnessButton.setImageResource(R.drawable.e);
				return;
			case 3:
				this.brightnessButton.setImageResource(R.drawable.g);
				return;
			default:
				return;
		}
	}

	// The icon depends only on flashOn; the rotation argument does not change it.
	synchronized void updateFlashIcon(int cameraRotation) {
		if (!flashOn) {
			this.cameraIconRes = R.drawable.t;
		} else {
			this.cameraIconRes = R.drawable.u;
		}
		this.flashToggleButton.setImageResource(this.cameraIconRes);
	}

	// With hardware zoom the camera zooms and the view scale stays 100; otherwise the view scales
	// by zoomStep * zoomLevel + 100.
	void applyPreviewEffect() {
		if (this.cameraPreview == null) {
			return;
		}
		// The mirror button's icon shows whether the preview is mirrored.
		if (CameraHelper.previewMirrored) {
			this.mirrorButton.setImageResource(R.drawable.p);
		} else {
			this.mirrorButton.setImageResource(R.drawable.o);
		}

		// The front camera passes true, 0 and previewMirrored; the back camera passes false, 180
		// and true, so the mirror button has no effect on its transform.
		if (CameraHelper.facingMode == CameraHelper.FRONT_CAM) {
			if (CameraController.hardwareZoomSupported) {
				this.cameraController.setZoom(CameraHelper.zoomLevel);
				this.cameraPreview.applyTransform(true, 0f, CameraHelper.previewMirrored, 100);
			} else {
				this.cameraPreview.applyTransform(true, 0f, CameraHelper.previewMirrored, CameraHelper.zoomStep * CameraHelper.zoomLevel + 100);
			}
		} else {
			if (CameraController.hardwareZoomSupported) {
				this.cameraController.setZoom(CameraHelper.zoomLevel);
				this.cameraPreview.applyTransform(false, 180f, true, 100);
			} else {
				this.cameraPreview.applyTransform(false, 180f, true, CameraHelper.zoomStep * CameraHelper.zoomLevel + 100);
			}
		}
	}

	// Called with false while the camera opens and with true once message 17 sees a non-blank
	// frame or gives up checking.
	void setControlsEnabled(boolean enabled) {
		this.captureButton.setEnabled(enabled);
		this.thumbnailButton.setEnabled(enabled);
		this.filterButton.setEnabled(enabled);
		this.flashToggleButton.setEnabled(enabled);
		this.modeButton.setEnabled(enabled);
		this.mirrorButton.setEnabled(enabled);
		this.exposureSeekBar.setEnabled(enabled);
		this.zoomSeekBar.setEnabled(enabled);
	}

	// Changes the live preview's filter and the filter button icon; the saved photo uses the same
	// id through getSelectedFilterId.
	void selectFilter(int type) {
		if (this.cameraPreview == null) {
			return;
		}
		this.cameraPreview.setSelectedFilter(type);
		setFilterIcon(type);
	}

	// Filter ids 0 to 5 each have an icon; other values leave the icon unchanged.
	void setFilterIcon(int filterType) {
		switch (filterType) {
			case 0:
				this.filterButton.setImageResource(R.drawable.l);
				break;
			case 1:
				this.filterButton.setImageResource(R.drawable.n);
				break;
			case 2:
				this.filterButton.setImageResource(R.drawable.i);
				break;
			case 3:
				this.filterButton.setImageResource(R.drawable.j);
				break;
			case 4:
				this.filterButton.setImageResource(R.drawable.m);
				break;
			case 5:
				this.filterButton.setImageResource(R.drawable.k);
				break;
		}
	}

	// Draws a centre grid into a bitmap the size of gridOverlay; the view must be laid out, since
	// createBitmap rejects a zero size. false replaces it with a transparent background.
	void drawGridOverlay(boolean visible) {
		if (visible) {
			Bitmap bitmap = Bitmap.createBitmap(gridOverlay.getWidth(), gridOverlay.getHeight(), Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();

			this.gridOverlay.getWidth();
			this.gridOverlay.getHeight();
			Point point = this.previewSize;
			int previewHeight = point.y;
			int previewWidth = point.x;
			int canvasWidth = this.gridOverlay.getWidth();
			int canvasHeight = this.gridOverlay.getHeight();
			int margin10dp = CameraHelper.dpToPx(this.context, 10.0F);
			CameraHelper.dpToPx(this.context, 50.0F);
			int margin100dp = CameraHelper.dpToPx(this.context, 100.0F);

			// Vertical lines at quarters of the width: the middle one runs from 2/6 to 4/6 of the
			// height, the outer ones from 100 dp to 100 dp above the bottom. Each line gets a
			// second line one pixel to the right in another colour. Example: width 1080 puts lines
			// at 270, 540 and 810.
			for (int i = 1; i < 4; i++) {
				if (i == 2) {
					paint.setColor(-1058051072);
					float lineX = canvasWidth * i / 4.0F;
					float lineTop = canvasHeight * 2 / 6.0F;
					float lineBottom = canvasHeight * 4 / 6.0F;
					canvas.drawLine(lineX, lineTop, lineX, lineBottom, paint);
					paint.setColor(-1071636448);
					float shadowX = lineX + 1.0F;
					canvas.drawLine(shadowX, lineTop, shadowX, lineBottom, paint);
				} else {
					paint.setColor(-1068128018);
					float lineX = canvasWidth * i / 4.0F;
					float lineTop = margin100dp;
					float lineBottom = canvasHeight - margin100dp;
					canvas.drawLine(lineX, lineTop, lineX, lineBottom, paint);
					paint.setColor(-1071636448);
					float shadowX = lineX + 1.0F;
					canvas.drawLine(shadowX, lineTop, shadowX, lineBottom, paint);
				}
			}
			// Horizontal lines at 2/6, 3/6 and 4/6 of the height. The middle one spans the middle
			// half of the width, the outer ones run from 10 dp to 10 dp before the right edge,
			// each with a second line one pixel lower.
			for (int i = 2; i < 5; i++) {
				if (i == 3) {
					paint.setColor(-1058051072);
					float lineLeft = canvasWidth / 4.0F;
					float lineY = canvasHeight * i / 6.0F;
					float lineRight = canvasWidth * 3 / 4.0F;
					canvas.drawLine(lineLeft, lineY, lineRight, lineY, paint);
					paint.setColor(-1071636448);
					float shadowY = lineY + 1.0F;
					canvas.drawLine(lineLeft, shadowY, lineRight, shadowY, paint);
				} else {
					paint.setColor(-1068128018);
					float lineLeft = margin10dp;
					float lineY = canvasHeight * i / 6.0F;
					float lineRight = canvasWidth - margin10dp;
					canvas.drawLine(lineLeft, lineY, lineRight, lineY, paint);
					paint.setColor(-1071636448);
					float shadowY = lineY + 1.0F;
					canvas.drawLine(lineLeft, shadowY, lineRight, shadowY, paint);
				}
			}

			BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
			this.gridOverlay.setBackgroundDrawable(drawable);
		} else {
			this.gridOverlay.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	// Wires all listeners once; it runs in onCreate after the handler exists.
	void bindListeners() {
		exposureSeekBar.setOnSeekBarChangeListener(exposureSeekListener);

		// cameraRotation has two states with a gap between them. 0 becomes 1 when the reported
		// angle is below 40 or above 320 degrees; 1 becomes 0 only between 230 and 310. Angles in
		// between keep the current value. Example: at 0 a reading of 350 gives 1; at 1 a reading
		// of 300 gives 0 and 200 stays 1.
		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int rawDegrees) {
				int targetRotation;
				if (CameraHelper.cameraRotation == 0) {
					if ((rawDegrees >= 0 && rawDegrees < 40) || rawDegrees > 320) {
						targetRotation = 1;
					} else {
						targetRotation = CameraHelper.cameraRotation;
					}
				} else {
					if (rawDegrees > 230 && rawDegrees < 310) {
						targetRotation = 0;
					} else {
						targetRotation = CameraHelper.cameraRotation;
					}
				}
				// Buttons are turned only on a real change; a front preview with mirroring on also
				// gets its transform applied again.
				if (CameraHelper.cameraRotation != targetRotation) {
					CameraHelper.cameraRotation = targetRotation;
					updateButtonsRotation(targetRotation, true);
					if (CameraHelper.facingMode == CameraHelper.FRONT_CAM && CameraHelper.previewMirrored) {
						applyPreviewEffect();
					}
				}
				// orientationMode is written on every sensor event, also when nothing changed.
				CameraController.orientationMode = targetRotation;
			}
		};
		zoomSeekBar.setOnSeekBarChangeListener(zoomSeekListener);
		this.filterButton.setOnClickListener(clickListener);
		this.modeButton.setOnClickListener(clickListener);
		this.modeButton.setOnLongClickListener(longClickListener);

		this.flashToggleButton.setOnClickListener(clickListener);
		// shutterButton takes the preview gestures: tap to focus, long press for the auto-shot
		// sequence and two-finger zoom.
		this.shutterButton.setOnTouchListener(pinchTouchListener);
		this.captureButton.setOnClickListener(clickListener);
		this.captureButton.setOnLongClickListener(longClickListener);
		this.saveButton.setOnClickListener(clickListener);

		this.shareButton.setOnClickListener(clickListener);
		this.thumbnailButton.setOnClickListener(clickListener);
		this.brightnessButton.setOnClickListener(clickListener);
		this.aboutButton.setOnClickListener(clickListener);
		this.advancedButton.setOnClickListener(clickListener);
		this.shotOptionsButton.setOnClickListener(clickListener);
		this.mirrorResultButton.setOnClickListener(clickListener);
		this.mirrorButton.setOnClickListener(clickListener);
		this.gridButton.setOnClickListener(clickListener);
		this.menuButton.setOnClickListener(clickListener);
		this.switchCameraButton.setOnClickListener(clickListener);
		// touchListener sees each touch before the click; when it returns true the click listener
		// does not run.
		this.filterButton.setOnTouchListener(touchListener);
		this.modeButton.setOnTouchListener(touchListener);
		this.flashToggleButton.setOnTouchListener(touchListener);
		this.captureButton.setOnTouchListener(touchListener);
		this.saveButton.setOnTouchListener(touchListener);
		this.shareButton.setOnTouchListener(touchListener);
		this.thumbnailButton.setOnTouchListener(touchListener);
		this.brightnessButton.setOnTouchListener(touchListener);
		this.aboutButton.setOnTouchListener(touchListener);
		this.advancedButton.setOnTouchListener(touchListener);
		this.shotOptionsButton.setOnTouchListener(touchListener);
		this.mirrorResultButton.setOnTouchListener(touchListener);
		this.mirrorButton.setOnTouchListener(touchListener);
		this.gridButton.setOnTouchListener(touchListener);
		this.menuButton.setOnTouchListener(touchListener);
		this.switchCameraButton.setOnTouchListener(touchListener);
	}

	// With the controls hidden only the switch-camera button is turned. In result mode the effect
	// thumbnails are redrawn, because getView rotates them by cameraRotation.
	void updateButtonsRotation(int rotation, boolean animated) {
		updateFlashIcon(rotation);
		if (!this.standbyVisible) {
			if (this.switchCameraButton.isShown()) {
				CameraHelper.animateViewRotation(this.switchCameraButton, rotation, animated);
				return;
			}
			return;
		}

		// Front camera with the light on keeps lightOverlay visible and the controls at half
		// opacity.
		if (CameraHelper.facingMode == CameraHelper.FRONT_CAM && this.flashOn) {
			lightOverlay.setVisibility(View.VISIBLE);
			this.rightControls.setAlpha(0.5F);
			this.standbyContainer.setAlpha(0.5F);
		} else {
			lightOverlay.setVisibility(View.GONE);
			this.rightControls.setAlpha(1.0F);
			this.standbyContainer.setAlpha(1.0F);
		}

		// The result-mode buttons are turned even while the capture controls are shown.
		CameraHelper.animateViewRotation(this.saveButton, rotation, animated);
		CameraHelper.animateViewRotation(this.shareButton, rotation, animated);
		CameraHelper.animateViewRotation(this.mirrorResultButton, rotation, animated);

		if (CameraHelper.facingMode == CameraHelper.FRONT_CAM) {
			CameraHelper.animateViewRotation(this.mirrorButton, rotation, animated);
		}

		if (this.menuButton.isShown()) {
			CameraHelper.animateViewRotation(this.menuButton, rotation, animated);
		}

		if (!this.standbyVisible) {
			return;
		}

		// In result mode the effect thumbnails are redrawn instead of turning the capture-side
		// buttons.
		if (this.resultMode) {
			((BaseAdapter) this.effectAdapter).notifyDataSetChanged();
			return;
		}

		if (this.cameraController != null) {
			// The filter button and the panel buttons are turned only when the camera reports more
			// than one colour effect.
			List list = this.cameraController.colorEffects;
			if (list != null && list.size() > 1) {
				CameraHelper.animateViewRotation(this.filterButton, rotation, animated);

				if (this.filterPanelView != null && this.filterPanelView.getVisibility() == View.VISIBLE) {
					CameraHelper.animateViewRotation(this.filterPanelView.findViewById(R.id.p), rotation, animated);
					CameraHelper.animateViewRotation(this.filterPanelView.findViewById(R.id.o), rotation, animated);
					CameraHelper.animateViewRotation(this.filterPanelView.findViewById(R.id.r), rotation, animated);
					CameraHelper.animateViewRotation(this.filterPanelView.findViewById(R.id.m), rotation, animated);
					CameraHelper.animateViewRotation(this.filterPanelView.findViewById(R.id.n), rotation, animated);
					CameraHelper.animateViewRotation(this.filterPanelView.findViewById(R.id.q), rotation, animated);

				}
			}
		}

		if (!this.resultMode) {
			CameraHelper.animateViewRotation(this.modeButton, rotation, animated);
		}

		CameraHelper.animateViewRotation(this.flashToggleButton, rotation, animated);
		CameraHelper.animateViewRotation(this.captureButton, rotation, animated);
		CameraHelper.animateViewRotation(this.aboutButton, rotation, animated);
		CameraHelper.animateViewRotation(this.brightnessButton, rotation, animated);
		CameraHelper.animateViewRotation(this.thumbnailButton, rotation, animated);
		CameraHelper.animateViewRotation(this.shotOptionsButton, rotation, animated);
		CameraHelper.animateViewRotation(this.gridButton, rotation, animated);
		CameraHelper.animateViewRotation(this.switchCameraButton, rotation, animated);
	}

	// true shows the controls and restarts the 5-second auto-hide (message 10); false hides them
	// and cancels that timer.
	void setStandbyMode(boolean standbyMode) {
		if (standbyMode) {
			this.progressContainer.setVisibility(View.GONE);
			showDefaultControls();
			this.handler.removeMessages(10);
			this.handler.sendEmptyMessageDelayed(10, 5000);
			updateButtonsRotation(CameraHelper.cameraRotation, false);
			this.switchCameraButton.setVisibility(View.VISIBLE);
			return;
		}
		hideControls();
		this.handler.removeMessages(10);
		this.rightControls.clearAnimation();
		this.rightControls.setVisibility(View.GONE);
		this.switchCameraButton.clearAnimation();
		this.switchCameraButton.setVisibility(View.GONE);
	}

	// Edge-to-edge layout, screen kept on, and the display size stored; pinch zoom later divides
	// by its widthPixels.
	void setupWindow() {
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.e);
		settings.displayMetrics = new DisplayMetrics();
		// getMetrics reports the default display, which is what the pinch formula scales against.
		getWindowManager().getDefaultDisplay().getMetrics(settings.displayMetrics);
	}

	// Resets the mode icon and the button opacity that a countdown changed, and shows the standby
	// controls.
	void showDefaultControls() {
		this.modeButton.setImageResource(R.drawable.q);
		this.captureButton.setAlpha(1.0F);
		this.thumbnailButton.setAlpha(1.0F);
		this.filterButton.setAlpha(1.0F);

		this.standbyContainer.setVisibility(View.VISIBLE);

		if (CameraController.exposureSupported) {
			this.exposureSeekBar.setVisibility(View.VISIBLE);
		} else {
			this.exposureSeekBar.setVisibility(View.INVISIBLE);
		}
		showStandbyButtons();
		this.menuButton.clearAnimation();
		this.menuButton.setVisibility(View.INVISIBLE);
	}

	// Message 20 adds the banner after delay ms; calling again replaces a pending request.
	void showBannerAd(int delay) {
		Log.d("MirrorApp", "Start of showBannerAd()");
		this.adContainer.setVisibility(View.VISIBLE);
		this.handler.removeMessages(20);
		this.handler.sendEmptyMessageDelayed(20, delay);
	}

	// Highlights the active filter and shows the panel over rootLayout, full width, shifted down
	// by the top inset. Returns at once without a panel.
	void showFilterPopup() {
		if (this.filterPanelView == null) {
			return;
		}
		ImageButton closeBtn = filterPanelView.findViewById(R.id.g);
		ImageButton effectNone = filterPanelView.findViewById(R.id.p);
		ImageButton effectBw = filterPanelView.findViewById(R.id.o);
		ImageButton effectBlur = filterPanelView.findViewById(R.id.r);
		ImageButton effectVintage = filterPanelView.findViewById(R.id.m);
		ImageButton effectWarm = filterPanelView.findViewById(R.id.n);
		ImageButton effectCool = filterPanelView.findViewById(R.id.q);

		effectNone.setBackgroundColor(Color.TRANSPARENT);
		effectBw.setBackgroundColor(Color.TRANSPARENT);
		effectBlur.setBackgroundColor(Color.TRANSPARENT);
		effectVintage.setBackgroundColor(Color.TRANSPARENT);
		effectWarm.setBackgroundColor(Color.TRANSPARENT);
		effectCool.setBackgroundColor(Color.TRANSPARENT);

		// Filter ids map to buttons as 0 → p, 1 → r, 2 → m, 3 → n, 4 → q, 5 → o; the click handler
		// below uses the same mapping.
		switch (this.cameraPreview.getSelectedFilterId()) {
			case 0:
				effectNone.setBackgroundColor(-28672);
				break;
			case 1:
				effectBlur.setBackgroundColor(-28672);
				break;
			case 2:
				effectVintage.setBackgroundColor(-28672);
				break;
			case 3:
				effectWarm.setBackgroundColor(-28672);
				break;
			case 4:
				effectCool.setBackgroundColor(-28672);
				break;
			case 5:
				effectBw.setBackgroundColor(-28672);
				break;
		}

		// The panel view is reused between calls, so it is removed from its earlier parent first;
		// a view that already has a parent cannot be placed in a new window.
		if (this.filterPanelView.getParent() != null) {
			ViewGroup parent = (ViewGroup) this.filterPanelView.getParent();
			parent.removeView(this.filterPanelView);
		}

		final PopupWindow popup = new PopupWindow(
				this.filterPanelView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				this.rootLayout.getHeight(),
				true);

		// y is shifted by the top inset.
		popup.showAtLocation(this.rootLayout, Gravity.CENTER, 0, CameraHelper.topInset);

		// Picking a filter leaves result mode first, then applies the filter to the live preview;
		// the close button only dismisses.
		View.OnClickListener popupClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				CozyMirror.this.setResultMode(false);
				new ScaleAnimation(
						0.8F, 1.0F,
						0.8F, 1.0F,
						Animation.RELATIVE_TO_SELF, 0.5F,
						Animation.RELATIVE_TO_SELF, 0.5F)
						.setDuration(200);

				int selectedId = v.getId();

				if (selectedId == R.id.g) {
					popup.dismiss();
					return;
				}

				int filterType = 0;

				// Button p and any unlisted id give filter 0.
				if (selectedId != R.id.p) {
					if (selectedId == R.id.o) {
						filterType = 5;
					} else if (selectedId == R.id.r) {
						filterType = 1;
					} else if (selectedId == R.id.m) {
						filterType = 2;
					} else if (selectedId == R.id.n) {
						filterType = 3;
					} else if (selectedId == R.id.q) {
						filterType = 4;
					}
				}

				CozyMirror.this.selectFilter(filterType);
				popup.dismiss();
			}
		};

		closeBtn.setOnClickListener(popupClickListener);
		effectNone.setOnClickListener(popupClickListener);
		effectBw.setOnClickListener(popupClickListener);
		effectBlur.setOnClickListener(popupClickListener);
		effectVintage.setOnClickListener(popupClickListener);
		effectWarm.setOnClickListener(popupClickListener);
		effectCool.setOnClickListener(popupClickListener);
	}

	// Resets the gallery to effect 0, then shows the progress strip and starts the watcher thread.
	void startFilterLoader() {
		this.filterButton.setImageResource(R.drawable.l);
		((BaseAdapter) this.effectAdapter).notifyDataSetChanged();
		this.effectGallery.setSelection(0);
		this.progressContainer.setVisibility(View.VISIBLE);
		// PreviewUpdater's constructor runs here on the UI thread and resets both sliders to 100
		// before the thread starts.
		this.filterLoader = new PreviewUpdater();
		this.filterLoader.setDaemon(true);
		this.filterLoader.start();
	}

	void showHelpPopup() {
		Button okBtn;
		this.popupContentView = View.inflate(this.context, R.layout.i, null);
		okBtn = popupContentView.findViewById(R.id.C);
		// A help popup still showing is dismissed before a new one replaces it.
		if (this.helpPopup != null) {
			this.helpPopup.dismiss();
		}
		this.helpPopup = new PopupWindow(popupContentView, ViewGroup.LayoutParams.MATCH_PARENT,
				this.rootLayout.getHeight(), true);
		this.helpPopup.showAtLocation(this.rootLayout, Gravity.TOP, 0, CameraHelper.topInset);
		final Button btn = okBtn;
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Animation animSet = new ScaleAnimation(0.8F, 1.0F, 0.8F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				animSet.setDuration(200);
				btn.startAnimation(animSet);
				CozyMirror.this.helpPopup.dismiss();
				CozyMirror.this.helpPopup = null;
			}
		});
	}

	// Message 13 hides the focus indicator, and cancelling 10 and 11 keeps the result controls
	// from being hidden by earlier timers.
	void enterResultMode() {
		this.handler.sendEmptyMessage(13);
		hideControls();
		this.shutterButton.setVisibility(View.GONE);
		this.menuButton.setVisibility(View.VISIBLE);
		startFilterLoader();
		this.handler.removeMessages(10);
		this.handler.removeMessages(11);
	}

	// Shows the about popup with the license text and buttons for a review, mail, other apps and
	// close.
	public void showAboutDialog() {
		this.popupContentView = View.inflate(this.context, R.layout.a, null);
		Button btnReview = this.popupContentView.findViewById(R.id.F);
		Button btnEmail = this.popupContentView.findViewById(R.id.i);
		Button btnMyApps = this.popupContentView.findViewById(R.id.B);
		ImageButton btnClose = this.popupContentView.findViewById(R.id.h);
		TextView privacyPolicy = this.popupContentView.findViewById(R.id.E);

		aboutPopup = new PopupWindow(
				this.popupContentView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				this.rootLayout.getHeight(),
				true);

		aboutPopup.setBackgroundDrawable(new BitmapDrawable());
		aboutPopup.showAtLocation(this.rootLayout, Gravity.CENTER, 0, CameraHelper.topInset);
		TextView txtLicense = this.popupContentView.findViewById(R.id.t0);

		// The asset is read in one call into a buffer sized by available(); an IOException is
		// rethrown unchecked.
		try {
			InputStream inputStream = getAssets().open("license.txt");

			int fileSize = inputStream.available();
			byte[] buffer = new byte[fileSize];

			inputStream.read(buffer);
			inputStream.close();

			txtLicense.setText(new String(buffer));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		View contentView = aboutPopup.getContentView();

		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent viewIntent = new Intent(
							"android.intent.action.VIEW",
							Uri.parse("http://privacy.example/privacy_policy/pp_mirror4selfie.html"));
					startActivity(viewIntent);
				} catch (Exception e) {
				}
			}
		});

		// Back dismisses the popup; returning false lets other handlers see the key as well.
		contentView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					aboutPopup.dismiss();
				}
				return false;
			}
		});

		// The review button goes to the store page rather than the in-app review flow.
		btnReview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Animation animSet = new ScaleAnimation(0.8F, 1.0F, 0.8F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				animSet.setDuration(200);
				btnReview.startAnimation(animSet);
				openMarketOrRate(false);
			}
		});

		btnEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Animation animSet = new ScaleAnimation(0.8F, 1.0F, 0.8F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				animSet.setDuration(200);
				btnEmail.startAnimation(animSet);
				String versionName = "";
				try {
					versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException aEx) {
				}
				String subject = CozyMirror.this.getString(R.string.a);
				Intent emailIntent = new Intent("android.intent.action.SEND");
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"support@mail.example"});
				// The subject carries the version name after an R marker; the camera error report
				// uses E, so the two kinds of mail can be told apart.
				emailIntent.putExtra("android.intent.extra.SUBJECT", "[R:" + versionName + "] " + subject);
				emailIntent.putExtra("android.intent.extra.TEXT", "[Device: " + Build.DEVICE + "]\n");
				try {
					startActivity(Intent.createChooser(emailIntent, "E-Mail"));
				} catch (ActivityNotFoundException ex) {
					CameraHelper.fadeInOutText(messageText, "No E-Mail clients.", 1000);
				}
				aboutPopup.dismiss();
			}
		});

		// The store link is opened without a fallback for devices without a store app.
		btnMyApps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Animation animSet = new ScaleAnimation(0.8F, 1.0F, 0.8F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				animSet.setDuration(200);
				btnMyApps.startAnimation(animSet);
				String marketUrl = "market://search?q=pub:ExamplePublisher";
				Uri uri = Uri.parse(marketUrl);
				Intent intent = new Intent("android.intent.action.VIEW", uri);
				intent.putExtra("com.android.browser.application_id", getPackageName());
				context.startActivity(intent);
				aboutPopup.dismiss();
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Animation animSet = new ScaleAnimation(0.8F, 1.0F, 0.8F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				animSet.setDuration(200);
				btnClose.startAnimation(animSet);
				aboutPopup.dismiss();
			}
		});
	}

	// Not cancelable; every button finishes the activity with finishRequested set.
	void showRatingDialog() {
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(false)
				.setTitle(this.getString(R.string.s))
				.setMessage(this.getString(R.string.t))
				.setIcon(R.drawable.c)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						CameraHelper.finishRequested = true;
						finish();
					}
				})
				.setPositiveButton(this.getString(R.string.r), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// gaveStar ends further rating prompts in handleBackPress.
						CameraHelper.gaveStar = true;
						Uri uri = Uri.parse("market://details?id=com.selsara.Mirror4Selfie");
						Intent intent = new Intent("android.intent.action.VIEW", uri);
						intent.putExtra("com.android.browser.application_id", getPackageName());
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException ex) {
						}
						CameraHelper.finishRequested = true;
						finish();
					}
				}).setNegativeButton(getString(R.string.v), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CameraHelper.finishRequested = true;
						finish();
					}
				}).show();
	}

	// Hides advancedButton and slides slidingPanel in from 1.2 widths to the right after a 100 ms
	// delay, then restarts the 5-second hide timer.
	public void showSettingsPopup() {
		this.advancedButton.clearAnimation();
		this.advancedButton.setVisibility(View.GONE);
		this.slidingPanel.clearAnimation();
		this.slidingPanel.setVisibility(View.INVISIBLE);
		Animation animSet = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.2F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		animSet.setDuration(500);
		animSet.setFillAfter(true);
		animSet.setStartOffset(100);
		this.slidingPanel.setAnimation(animSet);
		animSet.startNow();
		this.handler.removeMessages(10);
		this.handler.sendEmptyMessageDelayed(10, 5000);
	}

	// Drops the banner and bitmaps and releases the camera the same way releaseCamera does; errors
	// during the release are ignored.
	@Override protected void onDestroy() {
		super.onDestroy();

		removeBannerAd(bannerContainer);
		// Cleared so that the next launch does not finish right away in onResume.
		CameraHelper.finishRequested = false;
		this.orientationListener = null;
		if (previewBitmap != null) {
			previewBitmap = null;
		}
		if (this.capturedBitmap != null) {
			this.capturedBitmap = null;
		}
		if (this.thumbnailBitmap != null) {
			this.thumbnailBitmap = null;
		}
		try {
			if (this.cameraPreview != null) {
				this.cameraContainer.removeView(this.cameraPreview);
				if (CameraController.cameraReady) {
					this.cameraController.release();
					this.cameraController.clear();
					this.cameraController = null;
				}
				this.cameraPreview = null;
			}
		} catch (Throwable th) {
		}

		Log.d("MirrorApp", "*************** Mirror : End of onDestroy() **************");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		int progress;

		// Zoom keys step zoomLevel by 20 and clamp it to 0..100 (90 → 110 → 100). Setting the
		// seek bar applies the new value through its listener.
		if (keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
			progress = CameraHelper.zoomLevel;
			if (progress > 0) {
				progress -= 20;
				CameraHelper.zoomLevel = progress;

				if (progress < 0) {
					CameraHelper.zoomLevel = 0;
				}
				this.zoomSeekBar.setProgress(CameraHelper.zoomLevel);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
			progress = CameraHelper.zoomLevel;
			if (progress < 100) {
				progress += 20;
				CameraHelper.zoomLevel = progress;
				if (progress > 100) {
					CameraHelper.zoomLevel = 100;
				}
				this.zoomSeekBar.setProgress(CameraHelper.zoomLevel);
			}
			return true;
		}

		// Other keys act only when no shot is in progress, no focus runs and no slider is dragged.
		// volumeUpSave decides which volume key saves (message 15) and which toggles the light; in
		// result mode the light key does nothing.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (this.cameraState != 0) {
				return true;
			}
			if (this.focusing) {
				return true;
			}
			if (this.seekBarTracking) {
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if (CameraHelper.volumeUpSave) {
					this.handler.sendEmptyMessage(15);
				} else if (!this.resultMode) {
					toggleFlash();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (!CameraHelper.volumeUpSave) {
					this.handler.sendEmptyMessage(15);
				} else if (!this.resultMode) {
					toggleFlash();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
				this.handler.sendEmptyMessage(15);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
				// The focus key starts autofocus once, when the key begins to repeat (repeat count
				// 1), after a 100 ms delay.
				if (event.getRepeatCount() == 1) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							CozyMirror.this.autoFocus();
						}
					}, 100);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (this.settings == null)
			return true;
		// Back is handled on release here, in addition to the back dispatchers registered in
		// onCreate.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackPress();
			return true;
		}
		// The menu key toggles the controls, except in result mode.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (this.resultMode) {
				return true;
			}
			this.standbyVisible = !this.standbyVisible;
			setStandbyMode(this.standbyVisible);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		// Pending messages are cancelled first so no queued step runs against a paused camera.
		super.onPause();
		cancelPendingMessages();

		if (this.adView != null) {
			this.adView.pause();
		}
		Thread.setDefaultUncaughtExceptionHandler(this.defaultExceptionHandler);
		this.orientationListener.disable();
		CameraHelper.saveSettings(this.context);

		// The session's seconds are added to the stored total and saved at once; sessions of one
		// second or less add nothing.
		Date now = new Date();
		if (sessionStartTime != null) {
			long elapsed = now.getTime() - sessionStartTime.getTime();
			if (elapsed > 1000) {
				long usageTime = elapsed / 1000;
				Log.d("MirrorApp", "TOTAL_USAGE_TIME: usageTime = " + usageTime + "(sec)");
				CameraHelper.totalUsageTime += usageTime;
				CameraHelper.saveUsageSettings(this.context);
				Log.d("MirrorApp", "TOTAL_USAGE_TIME: mTotalUsageTime = " + CameraHelper.totalUsageTime + "(sec)");
			}
		}
		// The camera is released only outside result mode, so a frozen result stays on screen
		// after a trip to another app. With finishRequested set the activity finishes here.
		if (!this.resultMode) {
			releaseCamera();
			if (CameraHelper.finishRequested) {
				finish();
				return;
			}
			return;
		}
		return;
	}

	// 1001 is the camera request: a camera grant queues message 0 to open the camera. 1002 is
	// storage: on the first granted entry it prepares the folders, reloads the thumbnail (message
	// 19) and opens the viewer if the gallery button asked.
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1001) {
			if (grantResults.length > 0) {
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED && permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA)) {
						this.handler.sendEmptyMessageDelayed(0, 100);
						return;
					}
				}
			}
		} else if (requestCode == 1002 && grantResults.length > 0) {
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					this.settings.prepareDirectories();
					this.settings.findLastFileName(this.context, handler, 19);

					if (pendingGallery) {
						openImageViewer();
					}

					return;
				}
			}
		}
	}

	@Override protected void onResume() {
		// The rest of onResume refreshes the thumbnail source, the banner and, outside result
		// mode, the camera.
		super.onResume();   	Log.d("MirrorApp", "##### onResume()");
		// A set finishRequested means this activity was asked to close; clear it and finish instead
		// of reopening the camera.
		if(CameraHelper.finishRequested)
    	{
    		CameraHelper.finishRequested = false;
    		finish();
    		return;
    	}

		if (this.settings == null) {
			this.settings = CameraHelper.getInstance(this.context);
		}

		// The thumbnail source is a bundled drawable; updateThumbnail shrinks it to 45 dp and
		// preloads the effect thumbnails from it.
		galleryBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l);
		updateThumbnail(galleryBitmap);

		if (CameraHelper.bottomInsetHidden) {
			CameraHelper.setImmersiveMode(this);
		}

		// After more than five runs the MD5 of the package name is compared with a stored digest,
		// and the activity finishes when they differ.
		if (CameraHelper.runCount > 5) {
			if (!CameraHelper.md5(this.context.getPackageName()).equalsIgnoreCase("304f7140826701a0c41c4bf63fbc2794"))
				finish();
		}

		// Kept so onPause can set it back as the default handler.
		this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		EffectProcessor.setMaskBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.A));
		this.adRetryAllowed = true;

		// The banner is requested 500 ms later through message 20.
		showBannerAd(500);

		// In result mode the camera stays released and the frozen result is kept.
		if (this.resultMode) {
			return;
		}

		// The surface check (message 17) counts failed starts from 0 again for this resume.
		this.surfaceCheckCount = 0;
		requestCameraPermission(this);

		if (CameraHelper.facingMode == CameraHelper.FRONT_CAM)
			this.mirrorButton.setVisibility(View.VISIBLE);
		else {
			this.mirrorButton.clearAnimation();
			this.mirrorButton.setVisibility(View.GONE);
		}

		Log.d("MirrorApp", "##### End of onResume()");
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			// A preview hidden while the window lost focus is shown again.
			if (this.cameraPreview != null && this.cameraPreview.getVisibility() == View.GONE)
				this.cameraPreview.setVisibility(View.VISIBLE);

			if (CameraHelper.bottomInsetHidden) {
				CameraHelper.setImmersiveMode(this);
			} else {
				CameraHelper.setLayoutStableFlags(this);
			}
		}
	}

	// Message 8 closes the dialog after 5 seconds if pictureCallback has not closed it by then.
	public void showProgressDialog() {
		this.progressDialog.show();
		this.handler.sendEmptyMessageDelayed(8, 5000);
	}

	// Processes a shutter capture (cameraState 1) with a decoded bitmap on a daemon thread. After
	// starting it, cameraState goes back to 0 and the preview restarts while the thread still
	// runs.
	void processCapturedPhoto() {
		if (this.cameraState == 1) {
			if (this.capturedBitmap == null)
				return;

			class PhotoProcessor implements Runnable {
				// Taken when the processor is made, so a later shot or Back leaves this photo alone.
				Bitmap capturedBitmap = CozyMirror.this.capturedBitmap;

				public void run() {
					// Rotation is read once at the start so a turn of the phone during processing
					// does not mix two orientations.
					int currentOrientation = CameraHelper.cameraRotation;
					if (CozyMirror.this.settings == null)
						return;

					// Uses the view size measured by message 17. Example: 1080 × 1920 gives
					// 0.5625.
					float aspectRatio = (float) CozyMirror.this.viewWidth / CozyMirror.this.viewHeight;

					// The camera JPEG is turned a quarter turn, left for the front camera and
					// right for the back one.
					if (CameraHelper.facingMode == CameraHelper.FRONT_CAM) {
						capturedBitmap = HImageUtils.rotateLeft(capturedBitmap);
					} else
						capturedBitmap = HImageUtils.rotateRight(capturedBitmap);

					// Cropped to the view's aspect with the same scale the preview used, so the
					// photo covers what was visible; with hardware zoom the scale is 100.
					if (CameraController.hardwareZoomSupported)
						capturedBitmap = HImageUtils.cropToAspect(capturedBitmap, 100, aspectRatio);
					else
						capturedBitmap = HImageUtils.cropToAspect(capturedBitmap, CameraHelper.zoomStep * CameraHelper.zoomLevel + 100, aspectRatio);

					if (settings != null) {
						try {
							// A filter failure discards the photo and shows the save error through
							// saveBitmap(null).
							capturedBitmap = CameraHelper.applyFilter(context, capturedBitmap, cameraPreview.getSelectedFilterId());
						} catch (Exception ex) {
							capturedBitmap = null;
							saveBitmap(null);
							return;
						}
						// fitSize gets the view size in the photo's orientation: width × height
						// for rotation 1, swapped for rotation 0. The bitmap is then cut from its
						// top-left corner to the size it returns.
						if (CameraHelper.facingMode == CameraHelper.FRONT_CAM) {
							if (currentOrientation == 1) {
								if (!CameraHelper.previewMirrored)
									capturedBitmap = HImageUtils.flipHorizontal(capturedBitmap);

								int[] fittedSize = HImageUtils.fitSize(CozyMirror.this.viewWidth, CozyMirror.this.viewHeight, capturedBitmap.getWidth(), capturedBitmap.getHeight());
								capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, fittedSize[0], fittedSize[1]);
							} else {
								if (CameraHelper.previewMirrored)
									capturedBitmap = HImageUtils.BmpRotateRight(capturedBitmap);
								else {
									capturedBitmap = HImageUtils.BmpRotateRight(capturedBitmap);
									capturedBitmap = HImageUtils.flipHorizontal(capturedBitmap);
								}

								int[] fittedSize = HImageUtils.fitSize(CozyMirror.this.viewHeight, CozyMirror.this.viewWidth, capturedBitmap.getWidth(), capturedBitmap.getHeight());
								capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, fittedSize[0], fittedSize[1]);
							}
						} else if (currentOrientation == 1) {
							int[] fittedSize = HImageUtils.fitSize(CozyMirror.this.viewWidth, CozyMirror.this.viewHeight, capturedBitmap.getWidth(), capturedBitmap.getHeight());
							capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, fittedSize[0], fittedSize[1]);
						} else {
							capturedBitmap = HImageUtils.BmpRotateLeft(capturedBitmap);
							int[] fittedSize = HImageUtils.fitSize(CozyMirror.this.viewHeight, CozyMirror.this.viewWidth, capturedBitmap.getWidth(), capturedBitmap.getHeight());
							capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, fittedSize[0], fittedSize[1]);
						}

						saveBitmap(capturedBitmap);
					}
				}
			}

			// A daemon thread does not keep the process alive if the activity ends during
			// processing.
			PhotoProcessor photoRunnable = new PhotoProcessor();
			Thread photoThread = new Thread(photoRunnable);

			photoThread.setDaemon(true);
			photoThread.start();
		}
		cameraState = 0;
		try {
			if (this.cameraController != null) {
				this.cameraController.startPreview();
			}
		} catch (Exception ex) {
		}
	}

	// The first call builds the AdView with the adaptive size, centres it in layout and loads an
	// ad. Later calls resume the existing view.
	void addBannerAd(FrameLayout layout) {
		Log.d("MirrorApp", "addAdmob() : Banner");
		if (this.adView == null) {
			// The listener below drives the retries: a failure queues message 20 again after 30
			// seconds while adRetryAllowed, and a load clears that flag and pending retries.
			this.adView = new AdView(this);
			this.adView.setAdSize(this.settings.getAdSize(true));
			this.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			this.adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError error) {
					Log.d("MirrorApp", "Failed : Banner [" + error.getCode() + "] " + error.getMessage());
					CozyMirror.this.handler.removeMessages(20);
					if (CozyMirror.this.adRetryAllowed) {
						CozyMirror.this.handler.sendEmptyMessageDelayed(20, 30000);
					}
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					Log.d("MirrorApp", "Banner Loaded Successfully");
					CozyMirror.this.handler.removeMessages(20);
					CozyMirror.this.adRetryAllowed = false;
				}

				@Override
				public void onAdOpened() {
					Log.d("MirrorApp", "Opened : Banner");
				}
			});
			// The container is emptied so only one AdView sits in it.
			layout.removeAllViews();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			this.adView.setLayoutParams(params);
			layout.addView(this.adView);
			if (this.adView != null && this.settings != null) {
				this.adView.bringToFront();
				this.settings.loadBannerAd(this.adView);
			}
			return;
		}
		// Until a banner loads (adRetryAllowed), a reused view is asked for a new one, so the
		// retry after a failure loads again.
		this.adView.resume();
		if (this.adRetryAllowed)
			this.settings.loadBannerAd(this.adView);
	}

	// Shows the shot options popup full size over rootLayout: auto-shot mode, which volume key
	// saves, and privacy options when consent is required.
	public void showShotOptionsPopup() {
		new ScaleAnimation(0.8F, 1.0F, 0.8F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F).setDuration(200);
		View view = View.inflate(this.context, R.layout.l, null);
		// An open popup is dismissed and replaced.
		if (this.settingsPopup != null) {
			this.settingsPopup.dismiss();
			this.settingsPopup = null;
		}
		this.settingsPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, this.rootLayout.getHeight(), true);
		this.settingsPopup.showAtLocation(this.rootLayout, Gravity.CENTER, 0, 0);
		View contentView = this.settingsPopup.getContentView();
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back closes the popup on release, and the
				// press is consumed too.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						CozyMirror.this.handler.removeMessages(14);
						CozyMirror.this.settingsPopup.dismiss();
					}
					return true;
				}
				return false;
			}
		});

		LinearLayout privacyRow = view.findViewById(R.id.Q);
		// The privacy options row is offered only when consentRequired is set.
		if (CameraHelper.consentRequired) {
			privacyRow.setVisibility(View.VISIBLE);
		} else {
			privacyRow.setVisibility(View.GONE);
		}

		ImageButton closeBtn = view.findViewById(R.id.h);
		Button autoShotBtn = view.findViewById(R.id.b);
		Button volumeUpBtn = view.findViewById(R.id.M);
		Button volumeDownBtn = view.findViewById(R.id.L);
		Button privacyBtn = view.findViewById(R.id.a);

		// The label reflects the current autoShotMode; values outside 0 to 4 keep the layout's
		// text.
		switch (CameraHelper.autoShotMode) {
			case 0:
				autoShotBtn.setText(R.string.i);
				break;
			case 1:
				autoShotBtn.setText(R.string.p);
				break;
			case 2:
				autoShotBtn.setText(R.string.C);
				break;
			case 3:
				autoShotBtn.setText(R.string.D);
				break;
			case 4:
				autoShotBtn.setText(R.string.q);
				break;
		}

		// The two labels always show one volume key saving and the other toggling.
		if (CameraHelper.volumeUpSave) {
			volumeUpBtn.setText(R.string.C);
			volumeDownBtn.setText(R.string.o);
		} else {
			volumeUpBtn.setText(R.string.o);
			volumeDownBtn.setText(R.string.C);
		}

		View.OnClickListener popupClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				int viewId = v.getId();
				if (viewId == R.id.b) {
					// Each press moves to the next mode and wraps after 4, e.g. (4 + 1) % 5 = 0.
					int mode = (CameraHelper.autoShotMode + 1) % 5;
					CameraHelper.autoShotMode = mode;
					if (mode == 0) {
						autoShotBtn.setText(R.string.i);
					} else if (mode == 1) {
						autoShotBtn.setText(R.string.p);
					} else if (mode == 2) {
						autoShotBtn.setText(R.string.C);
					} else if (mode == 3) {
						autoShotBtn.setText(R.string.D);
					} else if (mode == 4) {
						autoShotBtn.setText(R.string.q);
					}
				} else if (viewId == R.id.M || viewId == R.id.L) {
					if (CameraHelper.volumeUpSave) {
						CameraHelper.volumeUpSave = false;
						volumeUpBtn.setText(R.string.o);
						volumeDownBtn.setText(R.string.C);
						return;
					}
					CameraHelper.volumeUpSave = true;
					volumeUpBtn.setText(R.string.C);
					volumeDownBtn.setText(R.string.o);
				} else if (viewId == R.id.a) {
					// The library shows its privacy options form; errors are ignored.
					UserMessagingPlatform.showPrivacyOptionsForm(CozyMirror.this, formError -> {
					});
				} else if (viewId == R.id.h) {
					CozyMirror.this.handler.removeMessages(14);
					CozyMirror.this.settingsPopup.dismiss();
				}
			}
		};

		closeBtn.setOnClickListener(popupClickListener);
		autoShotBtn.setOnClickListener(popupClickListener);
		volumeUpBtn.setOnClickListener(popupClickListener);
		volumeDownBtn.setOnClickListener(popupClickListener);
		privacyBtn.setOnClickListener(popupClickListener);
	}

	// Runs from message 4. In result mode it copies previewBitmap into CameraHelper.lastBitmap,
	// the source of each render, shows it and requests the first render with message 5. Outside
	// result mode it only shows previewBitmap. Nothing happens during a shot or without a preview.
	public void showCapturedPreview() {
		if (this.cameraState == 0 && this.cameraPreview != null) {
			Bitmap bitmap = previewBitmap;
			if (bitmap != null) {
				if (this.resultMode) {
					// A mutable copy, because the mirror-result button replaces lastBitmap with
					// flipped versions.
					Bitmap copy = CameraHelper.lastBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
					this.zoomViewer.setBitmapScaled(copy, -1, 100, 100, 1600, true);
					this.captureImageView.setVisibility(View.VISIBLE);
					enterResultMode();
					this.handler.sendEmptyMessage(5);
					return;
				}
				this.zoomViewer.setBitmapScaled(bitmap, -1, 100, 100, 1600, true);
			}
		}
	}

	// Shows the thumbnail and right column only when the controls are meant to be visible.
	void showStandbyButtons() {
		if (this.standbyVisible) {
			this.thumbnailButton.setVisibility(View.VISIBLE);
			this.rightControls.setVisibility(View.VISIBLE);
			this.menuButton.clearAnimation();
			this.menuButton.setVisibility(View.INVISIBLE);
		}
	}

	// Creates the controller once and opens the camera for facingMode unless one is ready already.
	// The handler and code 1 go to CameraController.open; message 1 then checks cameraReady.
	public void openCamera() {
		if (this.cameraController == null) {
			this.cameraController = new CameraController(this.context);
		}
		if (!CameraController.cameraReady) {
			this.cameraController.open(this, CameraHelper.facingMode, this.handler, 1);
		}
	}

	// The positive button exits the process with status 1, while cancelling only finishes the
	// activity. The mail button sets finishRequested, so the activity closes when resumed.
	void showCameraErrorDialog() {
		// The camera is released before the dialog so the error state holds no camera.
		if (this.cameraController != null) {
			this.cameraController.release();
			this.cameraController = null;
		}
		new AlertDialog.Builder(this).setTitle(getString(R.string.m)).setMessage(getString(R.string.k))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).setNeutralButton(getString(R.string.g), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String versionName = "";
						try {
							versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						} catch (PackageManager.NameNotFoundException ex) {
						}
						String subject = CozyMirror.this.getString(R.string.a);
						Intent emailIntent = new Intent("android.intent.action.SEND");
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"support@mail.example"});
						emailIntent.putExtra("android.intent.extra.SUBJECT", "[E:" + versionName + "] " + subject);
						emailIntent.putExtra("android.intent.extra.TEXT", "[Device: " + Build.DEVICE + "]\n");
						try {
							startActivity(Intent.createChooser(emailIntent, "E-Mail"));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(context, "No E-Mail clients.", Toast.LENGTH_SHORT).show();
						}
						CameraHelper.finishRequested = true;
					}
				}).setPositiveButton(getString(R.string.f), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						System.exit(1);
					}
				}).show();
	}

	// Any pending exposure update is dropped; 0 applies it on the next turn of the message loop
	// instead of after a delay.
	void scheduleExposureUpdate(int delay) {
		this.handler.removeMessages(16);
		if (delay == 0) {
			this.handler.sendEmptyMessage(16);
			return;
		}
		this.handler.sendEmptyMessageDelayed(16, delay);
	}

	// With the permission held, message 0 opens the camera after 200 ms. Otherwise the dialog asks
	// while cameraPermissionFailCount is below 2 and then offers the settings page instead.
	// Declining finishes the activity, and the dialog cannot be cancelled.
	void requestCameraPermission(final Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (CameraHelper.cameraPermissionFailCount < 2) {
				new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(false)
						.setTitle(getString(R.string.x))
						.setMessage(getString(R.string.y))
						.setPositiveButton(getString(R.string.u), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								CameraHelper.cameraPermissionFailCount++;
								ActivityCompat.requestPermissions(activity,
										new String[]{Manifest.permission.CAMERA}, 1001);
							}
						}).setNegativeButton(getString(R.string.n), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
				return;
			}
			new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(false)
					.setTitle(getString(R.string.x))
					.setMessage(getString(R.string.y))
					.setNegativeButton(getString(R.string.n), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setPositiveButton(getString(R.string.e), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.parse("package:" + activity.getPackageName()));
							activity.startActivity(intent);
							CameraHelper.defaultQuality = 3;
						}
					}).show();
			return;
		}
		this.handler.sendEmptyMessageDelayed(0, 200);
	}

	// Runs from message 1 once the camera is open. It picks a picture size for previewFrame and a
	// preview size for it, configures the controller and attaches a GlCameraView. Message 2 (final
	// setup, 200 ms) and message 17 (blank-surface check, 2 s) follow.
	public void startCamera() {
		Log.d("MirrorApp", "[HCamera] Preview Layout Size = [" + previewFrame.getMeasuredWidth() + ", " + previewFrame.getHeight() + "]");
		// Without a usable picture size the error dialog replaces the rest of the setup.
		Camera.Size pictureSize = this.cameraController.chooseBestPictureSize(previewFrame.getMeasuredWidth(), previewFrame.getHeight());
		if (pictureSize == null) {
			Log.e("MirrorApp", "startApp() : getPictureSize() fail.");
			showCameraErrorDialog();
			return;
		}
		Log.i("MirrorApp", "[HCamera] Selected Picture Size : [" + pictureSize.width + ", " + pictureSize.height + "]");
		// The picture size is passed with its sides swapped; without a match the preview falls
		// back to the frame size.
		this.previewSize = this.cameraController.chooseBestPreviewSize(pictureSize.height, pictureSize.width);
		if (this.previewSize == null) {
			this.previewSize = new Point(previewFrame.getMeasuredWidth(), previewFrame.getHeight());
		}
		Log.i("MirrorApp", "[HCamera] Selected Preview Size : [" + previewSize.x + ", " + previewSize.y + "]");
		this.cameraController.setPreviewSize(previewSize.x, previewSize.y);
		// previewBitmap is allocated with the preview's sides swapped; it is kept while a share
		// restore still needs the old frame.
		if (!restoreCaptureFlag) {
			previewBitmap = Bitmap.createBitmap(previewSize.y, previewSize.x, Bitmap.Config.ARGB_8888);
		}
		this.cameraController.setPictureSize(pictureSize.width, pictureSize.height);
		this.cameraController.setFocusMode("auto");
		this.cameraController.setPreviewFormat(ImageFormat.NV21);
		if (this.cameraPreview == null) {
			this.cameraPreview = new GlCameraView(this);
		}
		this.cameraPreview.setCamera(this.cameraController);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.FILL);
		this.cameraPreview.setLayoutParams(params);
		// Index 0 puts the preview behind the other children of cameraContainer.
		this.cameraContainer.addView(this.cameraPreview, 0);
		this.cameraPreview.requestLayout();
		// Loads the last file name for the thumbnail, delivered as message 19.
		this.settings.findLastFileName(this.context, this.handler, 19);
		this.focusing = false;
		this.cameraState = 0;
		CameraHelper.setScreenBrightness(this, CameraHelper.screenBrightness);
		setBrightnessIcon(CameraHelper.screenBrightness);
		if (!this.resultMode) {
			this.handler.removeMessages(10);
			this.handler.sendEmptyMessageDelayed(10, 5000);
			showStandbyButtons();
		}
		updateFlashIcon(CameraHelper.cameraRotation);
		this.zoomSeekBar.setProgress(CameraHelper.zoomLevel);
		this.cameraController.refocusContinuous();
		this.orientationListener.enable();
		CameraController.pendingFrames = 0;
		this.filterButton.setImageResource(R.drawable.l);
		// The timer starts idle after each camera start.
		this.timerCountdown = -1;
		this.countdownText.setVisibility(View.GONE);
		this.modeButton.setImageResource(R.drawable.q);
		// Applies zoom and mirroring to the new preview now; message 2 applies them again.
		applyPreviewEffect();
		this.handler.removeMessages(2);
		this.handler.sendEmptyMessageDelayed(2, 200);
		this.handler.sendEmptyMessageDelayed(17, 2000);
	}

	// Cancels message 8 so the 5-second fallback does not run after this.
	public void dismissProgressDialog() {
		if (this.progressDialog != null) {
			this.handler.removeMessages(8);
			this.progressDialog.dismiss();
		}
	}

	// Detaches the preview and, when cameraReady, releases and drops the controller; otherwise the
	// controller object stays for openCamera to reuse. All queued messages 0 to 20 are cancelled
	// first.
	void releaseCamera() {
		cancelPendingMessages();
		try {
			if (this.cameraPreview != null) {
				this.cameraContainer.removeView(this.cameraPreview);
				if (CameraController.cameraReady) {
					this.cameraController.release();
					this.cameraController.clear();
					this.cameraController = null;
				}
				this.cameraPreview = null;
			}
		} catch (Throwable th) {
		}
	}

	// The 45 dp square replaces galleryBitmap, and EffectThumbCache builds the effect thumbnails
	// from it.
	void updateThumbnail(Bitmap bitmap) {
		int size = CameraHelper.dpToPx(this.context, 45.0F);
		Bitmap thumbnail = this.galleryBitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
		EffectThumbCache.preloadThumbnails(this.context, thumbnail);
	}

	void toggleFlash() {
		CameraController controller = this.cameraController;
		// && binds tighter than ||. It returns when there is no controller, or when there is no
		// flash and facingMode is not FRONT_CAM. FRONT_CAM uses lightOverlay and screen brightness
		// instead of the flash.
		if (controller == null || !CameraController.torchSupported && CameraHelper.facingMode != CameraHelper.FRONT_CAM) {
			return;
		}
		// flashOn is switched first; the branches below read wasOn.
		boolean wasOn = this.flashOn;
		boolean nowOn = this.flashOn = !wasOn;
		// Front camera light on: brightness level 0 is set, lightOverlay is shown and the controls
		// fade to half over 500 ms. If result mode has begun when the fade ends, the light is
		// undone.
		if (CameraHelper.facingMode == CameraHelper.FRONT_CAM) {
			if (!wasOn) {
				Log.i("MirrorApp", "Turn Light ON");
				CameraHelper.setScreenBrightness(this, 0);
				Animation animation = new AlphaAnimation(1.0F, 0.5F);
				animation.setDuration(500);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						CozyMirror.this.rightControls.clearAnimation();
						CozyMirror.this.rightControls.setAlpha(0.5F);
						CozyMirror.this.standbyContainer.clearAnimation();
						CozyMirror.this.standbyContainer.setAlpha(0.5F);
						if (CozyMirror.this.resultMode) {
							CameraHelper.setScreenBrightness(CozyMirror.this, CameraHelper.screenBrightness);
							CozyMirror.this.lightOverlay.clearAnimation();
							CozyMirror.this.lightOverlay.setVisibility(View.GONE);
							CozyMirror.this.rightControls.setAlpha(1.0F);
							CozyMirror.this.standbyContainer.setAlpha(1.0F);
						}
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {
					}
				});
				this.lightOverlay.setVisibility(View.VISIBLE);
				// With hidden controls only lightOverlay changes.
				if (this.standbyVisible) {
					this.rightControls.startAnimation(animation);
					this.standbyContainer.startAnimation(animation);
				}
			} else {
				// Light off: the saved brightness is restored and the controls fade back in while
				// lightOverlay fades out and is hidden at the end. With hidden controls it is
				// hidden at once.
				Log.i("MirrorApp", "Turn Light OFF");
				CameraHelper.setScreenBrightness(this, CameraHelper.screenBrightness);
				Animation fadeIn = new AlphaAnimation(0.5F, 1.0F);
				fadeIn.setDuration(500);
				fadeIn.setFillAfter(true);
				Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
				fadeOut.setDuration(500);
				fadeOut.setFillAfter(true);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						CozyMirror.this.lightOverlay.clearAnimation();
						CozyMirror.this.lightOverlay.setVisibility(View.GONE);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {
					}
				});
				if (this.standbyVisible) {
					this.rightControls.setAlpha(1.0F);
					this.standbyContainer.setAlpha(1.0F);
					this.rightControls.startAnimation(fadeIn);
					this.standbyContainer.startAnimation(fadeIn);
				} else {
					this.lightOverlay.clearAnimation();
					this.lightOverlay.setVisibility(View.GONE);
				}
				this.lightOverlay.setAnimation(fadeOut);
			}
		} else if (CameraController.torchSupported) {
			controller.setFlash(nowOn);
		}
		updateFlashIcon(CameraHelper.cameraRotation);
	}

	// The AdView is paused and destroyed after removal, and the field is cleared so addBannerAd
	// builds a new one.
	void removeBannerAd(FrameLayout layout) {
		if (this.adView != null) {
			layout.removeView(this.adView);
			this.adView.pause();
			this.adView.destroy();
			this.adView = null;
		}
	}

	// Starts autofocus and plays a rotate-and-scale animation on focusIndicator. It is skipped
	// without a focus mode or while focusing.
	void autoFocus() {
		if (CameraHelper.focusMode != null && !this.focusing) {
			// If autoFocus throws, only this 5-second hide remains. Otherwise the 500 ms message
			// 13 runs first and, since handleMessage removes all messages with its code, cancels
			// this one too.
			this.handler.removeMessages(13);
			this.handler.sendEmptyMessageDelayed(13, 5000);
			try {
				this.handler.removeMessages(7);
				this.cameraController.autoFocus(false, this.autoFocusCallback);
			} catch (Exception ex) {
				return;
			}
			// focusing is set only for focus modes other than fixed and infinity.
			if (!CameraHelper.focusMode.equalsIgnoreCase("fixed")
					&& !CameraHelper.focusMode.equalsIgnoreCase("infinity")) {
				this.focusing = true;
			}
			// The indicator turns 90 degrees in 300 ms while shrinking from 1.2 to 1 between 100
			// and 200 ms.
			AnimationSet animSet = new AnimationSet(false);
			Animation rotateAnimation = new RotateAnimation(0.0F, 90.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
			rotateAnimation.setFillAfter(true);
			rotateAnimation.setDuration(300);
			Animation scaleAnimation = new ScaleAnimation(1.2F, 1.0F, 1.2F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
			scaleAnimation.setFillAfter(true);
			scaleAnimation.setStartOffset(100);
			scaleAnimation.setDuration(100);
			animSet.addAnimation(rotateAnimation);
			animSet.addAnimation(scaleAnimation);
			this.focusIndicator.setVisibility(View.VISIBLE);
			this.focusIndicator.clearAnimation();
			this.focusIndicator.setImageResource(R.drawable.x);
			this.focusIndicator.startAnimation(animSet);
			this.handler.sendEmptyMessageDelayed(13, 500);
		}
	}
	
	// Each change stores zoomLevel and applies the preview transform, but only when the camera is
	// ready and no shot runs. Key zoom and pinch zoom both arrive here through setProgress.
	SeekBar.OnSeekBarChangeListener zoomSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (CameraController.cameraReady && CozyMirror.this.cameraState == 0) {
				if (CozyMirror.this.focusing) {
					CozyMirror.this.handler.removeMessages(7);
					// During focusing each change delays the focus reset (message 7) to 500 ms
					// after the last change.
					CozyMirror.this.handler.sendEmptyMessageDelayed(7, 500);
				}
				CozyMirror.this.seekBarTracking = true;
				CameraHelper.zoomLevel = progress;
				CozyMirror.this.applyPreviewEffect();
				CozyMirror.this.seekBarTracking = false;
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			CozyMirror.this.seekBarTracking = true;
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			CozyMirror.this.seekBarTracking = false;
		}
	};

	// Any exposure change leaves result mode, then stores the level and applies it to the camera.
	SeekBar.OnSeekBarChangeListener exposureSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!CameraController.cameraReady || CozyMirror.this.cameraState != 0) {
				return;
			}
			if (CozyMirror.this.focusing) {
				CozyMirror.this.handler.sendEmptyMessageDelayed(7, 500);
			}
			try {
				// Without camera parameters the change is dropped.
				if (CozyMirror.this.cameraController.camera.getParameters() == null) {
					return;
				}
			} catch (NullPointerException npe) {
				return;
			}
			CozyMirror.this.setResultMode(false);
			CameraHelper.exposureLevel = progress;
			CozyMirror.this.cameraController.setExposure(progress);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	// Plays a press animation on ACTION_DOWN and returns false so the click listener still runs.
	// It returns true, blocking the click, while controls are disabled or a slider is dragged.
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (!CozyMirror.this.controlsEnabled) {
				return true;
			}
			AnimationSet animSet = new AnimationSet(false);
			ScaleAnimation scaleAnimation = new ScaleAnimation(
					0.8F, 1.0F,
					0.8F, 1.0F,
					Animation.RELATIVE_TO_SELF, 0.5F,
					Animation.RELATIVE_TO_SELF, 0.5F);

			scaleAnimation.setFillAfter(false);
			scaleAnimation.setDuration(200);

			RotateAnimation rotateAnimation;

			// The zero-length rotation holds the icon at 90 degrees when cameraRotation is 0 and
			// at 0 otherwise, so the pulse keeps the turned icon.
			if (CameraHelper.cameraRotation == 0) {
				rotateAnimation = new RotateAnimation(
						90.0F, 90.0F,
						Animation.RELATIVE_TO_SELF, 0.5F,
						Animation.RELATIVE_TO_SELF, 0.5F);
			} else {
				rotateAnimation = new RotateAnimation(
						0.0F, 0.0F,
						Animation.RELATIVE_TO_SELF, 0.5F,
						Animation.RELATIVE_TO_SELF, 0.5F);
			}
			rotateAnimation.setFillAfter(true);
			rotateAnimation.setDuration(0);
			animSet.addAnimation(scaleAnimation);
			animSet.addAnimation(rotateAnimation);
			animSet.setDuration(200);
			animSet.setFillAfter(true);
			if (CozyMirror.this.seekBarTracking) {
				return true;
			}
			int viewId = v.getId();
			// The flash button animates only when it can act: with a torch or on the front camera.
			if (viewId == R.id.v
					|| (viewId == R.id.A && (CameraController.torchSupported || CameraHelper.facingMode == CameraHelper.FRONT_CAM))
					|| viewId == R.id.H || viewId == R.id.J || viewId == R.id.d || viewId == R.id.z
					|| viewId == R.id.I || viewId == R.id.t || viewId == R.id.c || viewId == R.id.s
					|| viewId == R.id.y || viewId == R.id.K) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.startAnimation(animSet);
				}
			} else if (viewId == R.id.e || viewId == R.id.x || viewId == R.id.l) {
				if (CozyMirror.this.timerCountdown >= 0) {
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.startAnimation(animSet);
				}
			} else if (viewId == R.id.D && event.getAction() == MotionEvent.ACTION_DOWN) {
				CozyMirror.this.advancedButton.startAnimation(scaleAnimation);
			}
			return false;
		}
	};


	// Clicks are ignored without a preview, while a slider is dragged and during a shot.
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (CozyMirror.this.cameraPreview == null || CozyMirror.this.seekBarTracking
					|| CozyMirror.this.cameraState != 0)
				return;

			int viewId = v.getId();

			if (viewId == R.id.l) {
				if (CozyMirror.this.timerCountdown >= 0)
					return;

				CozyMirror.this.showFilterPopup();
				return;
			}

			// Idle timer: message 9 toggles result mode at once, because a negative timer goes
			// straight to the toggle. During a countdown 4 seconds are added, capped at 30.
			if (viewId == R.id.v) {
				if (CozyMirror.this.timerCountdown < 0) {
					CozyMirror.this.handler.sendEmptyMessage(9);
					return;
				}
				CozyMirror.this.timerCountdown += 4;
				if (CozyMirror.this.timerCountdown > 30) {
					CozyMirror.this.timerCountdown = 30;
					return;
				}
				return;
			}

			if (viewId == R.id.A) {
				CozyMirror.this.toggleFlash();
				return;
			}

			// Saves the current frame through message 15; below API 30 only with storage
			// permission.
			if (viewId == R.id.e) {
				if (CozyMirror.this.timerCountdown >= 0)
					return;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || CozyMirror.this.requestStoragePermissions(CozyMirror.this)) {
					CozyMirror.this.handler.sendEmptyMessage(15);
					return;
				}
			} else if (viewId == R.id.H) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !requestStoragePermissions(CozyMirror.this))
					return;

				if (!CozyMirror.this.resultMode || CozyMirror.resultBitmap == null)
					return;

				Bitmap saveBitmap = CozyMirror.this.transformBitmap(CozyMirror.resultBitmap.copy(Bitmap.Config.ARGB_8888, true));

				if (CameraHelper.cameraRotation == 0) {
					Bitmap rotated = HImageUtils.BmpRotateLeft(saveBitmap);
					CozyMirror.this.saveBitmap(rotated);
					return;
				}

				CozyMirror.this.saveBitmap(saveBitmap);
				return;
			} else if (viewId == R.id.J) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !requestStoragePermissions(CozyMirror.this))
					return;

				CozyMirror.restoreCaptureFlag = true;
				CameraHelper.shareBitmap(context, CozyMirror.resultBitmap);
				return;
			} else if (viewId == R.id.x) {
				if (CozyMirror.this.timerCountdown >= 0)
					return;

				CozyMirror.this.pendingGallery = true;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					if (requestMediaImagesPermission(CozyMirror.this)) {
						CameraHelper.selectedFileName = "";
						openImageViewer();
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					if (requestStoragePermissionApi30(CozyMirror.this)) {
						CameraHelper.selectedFileName = "";
						openImageViewer();
					}
				} else if (requestStoragePermissions(CozyMirror.this)) {
					CameraHelper.selectedFileName = "";
					openImageViewer();
				}
				return;
			} else if (viewId == R.id.d) {
				// screenBrightness cycles 0..3 and is applied to the screen at once.
				CameraHelper.screenBrightness++;
				CameraHelper.screenBrightness %= 4;
				CozyMirror.this.setBrightnessIcon(CameraHelper.screenBrightness);
				CameraHelper.setScreenBrightness(CozyMirror.this, CameraHelper.screenBrightness);
				CozyMirror.this.handler.removeMessages(10);
				CozyMirror.this.handler.sendEmptyMessageDelayed(10, 5000);
				return;
			} else if (viewId == R.id.z) {
				CozyMirror.this.showAboutDialog();
				return;
			} else if (viewId == R.id.D) {
				CozyMirror.this.handler.removeMessages(10);
				CozyMirror.this.showSettingsPopup();
				return;
			} else if (viewId == R.id.I) {
				CozyMirror.this.showShotOptionsPopup();
				return;
			} else if (viewId == R.id.t) {
				CozyMirror.this.handler.removeMessages(5);
				CozyMirror.this.resultMirrored ^= true;

				if (CameraHelper.cameraRotation == 0)
					CameraHelper.lastBitmap = HImageUtils.flipVertical(CameraHelper.lastBitmap);
				else
					CameraHelper.lastBitmap = HImageUtils.flipHorizontal(CameraHelper.lastBitmap);

				CozyMirror.this.handler.sendEmptyMessage(5);
				return;
			} else if (viewId == R.id.s) {
				// previewMirrored drives the preview transform and CameraController.flipped.
				// getFrameBitmap and processCapturedPhoto also flip captures by it.
				CameraHelper.previewMirrored ^= true;
				CameraController.flipped = CameraHelper.previewMirrored;
				CozyMirror.this.applyPreviewEffect();
				return;
			} else if (viewId == R.id.y) {
				CameraHelper.showGrid ^= true;
				CozyMirror.this.drawGridOverlay(CameraHelper.showGrid);
				return;
			} else if (viewId == R.id.c) {
				if (CozyMirror.this.resultMode) {
					CozyMirror.this.menuButton.clearAnimation();
					CozyMirror.this.menuButton.setVisibility(View.INVISIBLE);
					CozyMirror.this.captureImageView.setImageBitmap(null);
					CozyMirror.this.capturedBitmap = null;
					CozyMirror.this.dismissProgressDialog();
					CozyMirror.this.restartPreview();
					return;
				} else if (!CozyMirror.this.standbyVisible) {
					CozyMirror.this.standbyVisible = true;
					CozyMirror.this.setStandbyMode(CozyMirror.this.standbyVisible);
					return;
				}
			} else if (viewId == R.id.K) {
				// Switching facingMode drops previewMirrored, releases the camera and reopens it
				// through the permission check, which posts message 0.
				if (CameraHelper.facingMode == CameraHelper.FRONT_CAM) {
					CameraHelper.facingMode = Camera.CameraInfo.CAMERA_FACING_BACK;
				} else {
					CameraHelper.facingMode = CameraHelper.FRONT_CAM;
				}

				CameraHelper.previewMirrored = false;
				CozyMirror.this.releaseCamera();
				CozyMirror.this.cameraFailCount = 0;
				CozyMirror.this.requestCameraPermission(settings.activity);

				return;
			}
		}
	};

	// Both handled long presses return true, so no click follows them.
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			int viewId = v.getId();
			// Long press on capture sends message 6, which takes a full camera picture through the
			// shutter path instead of copying the preview frame.
			if (viewId == R.id.e) {
				if (CozyMirror.this.timerCountdown >= 0) {
					return true;
				}
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !requestStoragePermissions(CozyMirror.this)) {
					return true;
				}
				CozyMirror.this.handler.sendEmptyMessage(6);
			} else if (viewId == R.id.v) {
				if (CozyMirror.this.timerCountdown < 0) {
					CozyMirror.this.timerCountdown = 3;
					CozyMirror.this.modeButton.setImageResource(R.drawable.w);
					CozyMirror.this.captureButton.setAlpha(0.1F);
					CozyMirror.this.thumbnailButton.setAlpha(0.1F);
					CozyMirror.this.filterButton.setAlpha(0.1F);
					CozyMirror.this.handler.sendEmptyMessage(9);
				} else {
					CozyMirror.this.timerCountdown += 4;
					if (CozyMirror.this.timerCountdown > 30) {
						CozyMirror.this.timerCountdown = 30;
					}
				}
			}
			return true;
		}
	};

	public View.OnTouchListener pinchTouchListener = new View.OnTouchListener() {
		// Distance between the first two pointers, truncated to whole pixels.
		int pointerDistance(MotionEvent event) {
			int dx = (int) (event.getX(0) - event.getX(1));
			int dy = (int) (event.getY(0) - event.getY(1));
			return (int) Math.sqrt(dx * dx + dy * dy);
		}

		// All touches are consumed. One finger: the press arms the long-press runnable, and a
		// release before it fires focuses and restarts the hide timer. Two fingers cancel a
		// countdown and zoom.
		public boolean onTouch(View v, MotionEvent event) {
			int newProgress;
			if (CozyMirror.this.cameraPreview == null) {
				return true;
			}
			if (!CameraController.cameraReady) {
				return true;
			}
			if (CozyMirror.this.cameraState != 0) {
				return true;
			}
			if (event.getPointerCount() == 1) {
				if (CozyMirror.this.seekBarTracking) {
					return true;
				}
				if (CozyMirror.this.resultMode) {
					return true;
				}
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN :
						CozyMirror.this.longPressActive = true;
						new Handler();
						ViewConfiguration.get(CozyMirror.this.context);
						CozyMirror.this.handler.postDelayed(CozyMirror.this.longPressRunnable, ViewConfiguration.getLongPressTimeout());
						break;
					case MotionEvent.ACTION_UP :
						// If the long-press runnable already fired, the release does nothing more.
						if (!CozyMirror.this.longPressActive) {
							return true;
						}	CozyMirror.this.longPressActive = false;
						CozyMirror.this.handler.removeCallbacks(CozyMirror.this.longPressRunnable);
						// The release that ends a pinch only clears multiTouchActive.
						if (CozyMirror.this.multiTouchActive) {
							CozyMirror.this.multiTouchActive = false;
							return true;
						}
						CozyMirror.this.handler.removeMessages(7);
						CozyMirror.this.handler.removeMessages(13);
						// A tap while focusing cancels the focus guard instead of starting a new
						// focus.
						if (CozyMirror.this.focusing) {
							Log.i("MirrorApp", "In Focusing");
							CozyMirror.this.focusing = false;
							return true;
						} else if (CozyMirror.this.settings != null && CameraHelper.focusMode != null) {
							// During a countdown a tap adds 4 seconds instead of focusing.
							if (CozyMirror.this.timerCountdown > 0) {
								CozyMirror.this.timerCountdown += 4;
								if (CozyMirror.this.timerCountdown > 30)
									CozyMirror.this.timerCountdown = 30;
							} else
								CozyMirror.this.autoFocus();

							CozyMirror.this.cameraController.refocusContinuous();
							CozyMirror.this.handler.removeMessages(10);
							CozyMirror.this.handler.sendEmptyMessageDelayed(10, 5000);
							break;
						} else {
							return true;
						}
				}
			} else if (event.getPointerCount() == 2) {
				CozyMirror.this.longPressActive = false;
				// A second finger stops any countdown before zooming.
				if (CozyMirror.this.timerCountdown > 0) {
					CozyMirror.this.timerCountdown = -1;
					CozyMirror.this.handler.removeMessages(15);
					CozyMirror.this.handler.removeMessages(9);
					CozyMirror.this.countdownText.setVisibility(View.GONE);
					CozyMirror.this.setStandbyMode(CozyMirror.this.standbyVisible);
				}
				CozyMirror.this.multiTouchActive = true;
				// When the second finger lands, record the
				// distance and progress that later moves are measured from.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
					CozyMirror.this.pinchStartDistance = pointerDistance(event);
					CozyMirror.this.pinchStartProgress = CameraHelper.zoomLevel;
				} else {
					// Spreading the fingers across the full screen width adds 100. Example: width
					// 1080 px, distance grows by 270 px, start 40 → 40 + 270 * 100 / 1080 = 65.
					// Integer division truncates. The result is clamped to 0..100 and goes through
					// zoomSeekBar, whose listener stores it in zoomLevel.
					newProgress = CozyMirror.this.pinchStartProgress
							+ (((pointerDistance(event) - CozyMirror.this.pinchStartDistance) * 100)
									/ CozyMirror.this.settings.displayMetrics.widthPixels);

					if (newProgress > 100) {
						newProgress = 100;
					} else if (newProgress < 0) {
						newProgress = 0;
					}
					CozyMirror.this.zoomSeekBar.setProgress(newProgress);
				}
			}
			return true;
		}
	};

	// Clears focusing. If a shot was requested during focusing (cameraState not 0), the picture is
	// taken now. A focus reset (message 7) follows 5 seconds later.
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			CozyMirror.this.focusing = false;
			if (CozyMirror.this.autoFocusPending) {
				CozyMirror.this.autoFocusPending = false;
				CozyMirror.this.runAutoShotSequence();
			}

			if (CozyMirror.this.cameraState != 0)
				CozyMirror.this.cameraController.takePicture(null, null, CozyMirror.this.pictureCallback);

			CozyMirror.this.handler.removeMessages(7);
			CozyMirror.this.handler.sendEmptyMessageDelayed(7, 5000);
		}
	};

	// Decodes the camera JPEG as ARGB_8888 and hands it to processCapturedPhoto.
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			synchronized (Object.class) {
				if (CozyMirror.this.settings == null)
					return;

				CozyMirror.this.dismissProgressDialog();

				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					// Any decode failure, including running out of memory, is caught as a
					// Throwable and leaves capturedBitmap null, which only restarts the preview.
					CozyMirror.this.capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				} catch (Throwable e) {
					CozyMirror.this.capturedBitmap = null;
				}

				if (CozyMirror.this.capturedBitmap == null) {
					CozyMirror.this.cameraController.startPreview();
				} else {
					CozyMirror.this.processCapturedPhoto();
				}
			}
		}
	};

	// The selection only redraws the borders here; PreviewUpdater notices the new index and
	// requests the render.
	android.widget.AdapterView.OnItemSelectedListener itemSelectedListener = new android.widget.AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView parent, View view, int position, long id) {
			CozyMirror.selectedFilterIndex = position;
			((BaseAdapter) CozyMirror.this.effectAdapter).notifyDataSetChanged();
		}

		public void onNothingSelected(AdapterView parent) {
		}
	};

	// Runs the activity's message codes on the main looper, since it is created in onCreate.
	static class MirrorHandler extends Handler {
		CozyMirror activity;

		MirrorHandler(CozyMirror mirror) {
			activity = mirror;
			new WeakReference<>(mirror);
		}

		@Override
		public void handleMessage(Message message) {
			// Each message first removes other queued messages with its code, so repeated posts
			// collapse into the one being handled.
			activity.handler.removeMessages(message.what);
			try {
				int what = message.what;
				// Open sequence: prepare folders, show the help popup on first use, set the mirror
				// button for the facing, disable controls until the surface check, then open the
				// camera.
				if (what == 0) {
					activity.settings.prepareDirectories();
					if (CameraHelper.needFirstSettings) {
						CameraHelper.needFirstSettings = false;
						activity.showHelpPopup();
					}
					if (CameraHelper.facingMode == CameraHelper.FRONT_CAM) {
						activity.mirrorButton.setVisibility(View.VISIBLE);
					} else {
						activity.mirrorButton.clearAnimation();
						activity.mirrorButton.setVisibility(View.GONE);
					}
					activity.setControlsEnabled(false);
					activity.openCamera();
					return;
				}
				// Retries go through the permission check, which posts message 0 again. After six
				// retries the next failure shows the error dialog: counts 0 to 5 retry, 6 gives
				// up.
				if (what == 1) {
					activity.handler.removeMessages(1);
					if (CameraController.cameraReady) {
						activity.startCamera();
						activity.cameraFailCount = 0;
						return;
					}
					int failCount = activity.cameraFailCount;
					if (failCount > 5) {
						activity.showCameraErrorDialog();
						Log.e("MirrorApp", "Failed to open the camera.");
						return;
					}
					activity.cameraFailCount = failCount + 1;
					Log.e("MirrorApp", "mCameraFailCount = " + activity.cameraFailCount);
					activity.requestCameraPermission(activity.settings.activity);
					return;
				}
				// Final setup after startCamera: restart the preview, restore the zoom and
				// exposure sliders (their listeners apply the values), allow touches and draw the
				// grid. Exposure and autofocus follow after 500 ms.
				if (what == 2) {
					Log.d("MirrorApp", "run MSG_OPEN_MIRROR");
					activity.restartPreview();
					CameraHelper.focusMode = activity.cameraController.focusMode;
					activity.zoomSeekBar.setProgress(CameraHelper.zoomLevel);
					activity.exposureSeekBar.setProgress(CameraHelper.exposureLevel);
					activity.controlsEnabled = true;
					activity.applyPreviewEffect();
					activity.drawGridOverlay(CameraHelper.showGrid);
					activity.scheduleExposureUpdate(500);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							activity.autoFocus();
						}
					}, 500);
					return;
				}
				// Thumbnail lookup for message.obj: the named thumbnail first, then the last saved
				// one, then a placeholder drawable.
				if (what == 19) {
					try {
						Bitmap bitmap = CameraHelper.loadThumbnail(message.obj.toString());
						if (bitmap != null) {
							activity.thumbnailButton.setImageBitmap(HImageUtils.roundCorners(bitmap, CameraHelper.dpToPx(activity.context, 5.0F)));
							return;
						}
					} catch (Exception e) {
					}
					if (activity.thumbnailBitmap == null) {
						activity.thumbnailBitmap = CameraHelper.loadLastThumb();
					}
					Bitmap bitmap = activity.thumbnailBitmap;
					if (bitmap != null) {
						activity.thumbnailButton.setImageBitmap(HImageUtils.roundCorners(bitmap, CameraHelper.dpToPx(activity.context, 5.0F)));
						return;
					}
					activity.thumbnailButton.setImageResource(R.drawable.r);
					return;
				}
				// Adds or resumes the banner.
				if (what == 20) {
					activity.addBannerAd(activity.bannerContainer);
					return;
				}
				switch (what) {
					// On entering result mode, the screen light is turned off and resultMirrored
					// starts from previewMirrored; the effect selection resets to 0.
					case 4:
						if (activity.resultMode) {
							activity.resultMirrored = CameraHelper.previewMirrored;
							if (activity.flashOn) {
								activity.flashOn = false;
								CameraHelper.setScreenBrightness(activity, CameraHelper.screenBrightness);
								activity.lightOverlay.clearAnimation();
								activity.lightOverlay.setVisibility(View.GONE);
								activity.rightControls.setAlpha(1.0F);
								activity.standbyContainer.setAlpha(1.0F);
								activity.updateFlashIcon(CameraHelper.cameraRotation);
							}
						}
						CozyMirror.selectedFilterIndex = 0;
						activity.showCapturedPreview();
						return;
					// Keeps the two previous renders, then renders CameraHelper.lastBitmap on a
					// new thread with the saturation and tone values and the selected effect. The
					// renders run one at a time, so the last one reads the latest values. The
					// viewer is updated on the UI thread when done.
					case 5:
						CozyMirror.olderResultBitmap = CozyMirror.previousResultBitmap;
						CozyMirror.previousResultBitmap = CozyMirror.resultBitmap;
						new Thread(new Runnable() {
							@Override
							public void run() {
								synchronized (CozyMirror.class) {
									Bitmap adjusted = HImageUtils.applyEffectWithTwoParams(activity.context, CameraHelper.lastBitmap, 11,
											activity.saturationSeekBar.getProgress(), activity.toneSeekBar.getProgress());
									CozyMirror.resultBitmap = EffectProcessor.applyEffect(activity.context, adjusted, CozyMirror.selectedFilterIndex, true);
								}
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										activity.zoomViewer.setBitmap(CozyMirror.resultBitmap);
									}
								});
							}
						}).start();
						if (activity.resultMirrored) {
							activity.mirrorResultButton.setImageResource(R.drawable.p);
							return;
						}
						activity.mirrorResultButton.setImageResource(R.drawable.o);
						return;
					// Breaks out of the switch into the shutter code after the try block.
					case 6:
						break;
					case 7:
						// Focus is reset only when autoFocus is set.
						if (CameraHelper.autoFocus) {
							Log.d("MirrorApp", "MSG_AUTO_FOCUS");
							activity.cameraController.resetFocus();
							activity.focusing = false;
						}
						return;
					case 8:
						activity.dismissProgressDialog();
						return;
					// Counts down once per second and toggles result mode at 0, then resets the
					// timer and the mode icon. A negative timer toggles at once. Example: 3 shows
					// 3, 2, 1 and toggles on the fourth message.
					case 9:
						{
							int countdown = activity.timerCountdown;
							if (countdown > 0) {
								activity.countdownText.setText("" + activity.timerCountdown);
								activity.countdownText.setVisibility(View.VISIBLE);
								activity.timerCountdown--;
								activity.handler.sendEmptyMessageDelayed(9, 1000);
								return;
							}
							if (countdown == 0) {
								activity.setResultMode(activity.resultMode ^= true);
								activity.countdownText.setVisibility(View.GONE);
								activity.modeButton.setImageResource(R.drawable.q);
								activity.timerCountdown = -1;
								return;
							}
							activity.setResultMode(activity.resultMode ^= true);
							activity.countdownText.setVisibility(View.GONE);
							return;
						}
					// 5-second timer: slides the capture panel away.
					case 10:
						activity.hideCapturePanel();
						return;
					// Hides the thumbnail and right column after a save in result mode or with
					// hidden controls.
					case 11:
						activity.thumbnailButton.clearAnimation();
						activity.thumbnailButton.setVisibility(View.GONE);
						activity.rightControls.clearAnimation();
						activity.rightControls.setVisibility(View.GONE);
						return;
					// Applies zoomLevel to the camera directly.
					case 12:
						activity.cameraController.setZoom(CameraHelper.zoomLevel);
						return;
					// Hides the focus indicator.
					case 13:
						activity.handler.removeMessages(13);
						activity.focusIndicator.clearAnimation();
						activity.focusIndicator.setVisibility(View.GONE);
						return;
					// Closes the shot options popup.
					case 14:
						activity.settingsPopup.dismiss();
						return;
					case 15:
						{
							// In result mode this saves a copy of resultBitmap at once and ignores
							// the timer, turned left in landscape like the H button; copy() is
							// called on resultBitmap directly, so it must exist.
							if (activity.resultMode) {
								Bitmap bitmap = activity.transformBitmap(CozyMirror.resultBitmap.copy(Bitmap.Config.ARGB_8888, true));
								activity.saveBitmap(CameraHelper.cameraRotation == 0 ? HImageUtils.BmpRotateLeft(bitmap) : bitmap);
								return;
							}
							// Outside result mode the same countdown saves the frame at 0 and
							// restores the controls. A negative timer saves at once without
							// touching the controls.
							int countdown = activity.timerCountdown;
							if (countdown > 0) {
								activity.countdownText.setText("" + activity.timerCountdown);
								activity.countdownText.setVisibility(View.VISIBLE);
								activity.timerCountdown--;
								activity.handler.sendEmptyMessageDelayed(15, 1000);
								return;
							}
							if (countdown == 0) {
								Bitmap bitmap = activity.getFrameBitmap(true);
								activity.saveBitmap(bitmap);
								activity.timerCountdown = -1;
								activity.countdownText.setVisibility(View.GONE);
								activity.setStandbyMode(activity.standbyVisible);
								return;
							}
							Bitmap bitmap = activity.getFrameBitmap(true);
							activity.saveBitmap(bitmap);
							return;
						}
					// Applies the stored exposure level if a controller exists.
					case 16:
						{
							CameraController controller = activity.cameraController;
							if (controller != null) {
								controller.setExposure(CameraHelper.exposureLevel);
							}
							return;
						}
					// Runs 2 seconds after startCamera. A blank frame releases the camera and
					// reopens it through message 0; after three reopenings the controls are
					// enabled anyway. It also measures captureImageView for processCapturedPhoto
					// and starts the session clock.
					case 17:
						{
							if (activity.surfaceCheckCount > 2) {
								activity.setControlsEnabled(true);
								activity.surfaceCheckCount = 0;
								return;
							}
							if (CameraHelper.isBlankBitmap(activity.getFrameBitmap(false))) {
								Log.d("MirrorApp", "Check surface fail : Restart Camera");
								activity.surfaceCheckCount++;
								activity.releaseCamera();
								sendEmptyMessageDelayed(0, 100);
							} else {
								Log.d("MirrorApp", "CHECK CAMERA SUCCESS : Good screen.");
								activity.setControlsEnabled(true);
							}
							// The view size measured here sets the aspect and fit sizes used by
							// processCapturedPhoto.
							activity.viewWidth = activity.captureImageView.getMeasuredWidth();
							activity.viewHeight = activity.captureImageView.getMeasuredHeight();
							activity.adHeight = activity.adContainer.getMeasuredHeight() + activity.leftControls.getMeasuredHeight();
							Log.d("MirrorApp", "View Width: " + activity.viewWidth + " Height: " + activity.viewHeight + " AdHeight: " + activity.adHeight);
							activity.sessionStartTime = new Date();
							return;
						}
					// Fling codes from the zoom viewer move the effect selection.
					default:
						switch (what) {
							case 101:
							case 104:
								{
									// Moves back one and stops at 0, e.g. 3 → 2, while 0 stays 0.
									int index = CozyMirror.selectedFilterIndex;
									if (index > 0) {
										int previous = CozyMirror.selectedFilterIndex = index - 1;
										activity.effectGallery.setSelection(previous);
									}
									return;
								}
							case 102:
							case 103:
								// Moves forward one and stops at the last item, 49 with the
								// adapter's 50 items.
								if (CozyMirror.selectedFilterIndex + 1 < activity.effectGallery.getCount()) {
									int next = ++CozyMirror.selectedFilterIndex;
									activity.effectGallery.setSelection(next);
								}
								return;
							default:
								return;
						}
				}
			} catch (Exception e) {
				Log.e("MirrorApp", e.getMessage());
				return;
			}
			// Shutter request: show progress and take a picture unless focusing is in progress.
			try {
				// cameraState 1 blocks other input until processCapturedPhoto. While focusing,
				// autoFocusCallback takes the picture instead.
				activity.handler.removeMessages(7);
				activity.showProgressDialog();
				activity.cameraState = 1;
				if (!activity.focusing) {
					activity.cameraController.takePicture(null, null, activity.pictureCallback);
				}
			} catch (Exception e) {
			}
		}
	}

	// Feeds a fixed 50 effect thumbnails to effectGallery; each comes from EffectThumbCache,
	// rendered from galleryBitmap for its position.
	public class EffectAdapter extends BaseAdapter {
		public EffectAdapter(Context context) {
			CozyMirror.this.context = context;
		}

		public Bitmap getEffectBitmap(int position) {
			return EffectThumbCache.getThumbnail(CozyMirror.this.context, CozyMirror.this.galleryBitmap, position, true);
		}

		@Override
		public int getCount() {
			return 50;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Draws a border straight onto the thumbnail: 10 px in one colour for selectedFilterIndex,
		 * 2 px in another for the others, with a corner radius of 15 % of the width (120 px gives
		 * 18). At rotation 0 it is turned 90 degrees. Errors leave the view as it was.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RoundedImageView imageView;
			if (convertView == null) {
				imageView = new RoundedImageView(CozyMirror.this.context);
			} else {
				imageView = (RoundedImageView) convertView;
			}
			try {
				imageView.setContentDescription("effect number " + position);
				Bitmap bitmap = getEffectBitmap(position);
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				if (position == CozyMirror.selectedFilterIndex) {
					paint.setColor(-688361);
					paint.setStrokeWidth(10.0F);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRoundRect(new RectF(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight()),
							bitmap.getWidth() * 0.15F, bitmap.getWidth() * 0.15F, paint);
				} else {
					paint.setColor(-6250336);
					paint.setStrokeWidth(2.0F);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRoundRect(new RectF(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight()),
							bitmap.getWidth() * 0.15F, bitmap.getWidth() * 0.15F, paint);
				}
				imageView.setImageBitmap(HImageUtils.roundCorners(CameraHelper.cameraRotation == 0
						? CameraHelper.rotateBitmap(bitmap, 90) : bitmap,
						CameraHelper.dpToPx(CozyMirror.this.context, 5.0F)));
			} catch (Throwable t) {
			}
			return imageView;
		}
	}

	// Polls every 100 ms while result mode is on and requests a render (message 5) when the effect
	// or either slider changed. An effect change waits 200 ms, so several quick changes lead to
	// one render; a slider change renders on the next message loop turn.
	class PreviewUpdater extends Thread {
		/**
		 * -1 is never a real value, so the first pass in result mode requests a render.
		 */
		int lastFilter = -1;
		int lastSaturation = -1;
		int lastTone = -1;

		/**
		 * Runs on the constructing thread, the UI thread in startFilterLoader, and sets both
		 * sliders to 100 before each result session.
		 */
		public PreviewUpdater() {
			CozyMirror.this.saturationSeekBar.setProgress(100);
			CozyMirror.this.toneSeekBar.setProgress(100);
		}

		@Override
		public void run() {
			CozyMirror.this.loaderRunning = true;
			while (CozyMirror.this.loaderRunning) {
				// Outside result mode the thread only sleeps until loaderRunning is cleared.
				if (!CozyMirror.this.resultMode) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} else {
					// After a change the loop continues at once without sleeping and checks again
					// on the next pass.
					if (lastFilter != CozyMirror.selectedFilterIndex
							|| lastSaturation != CozyMirror.this.saturationSeekBar.getProgress()
							|| lastTone != CozyMirror.this.toneSeekBar.getProgress()) {
						lastSaturation = CozyMirror.this.saturationSeekBar.getProgress();
						lastTone = CozyMirror.this.toneSeekBar.getProgress();
						CozyMirror.this.handler.removeMessages(5);
						int previousFilter = lastFilter;
						int currentFilter = CozyMirror.selectedFilterIndex;
						// Each change removes the pending render first, so only the newest request
						// stays queued.
						if (previousFilter != currentFilter) {
							lastFilter = currentFilter;
							CozyMirror.this.handler.sendEmptyMessageDelayed(5, 200);
							continue;
						}
						CozyMirror.this.handler.sendEmptyMessage(5);
						continue;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
}
