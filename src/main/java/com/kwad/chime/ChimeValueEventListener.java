package com.kwad.chime;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ValueEventListener;
import com.kwad.utils.KwadLogger;

public abstract class ChimeValueEventListener implements ValueEventListener {
    protected abstract void handleChime(Chime chime);
    protected void onFinished() {}

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // A snapshot without children is decoded as a single chime (null when there is no data);
        // otherwise each child is decoded in turn.
        if(!dataSnapshot.hasChildren()) {
            KwadLogger.i("not a list of chimes");
            handleChime(FirebaseDBHelper.decodeChime(dataSnapshot));
        } else {
            for(DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                KwadLogger.d("decoding child: " + childSnapshot);
                handleChime(FirebaseDBHelper.decodeChime(childSnapshot));
            }
        }
        // Called after either, so callers waiting for completion always proceed.
        onFinished();
    }
}
