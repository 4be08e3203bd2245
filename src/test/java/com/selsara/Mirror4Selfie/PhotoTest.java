/*
 * Robolectric tests that take photos through the mirror screen's inputs and check what ends up on
 * storage: file name, EXIF tags, orientation and thumbnail. Phone supplies a camera that returns a
 * JPEG, a preview frame with pixels, a DCIM folder in the test storage, and saved, which waits
 * until the expected number of photos exists and the screen reports the newest one. Other tests
 * check the thumbnail button's path to the viewer or to a permission request, and call the
 * file-name and rotation helpers directly.
 */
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
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.selsara.Common.HImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextureView;

import java.io.File;
import java.text.SimpleDateFormat;

/** Taking and saving a photo; the thumbnail button opens the viewer. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends Phone {
	@Test
	public void longPressOnTheTimerButtonTakesAPhotoWithExifAndThumbnail() throws Exception {
		CozyMirror m = openMirror(false);
		// A long press on the capture button takes a photo straight away.
		m.captureButton.performLongClick();
		File photo = saved(m, 1);
		// The name is CM, the date as yyMMdd, a dash, the time as HHmmss, and a three-digit
		// counter.
		assertTrue(photo.getName().matches("CM\\d{6}-\\d{9}\\.jpg"));
		ExifInterface exif = new ExifInterface(photo.getPath());
		// EXIF orientation 1 means the pixels are stored upright and need no turning when shown.
		assertEquals("1", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		assertEquals(Build.MANUFACTURER, exif.getAttribute(ExifInterface.TAG_MAKE));
		assertEquals(Build.MODEL, exif.getAttribute(ExifInterface.TAG_MODEL));
		// Characters 2 to 15 hold "yyMMdd-HHmmss", 13 characters, which must lie within one second
		// of the EXIF date.
		long named = new SimpleDateFormat("yyMMdd-HHmmss").parse(photo.getName().substring(2, 15)).getTime();
		assertTrue(Math.abs(named - new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exif.getAttribute(ExifInterface.TAG_DATETIME)).getTime()) <= 1000);
		// Held upright, the phone saves an image that is taller than it is wide.
		assertTrue(size(photo)[1] > size(photo)[0]);
		File thumb = new File(CameraHelper.thumbDirectory, photo.getName());
		// The thumbnail is written in the background, so the test polls until its width reads 200.
		until(() -> size(thumb)[0] == 200);
		assertEquals(200, ((BitmapDrawable) m.thumbnailButton.getDrawable()).getBitmap().getHeight());
		// Turned to landscape, the next photo is landscape.
		m.orientationListener.onOrientationChanged(270);
		m.captureButton.performLongClick();
		// With the listener at 270 degrees, the second photo comes out wider than it is tall.
		File wide = saved(m, 2);
		assertTrue(size(wide)[0] > size(wide)[1]);
	}

	@Test
	public void captureButtonVolumeAndCameraKeysAndTheAutoShotSaveTheFrame() {
		// This test runs on the back camera.
		CozyMirror m = openMirror(true);
		m.captureButton.performClick();
		saved(m, 1);
		// Each input saves one more photo; saved waits for the count and the matching message.
		key(m, KeyEvent.KEYCODE_VOLUME_UP);
		saved(m, 2);
		key(m, KeyEvent.KEYCODE_CAMERA);
		saved(m, 3);
		// The auto-shot mode "count down, then save" (3), then a long press on the preview.
		m.shotOptionsButton.performClick();
		// At most five clicks, one full cycle, are enough to reach mode 3.
		for (int i = 0; i < 5 && CameraHelper.autoShotMode != 3; i++)
			m.settingsPopup.getContentView().findViewById(R.id.b).performClick();
		m.settingsPopup.getContentView().findViewById(R.id.h).performClick();
		// Holding a finger on the preview starts the countdown, and the test waits until it shows
		// 3.
		touch(m.shutterButton, MotionEvent.ACTION_DOWN, 100, 100);
		until(() -> "3".equals(m.countdownText.getText().toString()));
		touch(m.shutterButton, MotionEvent.ACTION_UP, 100, 100);
		// When the finger lifts, the photo has not been saved yet; it arrives after the countdown.
		assertEquals(3, photos().length);
		saved(m, 4);
	}

	@Test
	@Config(shadows = ShadowTextureView.class) // the preview has no frame yet
	public void withoutAFrameTheCameraKeyShowsTheSaveFailure() {
		CozyMirror m = openMirror(false);
		key(m, KeyEvent.KEYCODE_CAMERA);
		// The screen shows this failure string, and no file is written.
		until(() -> m.getString(R.string.l).contentEquals(m.messageText.getText()));
		assertEquals(0, photos().length);
	}

	@Test
	public void thumbnailButtonOpensTheViewerAndAsksTwiceForThePhotosThenForTheSettings() {
		CozyMirror m = openMirror(true);
		m.thumbnailButton.performClick();
		// The photo permission is granted in Phone.setUp, so the first click opens the viewer
		// directly.
		assertViewerOpened(m);
		shadowOf(m.getApplication()).denyPermissions(READ_MEDIA_IMAGES);
		PermissionsRequest asked = ask(m);
		assertEquals(1002, asked.requestCode);
		assertEquals(READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
		shadowOf(m.getApplication()).grantPermissions(READ_MEDIA_IMAGES);
		// The test delivers the grant itself with the request code, and the viewer opens.
		m.onRequestPermissionsResult(1002, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertViewerOpened(m);
		shadowOf(m.getApplication()).denyPermissions(READ_MEDIA_IMAGES);
		ask(m);
		ask(m);
		// After the permission is denied again and two more refusals follow, the next started
		// activity is the app-details settings page.
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(m).getNextStartedActivity().getAction());
	}

	@Test
	public void fileNamesCarryTheTimeAndAThreeDigitCounterThatWraps() {
		Time t = new Time();
		// Time.set takes second, minute, hour, day, a zero-based month and year, so this is
		// 2009-03-05 07:08:09, written as 090305-070809.
		t.set(9, 8, 7, 5, 2, 2009);
		CameraHelper.newFileNameNumber = 998;
		// The counter starts at 998 and goes up before use, so the first name ends in 999 and the
		// next wraps to 000.
		assertEquals("CM090305-070809999.jpg", CameraHelper.buildFileName(t, "jpg"));
		assertEquals("CM090305-070809000.jpg", CameraHelper.buildFileName(t, "jpg"));
	}

	@Test
	public void rotationsTurnAQuarterClockwiseOrBack() {
		Bitmap src = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		Bitmap dest = Bitmap.createBitmap(2, 4, Bitmap.Config.ARGB_8888);
		// When a 2x4 destination is passed in, the same object is returned.
		assertSame(dest, HImageUtils.BmpRotateRight(src, dest));
		// Robolectric's legacy graphics keep no pixels for turned bitmaps; they record how each was made.
		assertTrue(shadowOf(dest).getDescription().endsWith("post=[rotate 90.0, translate 2.0 0.0]]"));
		// Each of the four helpers turns the 4x2 source into a 2x4 bitmap.
		for (Bitmap b : new Bitmap[]{HImageUtils.BmpRotateRight(src), HImageUtils.rotateRight(src), HImageUtils.BmpRotateLeft(src), HImageUtils.rotateLeft(src)})
			assertEquals("2x4", b.getWidth() + "x" + b.getHeight());
		// Where the top-right corner goes: down the right side (clockwise) or up (back).
		assertTrue(topRightCornerY(HImageUtils.rotateRight(src)) > 0);
		assertTrue(topRightCornerY(HImageUtils.BmpRotateLeft(src)) < 0);
		src.recycle();
		// A recycled source and a null source both give null.
		assertNull(HImageUtils.rotateLeft(src));
		assertNull(HImageUtils.rotateRight(null));
	}

	private static float topRightCornerY(Bitmap turned) {
		// The turned bitmap's height is the source width, 4, so the point (4, 0) is the source's
		// top-right corner; only the sign of its mapped y is checked.
		float[] corner = {turned.getHeight(), 0}; // the source's top-right corner
		shadowOf(turned).getCreatedFromMatrix().mapPoints(corner);
		return corner[1];
	}

	/** Clicks the thumbnail button with the permission denied and takes the dialog's positive button. */
	private static PermissionsRequest ask(CozyMirror m) {
		// With the permission denied, the click shows a dialog with this string; its positive
		// button leads to the request that is read back.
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
		// The viewer intent is marked with a true CALLED extra.
		assertTrue(viewer.getBooleanExtra("CALLED", false));
	}
}
