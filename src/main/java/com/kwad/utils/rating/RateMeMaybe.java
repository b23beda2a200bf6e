package com.kwad.utils.rating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends the user to this app's page in the store.
 */
public class RateMeMaybe {
    private final Activity activity;

    public RateMeMaybe(Activity activity) {
        this.activity = activity;
    }

    public void openStore() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
