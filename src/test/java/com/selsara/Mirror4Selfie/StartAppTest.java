/*
 * Checks the hand-over from SplashActivity, the launcher screen, to CozyMirror. The timed
 * hand-over must fire at exactly 1000 ms after the splash is created, and it counts one more run
 * in the default preferences. The back key must hand over at once, and the timer must not start a
 * second screen afterwards.
 */
package com.selsara.Mirror4Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The start: the launcher activity hands over to the mirror screen on a device that has what a phone has. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest extends Phone {
	@Test
	public void splashHandsOverToTheMirrorScreen() {
		// The process starts with three runs stored; the splash counts the fourth and saves it for the mirror screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("RUN_COUNT", 3).commit();
		// Runs the application's start again so it reads the stored count.
		app.onCreate();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		long created = SystemClock.uptimeMillis();
		SplashActivity splash = open(SplashActivity.class, launch);
		// Idles up to 999 ms after creation: created at T, the looper reaches T+999 and nothing
		// may have started yet.
		ShadowLooper.idleMainLooper(created + 999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		// One more millisecond, T+1000, starts the mirror screen.
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(CozyMirror.class.getName(), next.getComponent().getClassName());
		CozyMirror mirror = open(CozyMirror.class, next);
		// Gives the mirror screen's posted start-up work time to run before its state is read.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		System.out.println("Screen up: " + mirror.getClass().getSimpleName());
		// The three stored runs plus the splash's one give 4.
		assertEquals(4, CameraHelper.runCount);
		assertTrue(splash.isFinishing());
		assertTrue(!mirror.isFinishing());
	}

	@Test
	public void backHandsOverAtOnceAndOnlyOnce() {
		SplashActivity splash = open(SplashActivity.class, null);
		key(splash, KeyEvent.KEYCODE_BACK);
		assertNotNull(shadowOf(splash).getNextStartedActivity());
		// Two seconds covers the timed hand-over, which must not start a second screen after back.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
