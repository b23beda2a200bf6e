/*
 * Decides whether the device's Google accounts appear in a string read once from the Firebase
 * Realtime Database path "vi_peeps", and keeps the "super_special_OMG" preference in line with the
 * result. The constructor runs a silent pass that can only clear the flag: it never shows UI, and
 * it never turns the flag on, because a match with toggle off changes nothing. The public
 * perform() runs the interactive pass. That pass may open the account chooser and flips the flag
 * on a match. Both passes share the private perform and its single-shot listener.
 */
package com.kwad.chime;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.SecretHelper;

class VipSecret implements SecretHelper.Secret {
    VipSecret() {
        perform(false, false);
    }

    /**
     * Returns the one permission the check needs to list accounts; the check clears the flag when
     * it is not granted.
     */
    public String[] requiredPermissions() {
        return new String[]{Manifest.permission.GET_ACCOUNTS};
    }

    public void perform() {
        perform(true, true);
    }

    /**
     * interactive allows opening the account chooser when no Google accounts are visible, and
     * toggle allows a match to flip the flag. The listener fires once and does not watch later
     * changes.
     */
    private void perform(final boolean interactive, final boolean toggle) {
        FirebaseDatabase.getInstance().getReference("vi_peeps").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                final Object value = dataSnapshot.getValue();

                if (value == null) {
                    KwadLogger.e("vi_peeps value was null");
                    return;
                }

                // The stored value is treated as one string, and each account is looked up inside
                // it rather than in a parsed list.
                final String peeps = (String) value;
                final boolean hasPermission = ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;

                // Without GET_ACCOUNTS the accounts can't be read, so the flag is forced off
                // instead of keeping an earlier value.
                if (!hasPermission) {
                    App.getPrefs().edit().putBoolean("super_special_OMG", false).apply();
                    return;
                }

                final AccountManager mgr = AccountManager.get(App.getContext());
                final Account[] googleAccounts = mgr.getAccountsByType("com.google");

                // An empty account list writes nothing, so the flag keeps whatever value it had.
                if (googleAccounts.length == 0) {
                    KwadLogger.i("No accounts returned.");

                    // The chooser intent builder used here needs API 23 or above. The chooser only
                    // opens on the interactive path, and FLAG_ACTIVITY_NEW_TASK is needed because
                    // it starts from the application context rather than an activity.
                    if (Build.VERSION.SDK_INT >= 23 && interactive) {
                        App.getContext().startActivity(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    return;
                }

                for (final Account googleAccount : googleAccounts) {
                    // Matches when the account name occurs anywhere in the fetched string. The
                    // first match ends the loop, so at most one toggle happens per call.
                    if (peeps.contains(googleAccount.name)) {
                        KwadLogger.i(googleAccount.name + " is a vip");
                        toggleSpecialStatus(toggle);
                        return;
                    }
                }

                // Reached only when accounts exist but none matched.
                App.getPrefs().edit().putBoolean("super_special_OMG", false).apply();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                KwadLogger.e("Failed to perform secret: " + error.getMessage());
            }
        });
    }

    /**
     * Writes the opposite of App.isSpecial() and shows a toast for the new state. It does nothing
     * when shouldToggle is false, which is how the silent constructor pass avoids flipping the
     * flag.
     */
    private void toggleSpecialStatus(final boolean shouldToggle) {
        if (!shouldToggle) return;

        final boolean newValue = !App.isSpecial();
        App.getPrefs().edit().putBoolean("super_special_OMG", newValue).apply();

        if (newValue) {
            Toast.makeText(App.getContext(), R.string.well_are_you_not_special, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(App.getContext(), R.string.specialness_turned_off, Toast.LENGTH_SHORT).show();
        }
    }
}
