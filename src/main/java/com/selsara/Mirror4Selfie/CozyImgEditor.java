/*
 * Shows the photo held in CameraHelper.lastBitmap with one of 50 effects, two seek-bar
 * adjustments, rotate and flip, lets the user share or save the result, and hosts a banner ad.
 * Control runs through ImageHandler on the main thread. onResume sends message 0, which starts a
 * RenderThread. That thread polls the gallery choice and both bars every 100 ms and posts message
 * 3 whenever one changes, and message 3 renders the preview. Rotate and flip change lastBitmap in
 * place and record the same transform in rotationDegrees and mirrored, which the apply button
 * replays on a fresh decode of CameraHelper.loadedImagePath. onPause stops the thread and drops
 * queued messages, and onDestroy releases the banner and the viewer.
 */
package com.selsara.Mirror4Selfie;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selsara.Common.HImageUtils;

import app.camera.EffectProcessor;
import app.camera.EffectThumbCache;
import app.camera.RoundedImageView;
import app.camera.ZoomImageViewer;

import java.io.File;
import java.lang.ref.WeakReference;

public class CozyImgEditor extends Activity {
	private final String logTag = "selsara";// Used to log the debug message

	/**
	 * Both codes are handed to ZoomImageViewer and match cases 1 and 2 of ImageHandler.
	 */
	private static final int MSG_SAVE_ZOOM = 1;
	private static final int MSG_RESET_ZOOM = 2;

	/**
	 * Holds 0 or 1 as set by the orientation listener; 0 turns effect thumbnails by 90 degrees and
	 * makes the press animation hold a 90 degree turn.
	 */
	int orientation = 1;

	/**
	 * Both are set in onCreate to CameraHelper.dpToPx(context, 45) and give the side of
	 * thumbSource.
	 */
	int currentSize;
	int initialSize;

	Context context = this;
	Activity activity = this;

	CameraHelper helper;

	/**
	 * previewBitmap is the last rendered preview and is what share sends; thumbSource is a small
	 * center-cropped square of lastBitmap from which every effect thumbnail is built.
	 */
	Bitmap previewBitmap, thumbSource;
	ImageHandler handler;
	RenderThread thread;
	/**
	 * Gallery position from 0 to 49; read by the render thread to detect a change and by message 3
	 * to render.
	 */
	int selectedEffect;
	/**
	 * Makes the next message 3 call setBitmapScaled instead of setBitmap, then is cleared there.
	 */
	boolean orientationChanged = false;
	/**
	 * Set by ensureDirectories; when true onResume returns before the preview, banner, orientation
	 * listener and rendering are started.
	 */
	boolean storageUnavailable = false;

	ZoomImageViewer previewController;
	LinearLayout bottomLayout;
	ImageView previewView;

	AdView adView;
	FrameLayout adContainer;
	Gallery effectGallery;
	SpinnerAdapter effectAdapter;
	ImageButton applyButton, rotateButton, flipButton, closeButton;
	SeekBar strengthBar, toneBar;
	TextView loadingText;

	/**
	 * Record the transforms already applied to lastBitmap, so the apply button can repeat them on
	 * the full image; rotationDegrees stays in 0, 90, 180 or 270.
	 */
	boolean mirrored;
	int rotationDegrees;

	OrientationEventListener orientationListener = null;
	/**
	 * Saved in onResume before CrashHandler replaces the default handler, and put back in onPause.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;

	/**
	 * Gives a short shrink-and-grow pulse to the four editor buttons on press.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Animation rotateAnimation = null;
			AnimationSet set = new AnimationSet(false);

			Animation scaleAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setFillAfter(false);
			scaleAnimation.setDuration(200);

			if (orientation == 0) {
				// The zero-length rotation is kept after the set ends, so in orientation 0 the
				// button holds a 90 degree turn after the pulse, and otherwise it holds none.
				rotateAnimation = new RotateAnimation(90, 90, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
			} else {
				rotateAnimation = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
			}

			rotateAnimation.setFillAfter(true);
			rotateAnimation.setDuration(0);

			set.addAnimation(scaleAnimation);
			set.addAnimation(rotateAnimation);
			set.setFillAfter(true);

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int id = v.getId();

				if (id == R.id.shareButton || id == R.id.applyButton || id == R.id.rotateButton || id == R.id.flipButton
						|| id == R.id.closeButton) {
					v.startAnimation(set);
				}
			}

			// Returning false leaves the event unconsumed, so the click listener still receives
			// the tap.
			return false;
		}
	};	
	static boolean saveRequested;

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			if (id == R.id.shareButton) {
				saveRequested = true;
				// Shares the on-screen render, so the shared picture carries strength, tone and
				// effect but comes from lastBitmap rather than a fresh decode.
				CameraHelper.shareBitmap(context, previewBitmap);
			} else if (id == R.id.applyButton) {
				// Saving starts again from the decoded image, applies the two bar values and the
				// effect the same way message 3 does, and then replays flip before rotation, the
				// order in which rotationDegrees and mirrored are kept.
				Bitmap bitmap = CameraHelper.decodeBitmap(CameraHelper.loadedImagePath);
				bitmap = HImageUtils.applyEffectWithTwoParams(context, bitmap,
						11, strengthBar.getProgress(), toneBar.getProgress());

				bitmap = EffectProcessor.applyEffect(context, bitmap, selectedEffect, true);

				if (mirrored)
					bitmap = HImageUtils.flipHorizontal(bitmap);
				if (rotationDegrees != 0)
					bitmap = HImageUtils.rotate(bitmap, rotationDegrees);

				saveBitmap(bitmap);

			} else if (id == R.id.rotateButton) {

				// Drops any render still queued, so repeated taps leave at most one pending
				// message 3.
				handler.removeMessages(3);
				// For example 270 plus 90 gives 360, which wraps to 0.
				rotationDegrees = (rotationDegrees + 90) % 360;
				CameraHelper.lastBitmap = HImageUtils.BmpRotateRight(CameraHelper.lastBitmap);
				handler.sendEmptyMessage(3);

			} else if (id == R.id.flipButton) {

				handler.removeMessages(3);
				// A horizontal flip applied after a turn of d equals a turn of minus d applied
				// after a flip. So 90 and 270 swap, while 0 and 180 stay, which keeps the replay
				// order of flip then rotate correct.
				mirrored = !mirrored;

				if (rotationDegrees == 90)
					rotationDegrees = 270;
				else if (rotationDegrees == 270)
					rotationDegrees = 90;
				CameraHelper.lastBitmap = HImageUtils.flipHorizontal(CameraHelper.lastBitmap);
				handler.sendEmptyMessage(3);

			} else if (id == R.id.closeButton) {
				CozyImgEditor.this.finish();
			}

		}
	};

	private FirebaseAnalytics analytics;

	/**
	 * Created in onCreate with the no-argument constructor, so it runs on the main thread and may
	 * touch views. It keeps a strong reference to the editor.
	 */
	static class ImageHandler extends Handler {

		CozyImgEditor editor;

		public ImageHandler(CozyImgEditor parent) {
			this.editor = parent;
			new WeakReference<CozyImgEditor>(parent);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {

			case 0: // Start rendering
				// Every resume therefore begins from the first effect before the render thread
				// starts.
				editor.selectedEffect = 0;
				editor.startRendering();
				break;

			case 1: // Save current zoom
				if (editor.previewController != null) {
					// Kept so that updatePreview on the next resume or reset can restore the zoom.
					CameraHelper.zoomScale = editor.previewController.getZoomPercent();
				}
				break;

			case 2: // Reset zoom and redraw

				CameraHelper.zoomScale = 100;
				editor.updatePreview();
				break;

			case 3: // Render preview image
				// Each render starts again from CameraHelper.lastBitmap, so effects never stack.
				// The bars are read here on the main thread at render time.
				Bitmap bitmap = HImageUtils.applyEffectWithTwoParams(editor.context, CameraHelper.lastBitmap,
						11, editor.strengthBar.getProgress(), editor.toneBar.getProgress());

				editor.previewBitmap = EffectProcessor.applyEffect(editor.context, bitmap,
						editor.selectedEffect, true);

				// cameraRotation follows the orientation listener, and its value 0 matches
				// orientation 0, where the preview is turned right.
				if (CameraHelper.cameraRotation == 0) {
					editor.previewBitmap = HImageUtils.BmpRotateRight(editor.previewBitmap);
				}

				if (editor.previewBitmap != null
						&& editor.previewController != null) {
					if (editor.orientationChanged) {
						// After an orientation change the image is fitted again with zoom 100 and
						// bounds 100 to 1600, instead of keeping the current zoom.
						editor.previewController.setBitmapScaled(editor.previewBitmap, -2, 100, 100, 1600, true);
						editor.orientationChanged = false;
					} else {
						editor.previewController.setBitmap(editor.previewBitmap);
					}
				}
				// The render is done, so the loading text shown by startRendering goes.
				editor.loadingText.setVisibility(View.GONE);

				break;

			case 4:
				// Reached by the banner failure retry queued 30 000 ms earlier.
				editor.loadBanner(editor.adContainer);
			}
		}
	}

	/**
	 * Runs off the main thread and only compares values; all rendering happens in message 3 on the
	 * main thread.
	 */
	class RenderThread extends Thread {
		volatile boolean stopRequested = false;
		public int lastEffect = 0;
		/**
		 * A progress of -1 is never a real bar value, so the first pass of the loop always posts a
		 * render.
		 */
		int lastStrength = -1, lastTone = -1;

		RenderThread() {
			// Runs on the thread that builds it, the main thread through startRendering, so each
			// start resets both bars to 100.
			strengthBar.setProgress(100);
			toneBar.setProgress(100);
		}

		public void requestStop() {
			stopRequested = true;
		}

		@Override
		public void run() {
			stopRequested = false;
			handler.sendEmptyMessage(3);
			while (!stopRequested) {
				// With nothing changed the loop sleeps 100 ms, so a change is noticed within about
				// that time.
				if (lastEffect == selectedEffect
						&& lastStrength == strengthBar.getProgress()
						&& lastTone == toneBar.getProgress()) {
					try {
						Thread.sleep(100);
						continue;
					} catch (InterruptedException e) {
						// An interrupt does not end the loop; only requestStop does.
						continue;
					}
				}
				lastStrength = strengthBar.getProgress();
				lastTone = toneBar.getProgress();
				handler.removeMessages(3);
				// An effect change is rendered after 200 ms, and each new change removes the
				// pending render first. Scrolling through the gallery therefore renders only an
				// effect that stays selected for 200 ms. Bar changes render at once.
				if (lastEffect != selectedEffect) {
					lastEffect = selectedEffect;
					handler.sendEmptyMessageDelayed(3, 200L);
				} else {
					handler.sendEmptyMessage(3);

				}
			}
		}
	}

	/**
	 * Supplies the effect gallery with 50 rounded thumbnails, each item being its own position.
	 */
	class EffectAdapter extends BaseAdapter {

		public EffectAdapter(Context context) {
			// Stores the given context in the activity's context field, which getView and
			// getEffectBitmap use.
			CozyImgEditor.this.context = context;
		}

		@Override
		public int getCount() {
			return 50;
		}

		@Override
		public Object getItem(int i) {
			return Integer.valueOf(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RoundedImageView view;

			if (convertView == null) {
				// A reused view is overwritten below, so it never keeps the old picture on
				// success.
				view = new RoundedImageView(context);
			} else {
				view = (RoundedImageView) convertView;
			}
			try {

				view.setContentDescription("Effect number " + position);

				Bitmap effectBitmap = getEffectBitmap(position);

				Canvas canvas = new Canvas(effectBitmap);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				// The selected effect gets a 10 px orange frame and the others a 2 px gray one.
				// The corner radius is 15% of the width, so a 135 px thumbnail gets a 20.25 px
				// radius.
				if (position == selectedEffect) {
					paint.setColor(0xfff57f17);
					paint.setStrokeWidth(10);
					paint.setStyle(Paint.Style.STROKE);
					RectF frame = new RectF(0, 0, effectBitmap.getWidth(),
							effectBitmap.getHeight());
					canvas.drawRoundRect(frame, effectBitmap.getWidth() * 0.15f,
							effectBitmap.getWidth() * 0.15f, paint);

				} else {
					paint.setColor(0xffa0a0a0);
					paint.setStrokeWidth(2);
					paint.setStyle(Paint.Style.STROKE);
					RectF frame = new RectF(0, 0, effectBitmap.getWidth(),
							effectBitmap.getHeight());
					canvas.drawRoundRect(frame, effectBitmap.getWidth() * 0.15f,
							effectBitmap.getWidth() * 0.15f, paint);
				}
				// Reads the field orientation, so thumbnails follow the device turn made by
				// applyOrientation.
				if (orientation == 0) {
					effectBitmap = CameraHelper.rotateBitmap(effectBitmap, 90);
				}

				view.setImageBitmap(effectBitmap);

			} catch (Throwable e) {
				// A recycled view would otherwise keep another effect's thumbnail.
				Log.e(logTag, "Effect thumbnail [" + position + "] failed", e);
				view.setImageBitmap(null);
			}

			return view;
		}

		public Bitmap getEffectBitmap(int position) {
			return EffectThumbCache.getThumbnail(context, thumbSource, position,
					true);
		}
	}

	/**
	 * Called on resume and by message 2. It applies only the selected effect, without the bar
	 * values, and centers the image at the saved zoom within bounds 100 to 1600.
	 */
	void updatePreview() {
		if (previewController == null) {
			return;
		}

		previewBitmap = EffectProcessor.applyEffect(context,
				CameraHelper.lastBitmap, selectedEffect, true);

		previewController.setBitmapCentered(previewBitmap, -1, CameraHelper.zoomScale, 100, 1600);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key reaches the views first. Key releases and camera, focus and zoom-in/zoom-out
		// presses are then reported as handled.
		super.dispatchKeyEvent(event);
		if (event.getAction() == KeyEvent.ACTION_UP) {
			return true;
		}
		int keycode = event.getKeyCode();

		if (keycode == KeyEvent.KEYCODE_CAMERA ||
				keycode == KeyEvent.KEYCODE_FOCUS || keycode == KeyEvent.KEYCODE_ZOOM_IN || keycode == KeyEvent.KEYCODE_ZOOM_OUT) {

			// Consume camera, focus and zoom keys
			return true;
		}
		// Other key presses are reported as unhandled, although the views have already received
		// them.
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		// Called right after finish, so the editor closes without a transition animation.
		overridePendingTransition(0, 0);
	}

	/**
	 * The adapter reads the field orientation, not this parameter, so callers set the field first,
	 * as both do. The orientationChanged flag and message 3 make the preview re-render and refit
	 * for the new turn.
	 */
	void applyOrientation(int orientation, boolean animate) {
		CameraHelper.animateViewRotationInstant(applyButton, orientation, animate);
		CameraHelper.animateViewRotationInstant(rotateButton, orientation, animate);
		CameraHelper.animateViewRotationInstant(flipButton, orientation, animate);
		CameraHelper.animateViewRotationInstant(closeButton, orientation, animate);
		((BaseAdapter) effectAdapter).notifyDataSetChanged();
		orientationChanged = true;
		handler.sendEmptyMessage(3);
	}

	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The render thread sees the new value within about 100 ms. notifyDataSetChanged
			// redraws the frames so the highlight moves.
			selectedEffect = position;
			((BaseAdapter) effectAdapter).notifyDataSetChanged();
		}

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }	
	};

	/**
	 * Started by message 0. A new daemon thread is made each time, so it never keeps the process
	 * alive. The loading text stays until message 3 hides it.
	 */
	void startRendering() {
		thread = new RenderThread();
		thread.setDaemon(true);
		thread.start();
		((BaseAdapter) effectAdapter).notifyDataSetChanged();
		effectGallery.setSelection(selectedEffect);
		loadingText.setVisibility(View.VISIBLE);
	}

	/**
	 * The first call creates and attaches the banner; later calls only call resume() on the existing
	 * one.
	 */
	void loadBanner(FrameLayout adContainer) {
		Log.d(logTag, "addAdmob() : Banner");
		if(adView == null) {
			adView = new AdView(this);
			// Uses the same helper.getAdSize(true) from which onCreate sizes the container height.
			adView.setAdSize(helper.getAdSize(true));
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					Log.d(logTag, "Failed : Banner [" + loadAdError.getCode() + "] " + String.valueOf(loadAdError.getMessage()));
					// onDestroy clears the handler; an answer after it has nothing to retry.
					if (handler == null) return;
					handler.removeMessages(4);
					// Message 4 brings control back to loadBanner after 30 000 ms; removing it
					// first leaves at most one pending.
					handler.sendEmptyMessageDelayed(4, 30000);
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					// Code to be executed when an ad finishes loading.
					Log.d(logTag, "Banner Loaded Successfully");
					// A successful load cancels any pending message 4.
					if (handler != null) handler.removeMessages(4);
				}

				@Override
	        	public void onAdOpened() {
	          		Log.d(logTag, "Opened : Banner");
	        	}					
			});
				
            // The container is emptied so that the banner is its only child.
            adContainer.removeAllViews();

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

			adView.setLayoutParams(params);
            adContainer.addView(adView); // 컨테이너에 adView를 추가합니다.

            if ((adView != null) && (helper != null)) {
                adView.bringToFront();
				// The load request goes through the helper, and its outcome arrives in the
				// listener set above.
				helper.loadBannerAd(adView);
			}
		} else {
			adView.resume();
		}
	}

	/**
	 * Detaches and destroys the banner, then clears the field, so the next loadBanner builds a new
	 * one.
	 */
	void removeBanner(FrameLayout adContainer) {
		if (adView != null) {
			adContainer.removeView(adView);
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.analytics = FirebaseAnalytics.getInstance(this);

		// Window features must be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		helper = CameraHelper.getInstance(this);
		helper.setActivity((Activity)context);

		final WindowManager.LayoutParams params = getWindow().getAttributes();
		// The editor window is always shown at full brightness.
		params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(params);

		// Initialize views
		setContentView(R.layout.imageEditor);

		// The handler must exist before the viewer is wired to it below and before onResume sends
		// messages.
		handler = new ImageHandler(this); //------------------------------------> HANDLER CREATION
		ensureDirectories();

		initialSize = currentSize = CameraHelper.dpToPx(context, 45.0f);
		// ThumbnailUtils center-crops lastBitmap to a square of currentSize on each side, so
		// lastBitmap must already be set when the editor opens.
		thumbSource = ThumbnailUtils.extractThumbnail(CameraHelper.lastBitmap, currentSize, currentSize);
		System.gc();
		System.gc();

		orientationListener = new OrientationEventListener(CozyImgEditor.this,
				SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orient) {
				// The turn uses a margin between its two states. From 1 it switches to 0 only for
				// a reading between 230 and 310. From 0 it returns to 1 only below 40 or above
				// 320. So at 0 a reading of 300 stays 0, and 330 gives 1. The listener reports -1
				// for a flat device, which is below 40.
				int newOrientation = orientation;

				if (orientation == 0) {
					if (orient < 40 || orient > 320)
						newOrientation = 1;
				} else {
					if (orient > 230 && orient < 310)
						newOrientation = 0;
				}

				if (orientation != newOrientation) {
					orientation = newOrientation;
					applyOrientation(newOrientation, true);
				}
				orientation = newOrientation;
				// Shared through CameraHelper, so message 3 and the next onResume see the same
				// turn.
				CameraHelper.cameraRotation = newOrientation;
			}
		};

		bottomLayout = (LinearLayout) findViewById(R.id.mainLayout);
		CameraHelper.applyWindowInsets(bottomLayout);

		previewView = (ImageView) findViewById(R.id.previewImage);

		adContainer = (FrameLayout) findViewById(R.id.adContainer);
		adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // 하드웨어 가속 비활성화
		// The container is as high as the banner ad.
		ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();
        layoutParams.height = helper.getAdSize(true).getHeightInPixels(this);
        adContainer.setLayoutParams(layoutParams);

		effectGallery = (Gallery) findViewById(R.id.effectGallery);
		effectAdapter = new EffectAdapter(this);
		effectGallery.setAdapter(effectAdapter);
		effectGallery.setOnItemSelectedListener(itemSelectedListener);

		applyButton = (ImageButton) findViewById(R.id.applyButton);
		rotateButton = (ImageButton) findViewById(R.id.rotateButton);
		strengthBar = (SeekBar) findViewById(R.id.strengthSeekBar);
		toneBar = (SeekBar) findViewById(R.id.toneSeekBar);
		flipButton = (ImageButton) findViewById(R.id.flipButton);
		loadingText = (TextView) findViewById(R.id.loadingText);
		loadingText.setVisibility(View.GONE);
		closeButton = (ImageButton) findViewById(R.id.closeButton);

		applyButton.setOnClickListener(clickListener);
		rotateButton.setOnClickListener(clickListener);
		flipButton.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);

		applyButton.setOnTouchListener(touchListener);
		rotateButton.setOnTouchListener(touchListener);
		flipButton.setOnTouchListener(touchListener);
		closeButton.setOnTouchListener(touchListener);

        // The viewer gets both message codes, so it can post 1 to save the zoom and 2 to reset it.
        if (previewController == null) {
			previewController = new ZoomImageViewer(this, previewView);
			previewController.setZoomAndTapHandler(handler, MSG_SAVE_ZOOM, MSG_RESET_ZOOM);
		}
	}

	void saveBitmap(Bitmap bitmap) {
		// Final, so both callbacks can show it in their toast.
		final String name = CameraHelper.newFileName();

		Runnable successCallback = new Runnable() {
			private void showSaved(final String name) {
				// The toast shows the saved message followed by the name as Mirror4Selfie/name.
				CameraHelper.showToast(CozyImgEditor.this,
						getString(R.string.imageSaved) + "\n" + "[Mirror4Selfie/" + name + "]",
						Toast.LENGTH_SHORT);
			}

			@Override
			public void run() {
				CozyImgEditor.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showSaved(name);
					}
				});
			}
		};

		Runnable failureCallback = new Runnable() {

			private void showFailed() {
				CameraHelper.showToast(CozyImgEditor.this,
						getString(R.string.saveFailed), Toast.LENGTH_SHORT);
			}

			@Override
			public void run() {
				CozyImgEditor.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showFailed();
					}
				});
			}
		};

		// Both callbacks post to the UI thread, so the toast works whichever thread saveWithThumbnail
		// calls back on.
		HImageUtils.saveWithThumbnail(context, name, CameraHelper.saveDirectory,
				CameraHelper.thumbDirectory,
				bitmap, successCallback, failureCallback);
	}

	/**
	 * Storage must be mounted, and the save directory must exist or be creatable, or
	 * storageUnavailable is set. A thumbnail directory that cannot be made does not set the flag.
	 */
	void ensureDirectories() {
		String sdState = android.os.Environment.getExternalStorageState();
		if (!sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			storageUnavailable = true;
			return;
		}
		try {
			File dir = new File(CameraHelper.saveDirectory);
			// mkdirs runs only when the directory is missing, so an existing directory counts as
			// success.
			if (!dir.exists() && !dir.mkdirs()) storageUnavailable = true;
		} catch (Exception e) {
			storageUnavailable = true;
			return;
		}
		try {
			File dir = new File(CameraHelper.thumbDirectory);
			if (!dir.exists()) dir.mkdirs();
		} catch (Exception e) {}
	}

	/**
	 * Installed as the default handler while the editor is resumed. It logs the error, releases
	 * the helper, finishes and ends the process with status 0.
	 */
	class CrashHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			Log.e(logTag, "***** UncaughtException has occured *****\n" + e.getMessage());
			// Release the helper instance
			if(helper != null) {
				helper.release();
				helper = null;
			}			
			CozyImgEditor.this.finish();
			System.exit(0);
		}
	};	

	@Override
    public void onDestroy() {
		// The banner goes first, while adContainer and the handler are still set.
		removeBanner(adContainer);
		if (orientationListener != null) {
			orientationListener = null;
		}

		// A banner failure after onPause queues a retry, which would reach this destroyed editor.
		handler.removeMessages(4);
        // Banner callbacks check for null, so any that arrive after this do nothing.
        handler = null;			

		if (previewController != null) {
			previewController.releaseImage();
			previewController = null;
		}
		previewBitmap = null;
		previewView = null;

		if(helper != null) {
			helper = null;
		}

        super.onDestroy();            
    }	

	// Called when a key is released.
	@Override
	public boolean onKeyUp(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			// Back closes the editor on key release; a Menu release is reported as handled without
			// doing anything.
			finish();
			return true;
		}
		return keycode == KeyEvent.KEYCODE_MENU;
	}	

	@Override
	protected void onPause() {
		// Restores the default handler saved in onResume and turns off orientation tracking. It
		// clears queued messages 0 to 4 and asks the render thread to stop. The thread exits after
		// its current pass, within about 100 ms.
		handler.removeMessages(3);
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		orientationListener.disable();
		handler.removeMessages(4);
		handler.removeMessages(0);
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
        if (thread != null) {
            thread.requestStop();
            thread = null;
        }
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Saved before it is replaced, so onPause can put the same handler back.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

		if (CameraHelper.bottomInsetHidden)
			CameraHelper.setImmersiveMode(activity);

		// Every resume starts at 100 percent zoom.
		CameraHelper.zoomScale = 100;

		// Without storage the editor stays idle, with no preview, no banner, no orientation
		// tracking and no render thread.
		if (storageUnavailable) {
			return;
		}

		// Recreate the viewer if it was released.
		if (previewController == null) {
			previewController = new ZoomImageViewer(this, previewView);
			// A viewer made here is given only the save-zoom code.
			previewController.setZoomHandler(handler, MSG_SAVE_ZOOM);
		}

		orientationListener.enable();
		updatePreview();
		loadBanner(adContainer);
		CameraHelper.setScreenBrightness(this, CameraHelper.screenBrightness);

		orientation = CameraHelper.cameraRotation;
		// applyOrientation queues message 3 before message 0. So one render uses the current
		// effect before case 0 resets it to 0 and starts the thread.
		applyOrientation(orientation, false);
		handler.sendEmptyMessage(0);
	}

    @Override
    public void onStart() {
        super.onStart();

    }	

	@Override
	public void onStop() {
		super.onStop();
		// The shared flag is cleared whenever the editor leaves the screen.
		CameraHelper.isStarted = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time focus returns, CameraHelper.bottomInsetHidden chooses between immersive mode
		// and stable layout flags.
		if (hasFocus) {
			if (CameraHelper.bottomInsetHidden) {
				CameraHelper.setImmersiveMode(activity);
			} else {
				CameraHelper.setLayoutStableFlags(activity);
			}
		}
	}
}
