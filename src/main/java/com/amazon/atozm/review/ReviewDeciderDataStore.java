/*
 * Wraps the SharedPreferences passed to the constructor; the static instance field is never
 * assigned here.
 */
package com.amazon.atozm.review;

import android.content.SharedPreferences;

public class ReviewDeciderDataStore {
    public static ReviewDeciderDataStore instance;

    public final SharedPreferences preferences;

    public ReviewDeciderDataStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
