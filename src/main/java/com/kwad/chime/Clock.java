/*
 * Supplies the current time, or a fixed time once setTimeForTesting is given a non-negative
 * millisecond value.
 */
package com.kwad.chime;

import com.kwad.utils.Time;

public class Clock {
    private static long hardCodedTime = -1;
    static Time getCurrentTime() {
        if(hardCodedTime < 0) {
            return Time.getCurrentTime();
        } else {
            // Fixed time set for tests
            return Time.fromMillis(hardCodedTime);
        }
    }
    public static void setTimeForTesting(long millis) {
        hardCodedTime = millis;
    }
}
