/*
 * Shows an about screen with the installed version name, an up button that closes the activity, a
 * store-rating button, and a hidden long press on the logo that runs whatever action SecretHelper
 * holds. The long press checks SecretHelper's required permissions one by one. If any is missing,
 * it requests the whole set, and the action then waits for onRequestPermissionsResult. That method
 * runs it only when every required permission ended up granted. Both paths share
 * REQUEST_CODE_SECRET_HELPER_PERMISSIONS to match a request with its reply.
 */
package com.kwad.utils;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.kwad.utils.rating.RateMeMaybe;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AboutActivity extends AppCompatActivity {
    /**
     * Tags the permission request so onRequestPermissionsResult can recognise its reply; any other
     * request code passes through the switch untouched.
     */
    private static final int REQUEST_CODE_SECRET_HELPER_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        KwadLogger.i("my comp name is " + getComponentName());
        // The version name is formatted into R.string.version; if the package lookup fails, the
        // field keeps its layout text and the error is only logged.
        try {
            ((TextView) findViewById(R.id.txt_version)).setText(getString(R.string.version,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            KwadLogger.e("error with version name", e);
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set easter egg to allow user to trigger a secret if desired
        findViewById(R.id.img_logo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Get permissions
                String[] permissions = SecretHelper.getRequiredPermissions();
                // Stops at the first missing permission. With no secret set the array is empty, so
                // the loop is skipped and performSecret is called, which does nothing without a
                // secret.
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(App.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                        // We don't have the permission. Request it and when it's granted, perform the secret.
                        ActivityCompat.requestPermissions(AboutActivity.this,
                                permissions, REQUEST_CODE_SECRET_HELPER_PERMISSIONS);
                        // Returning true consumes the long press so no ordinary click is delivered
                        // after it.
                        return true;
                    }
                }
                // All permissions are already granted, perform secret
                SecretHelper.performSecret();
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_SECRET_HELPER_PERMISSIONS:
                if (grantResults.length != permissions.length) {
                    // Literally should be impossible; if it is, something odd is going on
                    KwadLogger.fail("AboutActivity grantResults length different from permissions length");
                    return;
                }
                // The set is rebuilt from SecretHelper's current list rather than from the
                // returned array, so a required permission absent from the reply stays ungranted.
                // Example: required {A, B} with results [granted, denied] leaves {B}, so the
                // secret is skipped. A cancelled dialog yields empty arrays, which also leaves the
                // set full.
                Set<String> permissionsNotGranted = new HashSet<>(Arrays.asList(SecretHelper.getRequiredPermissions()));
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permissionsNotGranted.remove(permissions[i]);
                    }
                }
                if (permissionsNotGranted.size() == 0) {
                    // All permissions granted
                    SecretHelper.performSecret();
                }
                break;
        }
    }

    /**
     * The View argument is ignored; the method only logs and hands off to RateMeMaybe.
     */
    public void rateApp(View v) {
        KwadLogger.v("opening store for rating");
        new RateMeMaybe(this).openStore();
    }
}
