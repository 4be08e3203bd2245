/*
 * Drives the mirror screen (CozyMirror) into result mode and checks it. It covers the effect
 * gallery, flings between effects, the two seek bars, mirroring, saving, sharing and leaving. Each
 * step that starts a new render goes through render, which waits for a fresh static
 * CozyMirror.resultBitmap to be the very bitmap in captureImageView. The tests share static state
 * (CozyMirror.selectedFilterIndex, resultBitmap, CameraHelper.lastBitmap), and m is kept in a
 * field so that leave can always end result mode after each test.
 */
package com.selsara.Mirror4Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.camera.EffectThumbCache;

/** Result mode: the frozen frame, its 50 effects, the two bars, mirror, save, share and leaving. */
@RunWith(RobolectricTestRunner.class)
public class ResultModeTest extends Phone {
	/**
	 * Stays null in the thumbnail test, which never opens the mirror, so leave then clicks
	 * nothing.
	 */
	private CozyMirror m;

	/** Leaves result mode, whose loader thread would otherwise keep rendering into the next test. */
	@After
	public void leave() {
		// After a share the first leave goes back into result mode (restoreCaptureFlag).
		for (int i = 0; i < 3 && m != null && m.resultMode; i++)
			m.menuButton.performClick();
	}

	@Test
	public void freezeTryEffectsAndBarsMirrorSaveLeaveAndShare() {
		m = freeze(openMirror(true));
		assertEquals(View.VISIBLE, m.captureImageView.getVisibility());
		// The frozen frame reads red at its left edge and blue at the view's last column; the
		// mirror step below reverses this left to right.
		assertEquals(Color.RED, CameraHelper.lastBitmap.getPixel(0, 0));
		assertEquals(Color.BLUE, CameraHelper.lastBitmap.getPixel(m.captureImageView.getWidth() - 1, 0));
		assertEquals(50, m.effectGallery.getCount());
		assertNotNull(((ImageView) m.effectGallery.getSelectedView()).getDrawable());
		// Effects are drawn off the main thread, so each change is awaited through render before
		// its index is read.
		render(m, () -> m.effectGallery.setSelection(7));
		assertEquals(7, CozyMirror.selectedFilterIndex);
		render(m, () -> fling(m.captureImageView, -200, 0));
		assertEquals(8, CozyMirror.selectedFilterIndex);
		render(m, () -> fling(m.captureImageView, 200, 0));
		assertEquals(7, CozyMirror.selectedFilterIndex);
		// render only returns on a new result, so these two lines also prove that each seek bar
		// triggers a re-render.
		render(m, () -> m.saturationSeekBar.setProgress(150));
		render(m, () -> m.toneSeekBar.setProgress(50));
		// Mirror: the source turns around its vertical middle, and the button shows it.
		Bitmap before = CameraHelper.lastBitmap;
		render(m, () -> m.mirrorResultButton.performClick());
		assertSame(before, shadowOf(CameraHelper.lastBitmap).getCreatedFromBitmap());
		float[] left = {0, 0};
		// The new bitmap is drawn from the old one through a matrix that maps (0,0) to (width,0),
		// so x becomes width - x.
		shadowOf(CameraHelper.lastBitmap).getCreatedFromMatrix().mapPoints(left);
		assertEquals(before.getWidth(), left[0], 0);
		assertEquals(R.drawable.p, shadowOf(m.mirrorResultButton.getDrawable()).getCreatedFromResId());
		m.saveButton.performClick();
		saved(m, 1);
		// Leaving hides the frozen frame and brings the shutter back.
		m.menuButton.performClick();
		assertFalse(m.resultMode);
		assertEquals(View.GONE, m.captureImageView.getVisibility());
		assertEquals(View.VISIBLE, m.shutterButton.getVisibility());
		// A second freeze is needed because the menu click left result mode.
		freeze(m).shareButton.performClick();
		Intent send = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.selsara.Mirror4Selfie.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
	}

	@Test
	public void flingsStopAtTheFirstAndTheLastEffect() {
		m = freeze(openMirror(true));
		fling(m.captureImageView, 200, 0);
		assertEquals(0, CozyMirror.selectedFilterIndex);
		// A vertical fling also steps, here upward from 0 to 1, while the rightward fling at the
		// first effect stayed at 0.
		fling(m.captureImageView, 0, -200);
		assertEquals(1, CozyMirror.selectedFilterIndex);
		m.effectGallery.setSelection(49);
		// Lets the queued main-thread work of setSelection run, so the fling starts from effect
		// 49, the last of 50.
		ShadowLooper.idleMainLooper();
		fling(m.captureImageView, -200, 0);
		assertEquals(49, CozyMirror.selectedFilterIndex);
		fling(m.captureImageView, 0, 200);
		assertEquals(48, CozyMirror.selectedFilterIndex);
	}

	@Test
	public void effectThumbnailsPreloadBeforeTheCacheIsMade() {
		EffectThumbCache.preloadThumbnails(app, Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888));
		// Effect 0 is the picture as it is.
		until(() -> EffectThumbCache.thumbCache != null && EffectThumbCache.thumbCache[0] != null
				&& EffectThumbCache.thumbCache[0].getWidth() == 3);
	}

	@Test
	public void inLandscapeTheSaveButtonAndTheVolumeKeySaveTheResultTurned() {
		m = freeze(openMirror(true));
		// 270 degrees counts as landscape: the saved photo's first size value equals the result's
		// height, so it is written turned a quarter.
		m.orientationListener.onOrientationChanged(270);
		m.saveButton.performClick();
		assertEquals(CozyMirror.resultBitmap.getHeight(), size(saved(m, 1))[0]);
		// The volume key saves a second photo with the same turn.
		key(m, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(CozyMirror.resultBitmap.getHeight(), size(saved(m, 2))[0]);
	}

	/** The mode button freezes the preview; returns once the first result is shown. */
	private static CozyMirror freeze(CozyMirror m) {
		// Goes through render, so the first effect is already drawn when freeze returns.
		render(m, () -> m.modeButton.performClick());
		assertTrue(m.resultMode);
		return m;
	}

	/** Runs the action and waits until a new render of the result is on screen. */
	private static void render(CozyMirror m, Runnable action) {
		// Taken before the action, because every render replaces this static field.
		Bitmap before = CozyMirror.resultBitmap;
		action.run();
		// A render that is done but not yet set on the view does not count.
		until(() -> CozyMirror.resultBitmap != before && m.captureImageView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) m.captureImageView.getDrawable()).getBitmap() == CozyMirror.resultBitmap);
	}
}
