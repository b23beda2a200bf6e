/*
 * Holds a chime's dismissed time, snooze time and chimeFirebaseID string as plain mutable fields
 * with getters and setters and no validation. The numeric fields start at zero and the ID starts
 * null.
 */
package com.kwad.chime;

public class ChimeMetadata {
    private long dismissedTime;
    private long snoozeTime;
    private String chimeFirebaseID;

    public long getDismissedTime() {
        return dismissedTime;
    }

    public void setDismissedTime(long dismissedTime) {
        this.dismissedTime = dismissedTime;
    }

    public long getSnoozeTime() {
        return snoozeTime;
    }

    public void setSnoozeTime(long snoozeTime) {
        this.snoozeTime = snoozeTime;
    }

    public String getChimeFirebaseID() {
        return chimeFirebaseID;
    }

    public void setChimeFirebaseID(String id) {
        this.chimeFirebaseID = id;
    }
}
