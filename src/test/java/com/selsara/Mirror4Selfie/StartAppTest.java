package com.selsara.Mirror4Selfie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


/** The start: the launcher activity hands over to the mirror screen on a device that has what a phone has. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
	@Test
	public void splashHandsOverToTheMirrorScreen() {
		Application app = Phone.setUp();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		CozyMirror mirror = Robolectric.buildActivity(CozyMirror.class, next).setup().get();
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		System.out.println("Screen up: " + mirror.getClass().getSimpleName());
		assertTrue(splash.isFinishing());
		assertTrue(!mirror.isFinishing());
	}
}
