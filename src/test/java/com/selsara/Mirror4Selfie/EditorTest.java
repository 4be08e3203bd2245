/*
 * Drives the photo editor end to end. openEditor saves a 64x48 photo, opens the viewer, feeds it a
 * sensor angle, waits for the load, follows its edit intent and waits for the editor's first
 * preview. Each test then acts through clicks, bars or gestures and waits with until, because
 * previews and saves complete later.
 */
package com.selsara.Mirror4Selfie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The picture editor, opened with the viewer's edit button on a 64x48 photo. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest extends Phone {
	/** Opens the editor from the viewer, after the sensor there reads the given angle (-1: flat). */
	static CozyImgEditor openEditor(int degrees) throws Exception {
		ViewerTest.save("CM240315-103045001.jpg");
		CozyImgViewer viewer = ViewerTest.openViewer();
		// The angle reaches the viewer before loading ends and carries into the editor: 90 turns
		// the preview to 48 wide.
		viewer.orientationListener.onOrientationChanged(degrees);
		until(() -> !CameraHelper.loadedImagePath.isEmpty());
		click(viewer, R.id.edit_button);
		Intent next = shadowOf(viewer).getNextStartedActivity();
		// The viewer is the second tracked screen; it is paused and stopped as it would be once
		// the editor covers it.
		screens.get(1).pause().stop();
		CozyImgEditor editor = open(CozyImgEditor.class, next);
		until(() -> editor.previewBitmap != null);
		return editor;
	}

	@Test
	public void effectsWithThumbnailsStrengthAndTone() throws Exception {
		CozyImgEditor e = openEditor(-1);
		assertNotNull(((ImageView) e.effectGallery.getChildAt(0)).getDrawable());
		Bitmap shown = e.previewBitmap;
		e.effectGallery.setSelection(3);
		// Picking effect 3 replaces the preview bitmap, so waiting for a new object shows the
		// effect has been rendered.
		until(() -> e.previewBitmap != shown);
		assertEquals(3, e.selectedEffect);
		assertEquals(View.GONE, e.loadingText.getVisibility());
		ViewerTest.pinch(e.previewView);
		int zoom = e.previewController.getZoomPercent();
		Bitmap effect = e.previewBitmap;
		// Strength and tone each trigger a new render. The width must stay 64 and the pinched zoom
		// must survive it.
		e.strengthBar.setProgress(150);
		e.toneBar.setProgress(60);
		until(() -> e.previewBitmap != effect);
		assertEquals(64, e.previewBitmap.getWidth());
		// A new strength keeps the zoom the user pinched to.
		assertTrue(zoom > 100);
		assertEquals(zoom, e.previewController.getZoomPercent());
	}

	@Test
	public void bannerAnswersAfterLeavingAreIgnored() throws Exception {
		AdView banner = openEditor(-1).adView;
		ActivityController<?> editor = screens.remove(screens.size() - 1).pause();
		// A slow network answers while the editor is paused, and again once it is gone.
		banner.loadAd(null);
		ShadowLooper.idleMainLooper();
		editor.stop().destroy();
		banner.loadAd(null);
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
	}

	@Test
	public void rotateFlipAndZoom() throws Exception {
		CozyImgEditor e = openEditor(-1);
		click(e, R.id.rotateButton);
		assertEquals(48, CameraHelper.lastBitmap.getWidth());
		until(() -> e.previewBitmap.getWidth() == 48);
		click(e, R.id.flipButton);
		assertTrue(e.mirrored);
		// One rotate click leaves rotationDegrees at 270 and the preview 48 wide, which is the
		// 64x48 photo on its side.
		assertEquals(270, e.rotationDegrees);
		ViewerTest.pinch(e.previewView);
		assertTrue(CameraHelper.zoomScale > 100);
		ViewerTest.doubleTap(e.previewView);
		assertEquals(100, CameraHelper.zoomScale);
	}

	@Test
	public void applySavesANewPhotoAndThumbnailThenCloseLeaves() throws Exception {
		CozyImgEditor e = openEditor(-1);
		click(e, R.id.rotateButton);
		String saved = apply(e);
		assertEquals("Saved\n[Mirror4Selfie/" + saved + "]", ShadowToast.getTextOfLatestToast());
		assertEquals(48, BitmapFactory.decodeFile(CameraHelper.saveDirectory + "/" + saved).getWidth());
		until(() -> new File(CameraHelper.thumbDirectory, saved).length() > 0);
		click(e, R.id.closeButton);
		assertTrue(e.isFinishing());
	}

	@Test
	public void landscapeTurnsThePreviewButNotTheSavedPhoto() throws Exception {
		CozyImgEditor e = openEditor(90);
		until(() -> e.previewBitmap.getWidth() == 48);
		assertEquals(64, BitmapFactory.decodeFile(CameraHelper.saveDirectory + "/" + apply(e)).getWidth());
	}

	/** Taps Apply and returns the name of the photo it saves, once the save is done. */
	static String apply(CozyImgEditor e) throws Exception {
		click(e, R.id.applyButton);
		File dir = new File(CameraHelper.saveDirectory);
		// Two .jpg files means the original plus the new one. Waiting for the toast as well makes
		// sure the save has reported back.
		until(() -> dir.list((d, n) -> n.endsWith(".jpg")).length == 2 && ShadowToast.getLatestToast() != null);
		return dir.list((d, n) -> n.endsWith(".jpg") && !n.equals("CM240315-103045001.jpg"))[0];
	}
}
