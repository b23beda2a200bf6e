/*
 * Three-state flag values; getFuzzy passes 0, 1 or 2 through and maps any other int to UNDEFINED.
 */
package com.kwad.utils;

public class FuzzyBoolean {
    public static final int FALSE = 0, TRUE = 1, UNDEFINED = 2;

    public @interface Value {}

    public static @Value int getFuzzy(@Value int fuzzy) {
        if (fuzzy == FALSE || fuzzy == TRUE || fuzzy == UNDEFINED) {
            return fuzzy;
        }
        return UNDEFINED;
    }
}
