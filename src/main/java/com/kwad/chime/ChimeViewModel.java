/*
 * Keeps one chime for a screen across configuration changes and reloads it from the local database
 * only when a different ID is requested.
 */
package com.kwad.chime;

import androidx.lifecycle.ViewModel;

import com.kwad.utils.KwadLogger;

public class ChimeViewModel extends ViewModel {
    private Chime chime;

    Chime getChime(int chimeId) {
        KwadLogger.d("CVM loading chime ID " + chimeId + " with cur chime: "
                + (chime == null ? "null" : chime.getId()));
        if (chime == null || chime.getId() != chimeId) {
            chime = ChimeDBHelper.getInstance(App.getContext()).getChime(chimeId);
            // An ID with no stored row yields a blank new Chime, so callers never receive null.
            if (chime == null) {
                chime = new Chime();
            }
        }
        return chime;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        KwadLogger.d("ChimeViewModel cleared");
        chime = null;
    }
}
