// Stands in for the User Messaging Platform request parameters. No consent service is asked, so
// the debug settings are not kept.
package com.google.android.ump;

public class ConsentRequestParameters {
	public static class Builder {
		public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
			return this;
		}

		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}
