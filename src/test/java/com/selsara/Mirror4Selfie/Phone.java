package com.selsara.Mirror4Selfie;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.camera.CameraController;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The host's part for the tests: what a phone gives the app. */
public class Phone {
	/**
	 * Gives the device a back camera (with a torch) and a front camera, mounted storage, GL ES 2.0 and the
	 * permissions the app asks for, and starts the process afresh (app statics outlive a test): the camera closed,
	 * the front one chosen, and the app's settings helper bound to this test's application, which loads the settings.
	 */
	static Application setUp() {
		Application app = RuntimeEnvironment.getApplication();
		CameraController.cameraReady = false;
		CameraHelper.facingMode = CameraHelper.FRONT_CAM;
		CameraHelper.gridVisible = CameraHelper.mirrorEnabled = false;
		CameraHelper.sessionCount = CameraHelper.cameraPermissionFailCount = 0;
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
		return app;
	}

	/** The parameters camera id gives whoever opens it; a test may change them before the app opens it. */
	static Camera.Parameters parameters(int id) {
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();
		camera.release();
		return parameters;
	}

	/** Runs the main looper's due work until done holds, waiting for the app's worker threads; fails after 10 s. */
	static void until(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; ; ) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** The mirror screen as the splash opens it, on the front camera, once its preview runs (messages 0, 1, 2). */
	static CozyMirror openMirror() {
		CozyMirror mirror = Robolectric.buildActivity(CozyMirror.class).setup().get();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		until(() -> mirror.cameraPreview != null);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		until(() -> mirror.controlsEnabled && mirror.cameraController.previewRunning);
		return mirror;
	}

	/** A JPEG of the given size, as a camera delivers it. */
	static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 80));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A camera whose takePicture delivers a 640x480 JPEG (Robolectric's own delivers no bytes). */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@RealObject Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (shutter != null) shutter.onShutter();
			if (jpeg != null) jpeg.onPictureTaken(jpeg(640, 480), camera);
		}
	}
}
