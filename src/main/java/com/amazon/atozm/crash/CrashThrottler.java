/*
 * Remembers when the app last crashed, in its own preferences, so that a crash loop can be slowed
 * down: from the third crash within a minute, each crash waits before it is handed on, two seconds
 * more for each further crash, at most ten.
 */
package com.amazon.atozm.crash;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class CrashThrottler {
    static final int MAX_CRASHES = 3;
    static final long WINDOW_MS = 60_000;
    static final long STEP_MS = 2_000;
    static final long MAX_DELAY_MS = 10_000;

    public final SharedPreferences prefs;

    private CrashThrottler(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static CrashThrottler create(Context context) {
        return new CrashThrottler(context.getSharedPreferences("crash_throttler", Context.MODE_PRIVATE));
    }

    /** Records a crash at {@code now} and returns how long to wait before handing it on. */
    public synchronized long recordCrash(long now) {
        List<String> recent = new ArrayList<>();
        for (String time : prefs.getString("crashTimes", "").split(",")) {
            if (!time.isEmpty() && now - Long.parseLong(time) < WINDOW_MS) {
                recent.add(time);
            }
        }
        recent.add(Long.toString(now));
        prefs.edit().putString("crashTimes", String.join(",", recent)).commit();
        return recent.size() < MAX_CRASHES ? 0 : Math.min(MAX_DELAY_MS, (recent.size() - MAX_CRASHES + 1) * STEP_MS);
    }
}
