/*
 * Stand-in for Google's User Messaging Platform (UMP) SDK, the ad-consent service, which is not
 * served: the called members only. This device is in no region where consent is required, so a
 * consent-information update finds none needed, ads may then be requested, and no consent form is
 * ever shown.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

	public static ConsentInformation getConsentInformation(Context context) {
		return new ConsentInformation();
	}

	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		listener.onConsentFormDismissed(null);
	}
}
