/*
 * Robolectric tests of the mirror screen's camera preview and of the buttons that change it, run
 * on the fake phone set up in Phone: a back camera 0 with torch modes and a front camera 1. Most
 * tests open the screen with openMirror, act through clicks, keys, touches or seek bars, and read
 * the effect from CameraHelper's static fields, the camera's Parameters, the window's brightness
 * or the TextureView's transform matrix. Camera switches post their work, so the tests idle the
 * looper and poll with until before checking the new camera. The last test calls
 * CameraController's size choosers directly on parameters it edits itself.
 */
package com.selsara.Mirror4Selfie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import app.camera.CameraController;

import java.util.concurrent.TimeUnit;

/** The mirror screen's preview: camera, filters, zoom, exposure, light, brightness, grid and mirror. */
@RunWith(RobolectricTestRunner.class)
public class MirrorPreviewTest extends Phone {
	@Test
	public void previewRunsOnTheFrontCameraAndTheSwitchSwapsCameras() {
		CozyMirror mirror = openMirror(false);
		CameraController front = mirror.cameraController;
		assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // Phone: camera 1 faces the front
		assertEquals(800, front.pictureSize.width); // the largest 4:3 picture, and a 4:3 preview for it
		assertEquals(640, front.previewSize.width);
		// The shadow camera reports that the preview was started on it.
		assertTrue(shadowOf(front.camera).isPreviewing());
		// Starting on the front camera, the first click switches to facing 0 and the second back
		// to 1. Each pass waits until the old camera is released and a new preview exists.
		for (int facing : new int[] {0, 1}) {
			Camera old = mirror.cameraController.camera;
			click(mirror, R.id.K);
			assertEquals(facing, CameraHelper.facingMode);
			// The reopen runs after a delay, so 200 ms of looper time passes before polling
			// starts.
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			until(() -> mirror.cameraPreview != null && shadowOf(old).isReleased());
			assertEquals(facing, ShadowCamera.getLastOpenedCameraId());
		}
		// Laid out below a bar, the 480x640 frame is centred in the view's own space: 20 px over its top and bottom.
		mirror.cameraPreview.layout(50, 100, 530, 700);
		// Worked numbers: the layout is 480 by 600 px (530 - 50, 700 - 100), and the 480x640 frame
		// is centred in it, so its top is (600 - 640) / 2 = -20 and its left is 0.
		assertEquals(-20, mirror.cameraPreview.textureView.getTop());
		assertEquals(0, mirror.cameraPreview.textureView.getLeft());
	}

	@Test
	public void mirrorAsksForTheCameraItMayNotUse() {
		// With the camera permission denied before the screen opens, the screen shows a dialog
		// with this string instead of a preview.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		CozyMirror mirror = open(CozyMirror.class, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mirror.getString(R.string.y), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.PermissionsRequest request = shadowOf(mirror).getLastRequestedPermission();
		assertEquals(1001, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// The test grants the permission first so the app's own check agrees, then delivers the
		// result to the screen itself with the request code the screen used.
		mirror.onRequestPermissionsResult(1001, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		until(() -> mirror.cameraPreview != null);
		// Once asked twice, the dialog sends the user to the app's settings instead.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		// commit writes synchronously, so the new screen reads a fail count of 2 when it starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("CAMERA_PERMISSION_FAIL_COUNT", 2).commit();
		CozyMirror again = open(CozyMirror.class, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Popping the next started activity finds the app-details settings action rather than
		// another permission request.
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(again).getNextStartedActivity().getAction());
	}

	@Test
	public void previewSizeChangeBeforeACameraIsSetIsIgnored() {
		// Nothing is asserted: the test passes as long as the size change with a null texture and
		// no camera throws nothing.
		new GlCameraView(app).onSurfaceTextureSizeChanged(null, 320, 480); // no camera ready yet
	}

	@Test
	public void filterPopupPicksEachPreviewFilter() {
		CozyMirror mirror = openMirror(false);
		// Both arrays are indexed by filter id: choice holds the popup entry for each filter, icon
		// the image the filter button then shows.
		int[] choice = {R.id.p, R.id.r, R.id.m, R.id.n, R.id.q, R.id.o};
		int[] icon = {R.drawable.l, R.drawable.n, R.drawable.i, R.drawable.j, R.drawable.m, R.drawable.k};
		// Going from 5 down to 0 makes each pass start from the filter the previous pass picked;
		// the first pass checks the highlight on the initial filter.
		for (int filter = 5; filter >= 0; filter--) {
			click(mirror, R.id.l);
			PopupWindow popup = shadowOf(mirror.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			View current = popup.getContentView().findViewById(choice[mirror.cameraPreview.getSelectedFilterId()]);
			// The entry of the current filter is marked by a colour background.
			assertEquals(0xFFFF9000, ((ColorDrawable) current.getBackground()).getColor());
			popup.getContentView().findViewById(choice[filter]).performClick();
			assertFalse(popup.isShowing());
			assertEquals(filter, mirror.cameraPreview.getSelectedFilterId());
			// sameAs compares pixels with the bitmap decoded from the expected resource.
			assertTrue(((BitmapDrawable) mirror.filterButton.getDrawable()).getBitmap()
					.sameAs(BitmapFactory.decodeResource(mirror.getResources(), icon[filter])));
		}
	}

	@Test
	public void zoomFollowsTheBarAPinchAndTheZoomKeysAndExposureTheBar() {
		CozyMirror mirror = openMirror(false);
		SeekBar zoom = mirror.findViewById(R.id.r0);
		zoom.setProgress(50);
		assertEquals(50, CameraHelper.zoomLevel);
		assertEquals(3f, scale(mirror, Matrix.MSCALE_Y), 0.001f); // no camera zoom: the view scales 4 × 50 + 100 %
		View shutter = mirror.findViewById(R.id.u);
		// The 0x100 puts pointer index 1 into the action's index bits, so the second finger goes
		// down; the fingers start 100 px apart.
		touch(shutter, MotionEvent.ACTION_POINTER_DOWN | 0x100, 10, 100, 110, 100);
		touch(shutter, MotionEvent.ACTION_MOVE, 10, 100, 174, 100); // spread by a fifth of the 320 px screen
		// The fingers end 164 px apart, 64 px more, which is a fifth of the 320 px width; that
		// raises the zoom from 50 to 70.
		assertEquals(70, CameraHelper.zoomLevel);
		key(mirror, KeyEvent.KEYCODE_ZOOM_IN);
		key(mirror, KeyEvent.KEYCODE_ZOOM_IN);
		key(mirror, KeyEvent.KEYCODE_ZOOM_OUT);
		// Each zoom key moves the level by 10: 70 + 10 + 10 - 10 = 80, and the seek bar follows.
		assertEquals(80, zoom.getProgress());
		// With no camera zoom the view scales 4 × 80 + 100 = 420 %, so the factor is 4.2.
		assertEquals(4.2f, scale(mirror, Matrix.MSCALE_Y), 0.001f);
		((SeekBar) mirror.findViewById(R.id.q0)).setProgress(75);
		assertEquals(3, mirror.cameraController.camera.getParameters().getExposureCompensation()); // -6..6
	}

	@Test
	public void zoomKeysStopAtTheEndsAndACameraZoomLeavesTheViewUnscaled() {
		// Phone.parameters returns the object camera 1 hands out, so these settings give the front
		// camera a zoom of up to 30 before the screen opens it.
		Camera.Parameters front = parameters(1);
		front.set("zoom-supported", "true");
		front.set("max-zoom", "30");
		CozyMirror mirror = openMirror(false);
		((SeekBar) mirror.findViewById(R.id.r0)).setProgress(90);
		key(mirror, KeyEvent.KEYCODE_ZOOM_IN);
		assertEquals(100, CameraHelper.zoomLevel);
		// 90 plus one key step of 10 gives level 100, which is set on the camera as its maximum
		// zoom of 30.
		assertEquals(30, front.getZoom());
		// When the camera zooms, the view's transform keeps a scale of 1.
		assertEquals(1f, scale(mirror, Matrix.MSCALE_Y), 0.001f);
		((SeekBar) mirror.findViewById(R.id.r0)).setProgress(10);
		key(mirror, KeyEvent.KEYCODE_ZOOM_OUT);
		// 10 minus one key step gives level 0, and the camera zoom goes back to 0.
		assertEquals(0, CameraHelper.zoomLevel);
		assertEquals(0, front.getZoom());
	}

	@Test
	public void lightWhitensTheScreenInFrontAndLightsTheTorchBehind() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SCREEN_BRIGHT", 1).commit();
		CozyMirror mirror = openMirror(false);
		// A stored level of 1 gives a window brightness of 0.6, the same as the first entry in the
		// brightness test below.
		assertEquals(0.6f, brightness(mirror), 0);
		View light = mirror.findViewById(R.id.A);
		light.performClick();
		assertEquals(View.VISIBLE, mirror.lightOverlay.getVisibility());
		// On the front camera, the light shows a white overlay and raises the window brightness to
		// full.
		assertEquals(1f, brightness(mirror), 0);
		assertEquals(R.drawable.u, icon(light));
		key(mirror, KeyEvent.KEYCODE_BACK); // Back first puts the light out
		assertFalse(mirror.flashOn);
		assertFalse(mirror.isFinishing());
		assertEquals(0.6f, brightness(mirror), 0);
		assertEquals(R.drawable.t, icon(light));
		// Only camera 0 lists torch among its flash modes in Phone.setUp, so the test switches to
		// it before the light drives the flash mode.
		click(mirror, R.id.K);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		until(() -> mirror.cameraPreview != null);
		light.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, mirror.cameraController.camera.getParameters().getFlashMode());
		light.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, mirror.cameraController.camera.getParameters().getFlashMode());
	}

	@Test
	public void brightnessButtonCyclesFourLevels() {
		CozyMirror mirror = openMirror(false);
		View button = mirror.findViewById(R.id.d);
		// Entry i is the window brightness after i + 1 clicks. A value below 0 leaves the system's
		// own brightness in force.
		float[] window = {0.6f, 0.2f, -0.5f, 1f};
		int[] icons = {R.drawable.f, R.drawable.e, R.drawable.g, R.drawable.d};
		for (int i = 0; i < 4; i++) {
			button.performClick();
			// Starting from level 0, the clicks step through 1, 2, 3 and wrap to 0, so the fourth
			// click gives full brightness (1f).
			assertEquals((i + 1) % 4, CameraHelper.screenBrightness);
			assertEquals(window[i], brightness(mirror), 0);
			assertEquals(icons[i], icon(button));
		}
	}

	@Test
	public void gridAndMirrorButtonsToggle() {
		CozyMirror mirror = openMirror(false);
		View grid = mirror.findViewById(R.id.y);
		grid.performClick();
		// With the grid on, the overlay's background is a bitmap drawn at the overlay's width;
		// with it off, a plain colour.
		assertEquals(mirror.gridOverlay.getWidth(), ((BitmapDrawable) mirror.gridOverlay.getBackground()).getBitmap().getWidth());
		grid.performClick();
		assertTrue(mirror.gridOverlay.getBackground() instanceof ColorDrawable);
		View flip = mirror.findViewById(R.id.s);
		assertTrue(scale(mirror, Matrix.MSCALE_X) < 0); // the front camera's image as the camera sees it
		flip.performClick();
		// The flip button sets the preview flag and the controller's static flag together, and the
		// transform's horizontal scale turns positive.
		assertTrue(CameraHelper.previewMirrored && CameraController.flipped);
		assertTrue(scale(mirror, Matrix.MSCALE_X) > 0);
		assertEquals(R.drawable.p, icon(flip));
		flip.performClick();
		assertTrue(scale(mirror, Matrix.MSCALE_X) < 0);
		assertEquals(R.drawable.o, icon(flip));
	}

	@Test
	public void cameraSizeChoices() {
		// The controller is built on the application alone and given camera 0 directly. The test
		// edits the parameters after fetching them, and the controller sees the edits, so each
		// assert runs on the size list set just before it.
		CameraController controller = new CameraController(app);
		controller.camera = Camera.open(0);
		Camera.Parameters parameters = controller.camera.getParameters();
		parameters.set("preview-size-values", "640x480,1920x1080,2560x1920,1280x720");
		// A 1080x1920 screen is 16:9; of the listed sizes only 1920x1080 and 1280x720 share that
		// shape, and the larger one wins whichever way round the screen is given.
		assertEquals(new Point(1920, 1080), controller.chooseBestPreviewSize(1080, 1920)); // the largest of the screen's shape
		assertEquals(new Point(1920, 1080), controller.chooseBestPreviewSize(1920, 1080));
		parameters.set("preview-size-values", "640x480,1280x960,2560x1920,1440x1080");
		// No 16:9 size is listed; 1280x960 is the smallest size at or above 1280x720 (1440x1080
		// and 2560x1920 are larger).
		assertEquals(new Point(1280, 960), controller.chooseBestPreviewSize(1080, 1920)); // else the smallest from 1280x720 up
		parameters.remove("preview-size-values");
		assertEquals(new Point(1080, 1920), controller.chooseBestPreviewSize(1080, 1920)); // none listed: the screen's
		parameters.set("picture-size-values", "1920x1080,4000x3000,3840x2160");
		assertEquals(3840, controller.chooseBestPictureSize(1080, 1920).width); // 16:9 screen, 16:9 picture
		assertEquals(4000, controller.chooseBestPictureSize(1200, 1600).width); // 4:3 screen, 4:3 picture
		parameters.set("picture-size-values", "1024x768,4000x3000,2048x1536");
		// 1024x768 is smaller than the 1920x1080 screen, and 2048x1536 is the smaller of the two
		// sizes that cover it.
		assertEquals(2048, controller.chooseBestPictureSize(1080, 1920).width); // else the smallest covering the screen
	}

	static float brightness(CozyMirror mirror) {
		// Reads the brightness the screen last set on its window's layout parameters.
		return mirror.getWindow().getAttributes().screenBrightness;
	}

	static int icon(View button) {
		// Returns the resource id the shadow records for the drawable, to compare with the
		// expected drawable id.
		return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
	}

	/**
	 * which is a Matrix index such as MSCALE_X; a negative horizontal scale means the preview is
	 * mirrored left to right.
	 */
	static float scale(CozyMirror mirror, int which) {
		float[] values = new float[9];
		// getTransform(null) returns a new copy of the view's matrix, which is read as its nine
		// values.
		mirror.cameraPreview.textureView.getTransform(null).getValues(values);
		return values[which];
	}
}
