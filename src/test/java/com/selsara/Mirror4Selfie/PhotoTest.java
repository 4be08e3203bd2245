package com.selsara.Mirror4Selfie;

import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;

import com.selsara.Common.HImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextureView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.camera.CameraController;

/** Taking and saving a photo; the thumbnail button opens the viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.JpegCamera.class)
public class PhotoTest {
	/** A preview frame on the TextureView, as a phone's GL preview has one: red left half, blue right half. */
	@Implements(TextureView.class)
	public static class Frame extends ShadowTextureView {
		@Implementation
		protected Bitmap getBitmap(int width, int height) {
			return Bitmap.createScaledBitmap(Bitmap.createBitmap(new int[]{Color.RED, Color.BLUE}, 2, 1, Bitmap.Config.ARGB_8888), width, height, false);
		}
	}

	@Test
	public void longPressOnTheTimerButtonTakesAPhotoWithExifAndThumbnail() throws Exception {
		CozyMirror m = start(false);
		m.timerButton.performLongClick();
		File photo = saved(m, 1);
		assertTrue(photo.getName().matches("CM\\d{6}-\\d{9}\\.jpg"));
		ExifInterface exif = new ExifInterface(photo.getPath());
		assertEquals("1", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		assertEquals(Build.MANUFACTURER, exif.getAttribute(ExifInterface.TAG_MAKE));
		assertEquals(Build.MODEL, exif.getAttribute(ExifInterface.TAG_MODEL));
		long named = new SimpleDateFormat("yyMMdd-HHmmss").parse(photo.getName().substring(2, 15)).getTime();
		assertTrue(Math.abs(named - new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exif.getAttribute(ExifInterface.TAG_DATETIME)).getTime()) <= 1000);
		assertTrue(size(photo)[1] > size(photo)[0]);
		File thumb = new File(CameraHelper.thumbDirectory, photo.getName());
		waitFor(() -> size(thumb)[0] == 200);
		assertEquals(200, ((BitmapDrawable) m.thumbnailButton.getDrawable()).getBitmap().getHeight());
		// Turned to landscape, the next photo is landscape.
		m.orientationListener.onOrientationChanged(270);
		m.timerButton.performLongClick();
		File wide = saved(m, 2);
		assertTrue(size(wide)[0] > size(wide)[1]);
	}

	@Test
	@Config(shadows = Frame.class)
	public void timerButtonVolumeAndCameraKeysAndTheAutoShotSaveTheFrame() {
		CozyMirror m = start(true);
		m.timerButton.performClick();
		saved(m, 1);
		key(m, KeyEvent.KEYCODE_VOLUME_UP);
		saved(m, 2);
		key(m, KeyEvent.KEYCODE_CAMERA);
		saved(m, 3);
		// The auto-shot mode "count down, then save" (3), then a long press on the preview.
		m.rotateButton.performClick();
		for (int i = 0; i < 5 && CameraHelper.afterFocusDelay != 3; i++)
			m.settingsPopup.getContentView().findViewById(R.id.b).performClick();
		m.settingsPopup.getContentView().findViewById(R.id.h).performClick();
		m.shutterButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		waitFor(() -> "3".equals(m.countdownText.getText().toString()));
		m.shutterButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(3, photos().length);
		saved(m, 4);
	}

	@Test
	public void withoutAFrameTheCameraKeyShowsTheSaveFailure() {
		CozyMirror m = start(false);
		key(m, KeyEvent.KEYCODE_CAMERA);
		waitFor(() -> m.getString(R.string.l).contentEquals(m.messageText.getText()));
		assertEquals(0, photos().length);
	}

	@Test
	@Config(shadows = Frame.class)
	public void thumbnailButtonOpensTheViewerAndAsksTwiceForThePhotosThenForTheSettings() {
		CozyMirror m = start(true);
		m.thumbnailButton.performClick();
		assertViewerOpened(m);
		CameraHelper.storagePermissionFailCount = 0;
		shadowOf(m.getApplication()).denyPermissions(READ_MEDIA_IMAGES);
		PermissionsRequest asked = ask(m);
		assertEquals(1002, asked.requestCode);
		assertEquals(READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
		shadowOf(m.getApplication()).grantPermissions(READ_MEDIA_IMAGES);
		m.onRequestPermissionsResult(1002, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertViewerOpened(m);
		shadowOf(m.getApplication()).denyPermissions(READ_MEDIA_IMAGES);
		ask(m);
		ask(m);
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(m).getNextStartedActivity().getAction());
	}

	@Test
	public void fileNamesCarryTheTimeAndAThreeDigitCounterThatWraps() {
		Time t = new Time();
		t.set(9, 8, 7, 5, 2, 2009);
		CameraHelper.newFileNameNumber = 998;
		assertEquals("CM090305-070809999.jpg", CameraHelper.buildFileName(t, "jpg"));
		assertEquals("CM090305-070809000.jpg", CameraHelper.buildFileName(t, "jpg"));
	}

	@Test
	public void rotationsTurnAQuarterClockwiseOrBack() {
		Bitmap src = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		Bitmap dest = Bitmap.createBitmap(2, 4, Bitmap.Config.ARGB_8888);
		assertSame(dest, HImageUtils.BmpRotateRight(src, dest));
		// Robolectric's legacy graphics keep no pixels for turned bitmaps; they record how each was made.
		assertTrue(shadowOf(dest).getDescription().endsWith("post=[rotate 90.0, translate 2.0 0.0]]"));
		for (Bitmap b : new Bitmap[]{HImageUtils.BmpRotateRight(src), HImageUtils.rotateRight(src), HImageUtils.BmpRotateLeft(src), HImageUtils.rotateLeft(src)})
			assertEquals("2x4", b.getWidth() + "x" + b.getHeight());
		// Where the top-right corner goes: down the right side (clockwise) or up (back).
		assertTrue(topRightCornerY(HImageUtils.rotateRight(src)) > 0);
		assertTrue(topRightCornerY(HImageUtils.BmpRotateLeft(src)) < 0);
		src.recycle();
		assertNull(HImageUtils.rotateLeft(src));
		assertNull(HImageUtils.rotateRight(null));
	}

	private static float topRightCornerY(Bitmap turned) {
		float[] corner = {turned.getHeight(), 0}; // the source's top-right corner
		shadowOf(turned).getCreatedFromMatrix().mapPoints(corner);
		return corner[1];
	}

	/** Clicks the thumbnail button with the permission denied and takes the dialog's positive button. */
	private static PermissionsRequest ask(CozyMirror m) {
		m.thumbnailButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.z), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(m).getLastRequestedPermission();
	}

	private static void assertViewerOpened(CozyMirror m) {
		Intent viewer = shadowOf(m).getNextStartedActivity();
		assertEquals(CozyImgViewer.class.getName(), viewer.getComponent().getClassName());
		assertTrue(viewer.getBooleanExtra("CALLED", false));
	}

	/** Waits until the count-th photo is saved and the app says so; returns it. */
	static File saved(CozyMirror m, int count) {
		waitFor(() -> photos().length == count && m.messageText.getText().toString().equals(m.getString(R.string.B) + "\n[Mirror4Selfie/" + photos()[count - 1].getName() + "]"));
		return photos()[count - 1];
	}

	static File[] photos() {
		File[] files = new File(CameraHelper.saveDirectory).listFiles(File::isFile);
		java.util.Arrays.sort(files);
		return files;
	}

	static int[] size(File file) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		return new int[]{o.outWidth, o.outHeight};
	}

	static void key(CozyMirror m, int code) {
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** The mirror screen with the front or back camera open and focused, after the app's 2-second preview check. */
	static CozyMirror start(boolean backCamera) {
		Phone.setUp();
		// A fresh process's state: no helper of an earlier test's application, no open camera, no pending close.
		CameraHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).release();
		CameraController.cameraReady = false;
		CameraHelper.mirrorEnabled = CozyMirror.restoreCaptureFlag = false;
		CameraHelper.facingMode = backCamera ? 0 : 1;
		// Public folders under the external storage root, as on a phone (the share's FileProvider looks there),
		// and the save folders the app computes from them once per process.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		CameraHelper.saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Mirror4Selfie";
		CameraHelper.cacheDirectory = CameraHelper.saveDirectory + "/.cache";
		CozyMirror m = Robolectric.buildActivity(CozyMirror.class).setup().get();
		waitFor(() -> m.sessionStartTime != null && m.timerButton.isEnabled() && m.cameraController.camera != null);
		Camera camera = m.cameraController.camera;
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		return m;
	}

	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		assertTrue(done.getAsBoolean());
	}
}
