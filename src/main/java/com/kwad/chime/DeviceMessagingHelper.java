/*
 * Caches the Firebase Cloud Messaging registration token. loadToken fetches it asynchronously and
 * runs the callback after either success or failure, and getToken returns null before that fetch
 * completes, after a failed fetch, or while Google Play services is disabled or invalid.
 */
package com.kwad.chime;

import androidx.annotation.StringDef;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kwad.utils.KwadLogger;

class DeviceMessagingHelper {
    @StringDef({FCM})
    @interface TokenType {}
    @TokenType
    static final String FCM = "FCM";
    private static String token;

    static void loadToken(Runnable onFinishedCallback) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                token = task.getResult();
                KwadLogger.d("FCM registration successfully retrieved");
            } else {
                token = null;
                KwadLogger.e("Failed to retrieve FCM registration");
            }

            onFinishedCallback.run();
        });
    }


    static String getToken() {
        int gmsStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.getContext());
        // Only the disabled and invalid statuses hide the token; any other status still returns
        // the cached value.
        switch (gmsStatus) {
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                return null;
        }

        return token;
    }

    static @TokenType String getTokenType() {
        return FCM;
    }

}
