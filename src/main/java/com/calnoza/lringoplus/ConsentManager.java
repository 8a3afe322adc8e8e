/*
 * Wraps the User Messaging Platform consent flow behind a lazily created single instance.
 * requestConsent first refreshes consent information, then on success loads and shows the consent
 * form only when the platform says one is required. Each path ends in one ConsentCallback.onResult
 * call carrying the FormError from that step. canRequestAds reads the same ConsentInformation
 * object, so it reflects whatever the last update stored.
 */
package com.calnoza.lringoplus;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {

    private static ConsentManager instance;

    private final ConsentInformation consentInformation;

    public interface ConsentCallback {
        void onResult(FormError error);
    }

    private ConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    /**
     * The Context passed on the first call is the one kept; contexts passed later are ignored once
     * the instance exists.
     */
    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    public void requestConsent(Activity activity, ConsentCallback callback) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        // showForm is reached only from the success listener, so the form is never shown before
        // the consent information has been refreshed.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> showForm(activity, callback),
                formError -> forwardError(callback, formError)
        );
    }

    private static void showForm(Activity activity, ConsentCallback callback) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError ->
                forwardResult(callback, formError)
        );
    }

    private static void forwardResult(
            ConsentCallback callback,
            FormError formError
    ) {
        callback.onResult(formError);
    }

    private static void forwardError(ConsentCallback callback, FormError formError) {
        callback.onResult(formError);
    }
}
