/*
 * Robolectric tests that drive the mirror screen's popups through the Phone base class. openMirror
 * opens the screen and waits until its preview is ready, click and key send input, and until polls
 * the looper until an asynchronous result shows. Each test starts from the static settings and
 * fresh storage that Phone.setUp resets. The help test and the consent test also wait on flags the
 * app writes to the default SharedPreferences.
 */
package com.selsara.Mirror4Selfie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.ump.ConsentInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The popups of the mirror screen: help, settings panel, shot options, about; and the consent they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MirrorPopupsTest extends Phone {
	/**
	 * Finds the view by id in the popup's content and casts it to TextView, so an id that is
	 * missing or not a TextView makes the test fail with an exception.
	 */
	private static String text(View popup, int id) {
		return ((TextView) popup.findViewById(id)).getText().toString();
	}

	@Test
	public void helpShowsOnFirstRunOnly() {
		// On this first run the screen opens with its help popup already showing.
		CozyMirror a = openMirror(false);
		PopupWindow help = a.helpPopup;
		assertTrue(help.isShowing());
		// Clicking this view inside the help content is what dismisses the popup.
		help.getContentView().findViewById(R.id.C).performClick();
		assertFalse(help.isShowing());
		// The flag is written while the first screen closes, so the test polls for it; its default
		// of true keeps the wait going until false has actually been stored.
		screens.get(0).pause().stop().destroy();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		until(() -> !prefs.getBoolean("NEED_FIRST_SETTINGS", true));
		// A second open reads the cleared flag and never creates the help popup.
		assertNull(openMirror(false).helpPopup);
	}

	@Test
	public void settingsPanelSlidesAwayAndMoreBringsItBack() {
		CozyMirror a = openMirror(false);
		// Five seconds of looper time lets the panel's delayed hide run.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.GONE, a.slidingPanel.getVisibility());
		// click returns the clicked view, so this checks that the view hides itself while the
		// panel comes back with an animation.
		assertEquals(View.GONE, click(a, R.id.D).getVisibility());
		assertNotEquals(View.GONE, a.slidingPanel.getVisibility());
		assertNotNull(a.slidingPanel.getAnimation());
		// The hide is timed again after each show, so another five seconds puts the panel away
		// once more.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.GONE, a.slidingPanel.getVisibility());
	}

	@Test
	public void shotOptionsCycleAutoShotAndSwapVolumeKeys() {
		CozyMirror a = openMirror(false);
		click(a, R.id.I);
		View popup = a.settingsPopup.getContentView();
		// The starting label equals the one for mode 4, and the first click gives mode 0, so five
		// clicks go once round the cycle and end on the starting label.
		assertEquals(a.getString(R.string.q), text(popup, R.id.b));
		int[] labels = {R.string.i, R.string.p, R.string.C, R.string.D, R.string.q};
		for (int mode = 0; mode < 5; mode++) {
			popup.findViewById(R.id.b).performClick();
			assertEquals(mode, CameraHelper.autoShotMode);
			assertEquals(a.getString(labels[mode]), text(popup, R.id.b));
		}
		// This row is hidden when consent is not required; the consent test below checks that it
		// is visible.
		assertEquals(View.GONE, popup.findViewById(R.id.Q).getVisibility());
		popup.findViewById(R.id.M).performClick();
		// Concatenating the two labels checks both texts with a single assert.
		assertEquals(a.getString(R.string.o) + a.getString(R.string.C), text(popup, R.id.M) + text(popup, R.id.L));
		popup.findViewById(R.id.h).performClick();
		assertFalse(a.settingsPopup.isShowing());
		// After the option was switched, volume up turns the light on; in PhotoTest the same key
		// saves a photo.
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(a.flashOn);
	}

	@Test
	public void aboutOpensStoreMailAppsAndPrivacyAndShowsLicence() throws Exception {
		CozyMirror a = openMirror(false);
		// Entry i of each array goes together: the button to click and the store link, mail
		// address or page its intent must carry.
		int[] buttons = {R.id.F, R.id.i, R.id.B, R.id.E};
		String[] opened = {"market://details?id=com.selsara.Mirror4Selfie", "support@mail.example",
				"market://search?q=pub:ExamplePublisher", "http://privacy.example/privacy_policy/pp_mirror4selfie.html"};
		for (int i = 0; i < 4; i++) {
			// The popup is opened again on each pass because the first three actions close it;
			// only the last one leaves it showing.
			click(a, R.id.z);
			View popup = a.aboutPopup.getContentView();
			// The licence text is the asset file's bytes, decoded with the platform's default
			// charset, shown word for word.
			assertEquals(new String(a.getAssets().open("license.txt").readAllBytes()), text(popup, R.id.t0));
			popup.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(a).getNextStartedActivity();
			// The mail action starts a chooser, so the real intent is the one wrapped in
			// EXTRA_INTENT, and its address is in EXTRA_EMAIL rather than in the data.
			if (i == 1) started = started.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(opened[i], i == 1 ? started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] : started.getDataString());
			assertEquals(i == 3, a.aboutPopup.isShowing());
		}
	}

	@Test
	public void aboutWithoutStoreOrMailAppOpensWebStoreAndSaysNoMail() {
		CozyMirror a = openMirror(false);
		// With activity checking on, starting an intent that no app resolves fails, so the store
		// and mail intents have no target; only the web page registered below resolves.
		shadowOf(a.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.selsara.Mirror4Selfie"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		// The chained assignment gives the resolved activity the same package and class name, so
		// the resolver has a component to start.
		browser.activityInfo.packageName = browser.activityInfo.name = "browser";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, browser);
		click(a, R.id.z);
		a.aboutPopup.getContentView().findViewById(R.id.F).performClick();
		// Without a store app, the first button falls back to the store's web page.
		assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());
		click(a, R.id.z);
		a.aboutPopup.getContentView().findViewById(R.id.i).performClick();
		// With no mail app, the screen shows this literal message and closes the about popup.
		assertEquals("No E-Mail clients.", a.messageText.getText().toString());
		assertFalse(a.aboutPopup.isShowing());
	}

	/** A phone where the consent service says consent is required and a form is there (as in the EEA). */
	@Implements(ConsentInformation.class)
	public static class ConsentRequired {
		/**
		 * Robolectric replaces these three methods of the UMP ConsentInformation; the test's
		 * instrumentedPackages setting lets the library's classes take the shadow.
		 */
		@Implementation protected int getConsentStatus() { return ConsentInformation.ConsentStatus.REQUIRED; }
		@Implementation protected boolean isConsentFormAvailable() { return true; }
		@Implementation protected boolean canRequestAds() { return false; }
	}

	@Test
	@Config(shadows = ConsentRequired.class, instrumentedPackages = "com.google.android.ump")
	public void consentRequiredGivesPrivacyRowNonPersonalisedBannerAndNoAdsStart() {
		CozyMirror a = openMirror(false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// The app stores CONSENT_REQUIRED asynchronously; the false default keeps the wait going
		// until true has been written.
		until(() -> prefs.getBoolean("CONSENT_REQUIRED", false));
		click(a, R.id.I);
		View popup = a.settingsPopup.getContentView();
		assertEquals(View.VISIBLE, popup.findViewById(R.id.Q).getVisibility());
		popup.findViewById(R.id.a).performClick();
		// Clicking this view in the privacy row leaves the settings popup open.
		assertTrue(a.settingsPopup.isShowing());
		assertTrue(logs("camlog", "Set Non Personalized Ads") > 0);
		// With canRequestAds returning false, the log never reports a successful MobileAds
		// initialisation.
		assertEquals(0, logs("selsara", "MobileAds.initialize() OK"));
	}
}
