package com.selsara.Mirror4Selfie;

import static com.selsara.Mirror4Selfie.ViewerTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The picture editor, opened with the viewer's edit button on a 64x48 photo. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	final ViewerTest phone = new ViewerTest();

	@Before
	public void phone() {
		phone.phone();
	}

	@After
	public void closeScreens() {
		phone.closeScreens();
	}

	/** Opens the editor from the viewer, after the sensor there reads the given angle (-1: flat). */
	static CozyImgEditor openEditor(int degrees) throws Exception {
		ViewerTest.save("CM240315-103045001.jpg");
		CozyImgViewer viewer = ViewerTest.openViewer();
		viewer.orientationListener.onOrientationChanged(degrees);
		waitFor(() -> !CameraHelper.shareText.isEmpty());
		viewer.findViewById(R.id.edit_button).performClick();
		Intent next = shadowOf(viewer).getNextStartedActivity();
		ViewerTest.screens.get(1).pause().stop();
		CozyImgEditor editor = ViewerTest.start(CozyImgEditor.class, next);
		waitFor(() -> editor.previewBitmap != null);
		return editor;
	}

	@Test
	public void effectsWithThumbnailsStrengthAndTone() throws Exception {
		CozyImgEditor e = openEditor(-1);
		assertNotNull(((ImageView) e.effectGallery.getChildAt(0)).getDrawable());
		Bitmap shown = e.previewBitmap;
		e.effectGallery.setSelection(3);
		waitFor(() -> e.previewBitmap != shown);
		assertEquals(3, e.selectedEffect);
		Bitmap effect = e.previewBitmap;
		e.strengthBar.setProgress(150);
		e.toneBar.setProgress(60);
		waitFor(() -> e.previewBitmap != effect);
		assertEquals(64, e.previewBitmap.getWidth());
	}

	@Test
	public void rotateFlipAndZoom() throws Exception {
		CozyImgEditor e = openEditor(-1);
		e.findViewById(R.id.rotateButton).performClick();
		assertEquals(48, CameraHelper.lastBitmap.getWidth());
		waitFor(() -> e.previewBitmap.getWidth() == 48);
		e.findViewById(R.id.flipButton).performClick();
		assertTrue(e.mirrored);
		assertEquals(270, e.rotationDegrees);
		ViewerTest.pinch(e.previewView);
		assertTrue(CameraHelper.zoomScale > 100);
		ViewerTest.doubleTap(e.previewView);
		assertEquals(100, CameraHelper.zoomScale);
	}

	@Test
	public void applySavesANewPhotoAndThumbnailThenCloseLeaves() throws Exception {
		CozyImgEditor e = openEditor(-1);
		e.findViewById(R.id.rotateButton).performClick();
		String saved = apply(e);
		assertEquals("Saved\n[Mirror4Selfie/" + saved + "]", ShadowToast.getTextOfLatestToast());
		assertEquals(48, BitmapFactory.decodeFile(CameraHelper.saveDirectory + "/" + saved).getWidth());
		waitFor(() -> new File(CameraHelper.thumbDirectory, saved).length() > 0);
		e.findViewById(R.id.closeButton).performClick();
		assertTrue(e.isFinishing());
	}

	@Test
	public void landscapeTurnsThePreviewButNotTheSavedPhoto() throws Exception {
		CozyImgEditor e = openEditor(90);
		waitFor(() -> e.previewBitmap.getWidth() == 48);
		assertEquals(64, BitmapFactory.decodeFile(CameraHelper.saveDirectory + "/" + apply(e)).getWidth());
	}

	/** Taps Apply and returns the name of the photo it saves, once the save is done. */
	static String apply(CozyImgEditor e) throws Exception {
		e.findViewById(R.id.applyButton).performClick();
		File dir = new File(CameraHelper.saveDirectory);
		waitFor(() -> dir.list((d, n) -> n.endsWith(".jpg")).length == 2 && ShadowToast.getLatestToast() != null);
		return dir.list((d, n) -> n.endsWith(".jpg") && !n.equals("CM240315-103045001.jpg"))[0];
	}
}
