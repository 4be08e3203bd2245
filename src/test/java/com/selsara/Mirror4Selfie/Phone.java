package com.selsara.Mirror4Selfie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextureView;

import app.camera.CameraController;
import app.camera.EffectThumbCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests: what a phone gives the app. Each test class extends it, so each test starts on a
 * fresh process of a phone with its camera and preview frame (below), and the screens it opened are closed after it.
 */
@Config(shadows = {Phone.JpegCamera.class, Phone.Frame.class})
public class Phone {
	/**
	 * The external storage, one folder for the whole run: the FileProvider keeps the roots it saw first, and the app
	 * its save folders. DCIM lies in it, as on a phone.
	 */
	static final File STORAGE = new File("target/phone-storage").getAbsoluteFile();
	/** The screens the test opened, closed after it from the last one. */
	static final List<ActivityController<?>> screens = new ArrayList<>();
	Application app;

	/**
	 * Gives the device a back camera (with a torch) and a front camera, mounted storage with no photos, GL ES 2.0 and
	 * the permissions the app asks for, and starts the process afresh (app statics outlive a test): the camera closed,
	 * the front one chosen, and the app's settings helper bound to this test's application, which loads the settings.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		FileUtils.deleteQuietly(STORAGE);
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CameraHelper.saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Mirror4Selfie";
		CameraHelper.cacheDirectory = CameraHelper.saveDirectory + "/" + CameraHelper.CACHE_DIR;
		CameraHelper.thumbDirectory = null;
		CameraController.cameraReady = false;
		CameraHelper.facingMode = CameraHelper.FRONT_CAM;
		CameraHelper.previewMirrored = CameraHelper.finishRequested = CameraHelper.askReviewShown = CozyMirror.restoreCaptureFlag = false;
		CameraHelper.zoomLevel = CameraHelper.cameraPermissionFailCount = CameraHelper.storagePermissionFailCount = 0;
		CameraHelper.totalUsageTime = 0;
		CameraHelper.lastBitmap = CozyImgViewer.displayBitmap = null;
		EffectThumbCache.thumbCache = null;
		CameraHelper.getInstance(app).release();
		app.onCreate();
		ShadowCamera.clearCameraInfo();
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
		}
		parameters(0).set("flash-mode-values", "off,auto,on,torch");
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
	}

	@After
	public void closeScreens() {
		while (!screens.isEmpty()) screens.remove(screens.size() - 1).close();
	}

	/** The parameters camera id gives whoever opens it; a test may change them before the app opens it. */
	static Camera.Parameters parameters(int id) {
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();
		camera.release();
		return parameters;
	}

	/** Lets the app's threads work and the looper's time run, 20 ms a step, until done holds; fails after 2000 steps. */
	static void until(BooleanSupplier done) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 2000);
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/** Opens a screen with the intent (null: as from the launcher), to be closed after the test. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		screens.add(controller);
		return controller.setup().get();
	}

	/**
	 * The mirror screen on the back or front camera, once its preview runs, its start-up check of the preview is
	 * over and the camera's first focus pass has ended. (The host's bitmaps lose their pixels when turned, so the
	 * front camera's mirrored frame looks blank to that check, which reopens the camera three times first.)
	 */
	static CozyMirror openMirror(boolean backCamera) {
		CameraHelper.facingMode = backCamera ? 0 : CameraHelper.FRONT_CAM;
		CozyMirror m = open(CozyMirror.class, null);
		until(() -> m.captureButton.isEnabled() && !m.focusing && !m.handler.hasMessages(0) && !m.handler.hasMessages(2)
				&& !m.handler.hasMessages(17));
		return m;
	}

	static View click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		return v;
	}

	static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		ShadowLooper.idleMainLooper();
	}

	/** A touch on the view with one finger or more at the given x, y pairs; then 20 ms pass. */
	static void touch(View v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	/** A quick swipe by (dx, dy) px over the middle of the view. */
	static void fling(View v, float dx, float dy) {
		float x = (v.getWidth() - dx) / 2, y = (v.getHeight() - dy) / 2;
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
		touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	/** How many lines logged under the tag contain the text. */
	static long logs(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
	}

	/** Waits until the count-th photo is saved and the app says so; returns it. */
	static File saved(CozyMirror m, int count) {
		until(() -> photos().length == count && m.messageText.getText().toString().equals(m.getString(R.string.B) + "\n[Mirror4Selfie/" + photos()[count - 1].getName() + "]"));
		return photos()[count - 1];
	}

	static File[] photos() {
		File[] files = new File(CameraHelper.saveDirectory).listFiles(File::isFile);
		Arrays.sort(files);
		return files;
	}

	static int[] size(File file) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		return new int[]{o.outWidth, o.outHeight};
	}

	/** A JPEG of the given size, as a camera delivers it. */
	static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 80));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * A phone's camera: takePicture delivers a 640x480 JPEG (Robolectric's own delivers no bytes), and each focus pass
	 * reports its end.
	 */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@RealObject Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (shutter != null) shutter.onShutter();
			if (jpeg != null) jpeg.onPictureTaken(jpeg(640, 480), camera);
		}

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback done) {
			new Handler(Looper.getMainLooper()).post(() -> done.onAutoFocus(true, camera));
		}
	}

	/** A preview frame on the TextureView, as a phone's GL preview has one: red left half, blue right half. */
	@Implements(TextureView.class)
	public static class Frame extends ShadowTextureView {
		@Implementation
		protected Bitmap getBitmap(int width, int height) {
			return Bitmap.createScaledBitmap(Bitmap.createBitmap(new int[]{Color.RED, Color.BLUE}, 2, 1, Bitmap.Config.ARGB_8888), width, height, false);
		}
	}
}
