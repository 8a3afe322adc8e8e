package com.calnoza.lringoplus;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The test device has Google Play services, as the app's devices do (Robolectric's has none):
 * robolectric.properties names this shadow for every test.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent {

	@Implementation
	protected int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
