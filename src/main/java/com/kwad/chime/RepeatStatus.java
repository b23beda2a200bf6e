/*
 * Maps three repeat states to stored ints; getStatus wraps its input by three and falls back to
 * REPEAT when nothing matches, as with a negative remainder.
 */
package com.kwad.chime;

public enum RepeatStatus {
    RUN_ONCE(0),
    REPEAT(1),
    ALREADY_RUN_ONCE(2);

    public final int num;

    RepeatStatus(int num) {
        this.num = num;
    }

    public static RepeatStatus getStatus(int num) {
        num %= values().length;
        for (RepeatStatus status : values()) {
            if (num == status.num) {
                return status;
            }
        }

        return REPEAT;
    }
}
