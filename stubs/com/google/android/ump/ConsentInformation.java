// Stands in for the User Messaging Platform consent information. Every update answers at once
// that consent is not required.
package com.google.android.ump;

import android.app.Activity;

/**
 * Every consent update succeeds at once as not required and no form is available, unlike the real
 * platform, which asks a server.
 */
public final class ConsentInformation {
	public interface ConsentStatus {
		int UNKNOWN = 0;
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}

	private int consentStatus = ConsentStatus.UNKNOWN;

	ConsentInformation() {
	}

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
		consentStatus = ConsentStatus.NOT_REQUIRED;
		onSuccess.onConsentInfoUpdateSuccess();
	}

	public int getConsentStatus() {
		return consentStatus;
	}

	public boolean isConsentFormAvailable() {
		return false;
	}

	public boolean canRequestAds() {
		return consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED;
	}
}
