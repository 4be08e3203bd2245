/*
 * Runs the mirror screen through Back presses, the rating prompt, banner retries and a camera that
 * throws on open. The tests use the Phone helpers (openMirror, key, click, until, logs) and
 * CameraHelper's static counters, which tests set before acting.
 */
package com.selsara.Mirror4Selfie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Back on the mirror screen, the rating prompt, the ads and the camera that will not open. */
@RunWith(RobolectricTestRunner.class)
public class BackAndErrorsTest extends Phone {
	@Test
	public void eachBackUndoesOneThingThenExits() {
		CozyMirror a = openMirror(false);
		// runCount is set to 1 here, and the last Back is expected to finish the screen with no
		// dialog.
		CameraHelper.runCount = 1;
		click(a, R.id.v);
		ShadowLooper.idleMainLooper();
		assertTrue(a.resultMode);
		a.findViewById(R.id.v).performLongClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, a.countdownText.getVisibility());

		key(a, KeyEvent.KEYCODE_BACK);
		// Back first stops the countdown. Five seconds of idling let whatever it scheduled run
		// before the checks, and result mode must still be on.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.GONE, a.countdownText.getVisibility());
		assertTrue(a.resultMode);
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(a.resultMode);

		// The menu key hides the standby container. One Back shows it again along with the light
		// overlay, the next hides the overlay after a second, and only the third finishes the
		// screen.
		click(a, R.id.A);
		key(a, KeyEvent.KEYCODE_MENU);
		assertEquals(View.GONE, a.standbyContainer.getVisibility());
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals(View.VISIBLE, a.standbyContainer.getVisibility());
		assertEquals(View.VISIBLE, a.lightOverlay.getVisibility());
		key(a, KeyEvent.KEYCODE_BACK);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, a.lightOverlay.getVisibility());
		assertFalse(a.isFinishing());
		key(a, KeyEvent.KEYCODE_BACK);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(a.isFinishing());
	}

	@Test
	public void ratingPromptOnceAfter40sOfRuns3To5AndOnRun9() {
		CozyMirror a = openMirror(false);
		// Run 4 with 41 seconds of use falls inside the window the test name gives (runs 3 to 5,
		// over 40 s), so Back shows the prompt instead of exiting.
		CameraHelper.runCount = 4;
		CameraHelper.totalUsageTime = 41;
		key(a, KeyEvent.KEYCODE_BACK);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.s), shadowOf(first).getTitle());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// Waits until the shown flag is stored; run 9 must still bring a fresh prompt after it.
		until(() -> prefs.getBoolean("ASK_REVIEW_SHOWN", false));
		CameraHelper.runCount = 9;
		key(a, KeyEvent.KEYCODE_BACK);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, second);
		assertFalse(a.isFinishing());
		// Accepting opens the app's store page, records the star and finishes the screen.
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=com.selsara.Mirror4Selfie", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(CameraHelper.gaveStar && a.isFinishing());
	}

	@Test
	public void adsStartOnceAndFailedBannerIsAskedAgain() {
		CozyMirror a = openMirror(false);
		assertEquals(1, logs("selsara", "MobileAds.initialize() OK"));
		click(a, R.id.v);
		ShadowLooper.idleMainLooper();
		screens.get(0).pause().resume();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Counts the failures logged so far. Exactly one more is expected within the next 31
		// seconds, meaning a single new banner request in that span.
		long failed = logs("MirrorApp", "Failed : Banner");
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		assertEquals(failed + 1, logs("MirrorApp", "Failed : Banner"));
	}

	/** A phone whose camera is held by another app: Camera.open throws, as the platform does. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/**
		 * Static so the test can set busy and reset and read opens; open counts a try only while
		 * busy.
		 */
		static boolean busy;
		static int opens;

		@Implementation
		protected static Camera open(int id) {
			if (!busy) return ShadowCamera.open(id);
			opens++;
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraThatWillNotOpenGivesErrorDialogWithMail() {
		BusyCamera.opens = 0;
		BusyCamera.busy = true;
		CozyMirror a = open(CozyMirror.class, null);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Seven tries are expected before the screen shows the error dialog.
		assertEquals(7, BusyCamera.opens);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.m), shadowOf(error).getTitle());
		// The neutral button starts a chooser whose wrapped intent is an e-mail to the support
		// address. After a pause and resume, the screen is finishing.
		error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		screens.get(0).pause().resume();
		assertTrue(a.isFinishing());
	}
}
