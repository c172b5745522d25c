/*
 * Stand-in for the weblab trigger plugin: it records each trigger it is handed (treatment and
 * token) where a caller can read it, and answers 0 (accepted).
 */
package android.amazon_weblab_external_plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WeblabAndroidClient {
    /** Each trigger handed over: {treatment, token}. */
    public static final List<Object[]> triggers = new CopyOnWriteArrayList<>();

    private WeblabAndroidClient() {
    }

    public static int recordTrigger(int treatment, byte[] token) {
        triggers.add(new Object[] {treatment, token});
        return 0;
    }
}
