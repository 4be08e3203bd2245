package com.selsara.Mirror4Selfie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.ump.ConsentInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.camera.CameraController;

/** The popups of the mirror screen: help, settings panel, shot options, about; and the consent they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MirrorPopupsTest {
	static ActivityController<CozyMirror> screen;

	/** Lets the looper run, and the app's threads work, until done (at most about 60 s of looper time). */
	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
			try { Thread.sleep(5); } catch (InterruptedException e) { }
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Opens the mirror screen on a fresh install, with the statics of earlier tests put back. */
	static CozyMirror launch() {
		Application app = Phone.setUp();
		CameraHelper.getInstance(app).release();
		new CameraController(app).release();
		CameraHelper.mirrorEnabled = CameraHelper.askReviewShown = CozyMirror.restoreCaptureFlag = false;
		CameraHelper.totalUsageTime = 0;
		CameraHelper.facingMode = CameraHelper.FRONT_CAM;
		return (screen = Robolectric.buildActivity(CozyMirror.class).setup()).get();
	}

	/** launch(), then waits until the camera runs and the start-up checks of the preview are over. */
	static CozyMirror start() {
		CozyMirror a = launch();
		waitFor(() -> a.cameraPreview != null && a.controlsEnabled && !a.handler.hasMessages(17) && !a.handler.hasMessages(2));
		return a;
	}

	static View click(CozyMirror a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		return v;
	}

	static void key(CozyMirror a, int code) {
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		ShadowLooper.idleMainLooper();
	}

	static long logs(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
	}

	static String text(View popup, int id) {
		return ((TextView) popup.findViewById(id)).getText().toString();
	}

	@Test
	public void helpShowsOnFirstRunOnly() {
		CozyMirror a = start();
		PopupWindow help = a.helpPopup;
		assertTrue(help.isShowing());
		help.getContentView().findViewById(R.id.C).performClick();
		assertFalse(help.isShowing());
		screen.pause().stop().destroy();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		waitFor(() -> !prefs.getBoolean("NEED_FIRST_SETTINGS", true));
		assertNull(start().helpPopup);
	}

	@Test
	public void settingsPanelSlidesAwayAndMoreBringsItBack() {
		CozyMirror a = start();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.GONE, a.slidingPanel.getVisibility());
		assertEquals(View.GONE, click(a, R.id.D).getVisibility());
		assertNotEquals(View.GONE, a.slidingPanel.getVisibility());
		assertNotNull(a.slidingPanel.getAnimation());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.GONE, a.slidingPanel.getVisibility());
	}

	/** A camera that reports the end of each focus pass, as a phone's does. */
	@Implements(Camera.class)
	public static class FocusingCamera extends ShadowCamera {
		@RealObject Camera camera;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback done) {
			new Handler(Looper.getMainLooper()).post(() -> done.onAutoFocus(true, camera));
		}
	}

	@Test
	@Config(shadows = FocusingCamera.class)
	public void shotOptionsCycleAutoShotAndSwapVolumeKeys() {
		CozyMirror a = start();
		click(a, R.id.I);
		View popup = a.settingsPopup.getContentView();
		assertEquals(a.getString(R.string.q), text(popup, R.id.b));
		int[] labels = {R.string.i, R.string.p, R.string.C, R.string.D, R.string.q};
		for (int mode = 0; mode < 5; mode++) {
			popup.findViewById(R.id.b).performClick();
			assertEquals(mode, CameraHelper.afterFocusDelay);
			assertEquals(a.getString(labels[mode]), text(popup, R.id.b));
		}
		assertEquals(View.GONE, popup.findViewById(R.id.Q).getVisibility());
		popup.findViewById(R.id.M).performClick();
		assertEquals(a.getString(R.string.o) + a.getString(R.string.C), text(popup, R.id.M) + text(popup, R.id.L));
		popup.findViewById(R.id.h).performClick();
		assertFalse(a.settingsPopup.isShowing());
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(a.flashOn);
	}

	@Test
	public void aboutOpensStoreMailAppsAndPrivacyAndShowsLicence() throws Exception {
		CozyMirror a = start();
		int[] buttons = {R.id.F, R.id.i, R.id.B, R.id.E};
		String[] opened = {"market://details?id=com.selsara.Mirror4Selfie", "support@mail.example",
				"market://search?q=pub:ExamplePublisher", "http://privacy.example/privacy_policy/pp_mirror4selfie.html"};
		for (int i = 0; i < 4; i++) {
			click(a, R.id.z);
			View popup = a.aboutPopup.getContentView();
			assertEquals(new String(a.getAssets().open("license.txt").readAllBytes()), text(popup, R.id.t0));
			popup.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(a).getNextStartedActivity();
			if (i == 1) started = started.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(opened[i], i == 1 ? started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] : started.getDataString());
			assertEquals(i == 3, a.aboutPopup.isShowing());
		}
	}

	@Test
	public void aboutWithoutStoreOrMailAppOpensWebStoreAndSaysNoMail() {
		CozyMirror a = start();
		shadowOf(a.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.selsara.Mirror4Selfie"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = browser.activityInfo.name = "browser";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, browser);
		click(a, R.id.z);
		a.aboutPopup.getContentView().findViewById(R.id.F).performClick();
		assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());
		click(a, R.id.z);
		a.aboutPopup.getContentView().findViewById(R.id.i).performClick();
		assertEquals("No E-Mail clients.", a.messageText.getText().toString());
		assertFalse(a.aboutPopup.isShowing());
	}

	/** A phone where the consent service says consent is required and a form is there (as in the EEA). */
	@Implements(ConsentInformation.class)
	public static class ConsentRequired {
		@Implementation protected int getConsentStatus() { return ConsentInformation.ConsentStatus.REQUIRED; }
		@Implementation protected boolean isConsentFormAvailable() { return true; }
		@Implementation protected boolean canRequestAds() { return false; }
	}

	@Test
	@Config(shadows = ConsentRequired.class, instrumentedPackages = "com.google.android.ump")
	public void consentRequiredGivesPrivacyRowNonPersonalisedBannerAndNoAdsStart() {
		CozyMirror a = start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		waitFor(() -> prefs.getBoolean("CONSENT_REQUIRED", false));
		click(a, R.id.I);
		View popup = a.settingsPopup.getContentView();
		assertEquals(View.VISIBLE, popup.findViewById(R.id.Q).getVisibility());
		popup.findViewById(R.id.a).performClick();
		assertTrue(a.settingsPopup.isShowing());
		assertTrue(logs("camlog", "Set Non Personalized Ads") > 0);
		assertEquals(0, logs("selsara", "MobileAds.initialize() OK"));
	}
}
