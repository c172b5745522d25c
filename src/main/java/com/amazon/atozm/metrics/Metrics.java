/*
 * Records the app's metrics through the native commons metrics service: each is one record whose
 * event type is the metric's name, with its level as an attribute and a count of 1. Records made
 * before the service starts are buffered by NativeCommonsManagerKt.recordMetric.
 */
package com.amazon.atozm.metrics;

import com.amazon.atozm.logging.Logger;
import com.amazon.atozm.nativecommons.NativeCommonsManager;
import com.amazon.atozm.nativecommons.NativeCommonsManagerKt;

import java.util.HashMap;

public final class Metrics {
    private static final Metrics instance = new Metrics();

    private Metrics() {
    }

    public static Metrics getInstance() {
        return instance;
    }

    public void record(ESSMMetric metric) {
        record(metric, Logger.Level.INFO);
    }

    public void record(ESSMMetric metric, Logger.Level level) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("level", level.name());
        HashMap<String, Double> metrics = new HashMap<>();
        metrics.put("count", 1.0);
        NativeCommonsManagerKt.recordMetric(metric.name(), attributes, metrics);
    }

    public void increment(ESSMMetric metric) {
        record(metric);
    }

    public void emit(ESSMMetric metric) {
        record(metric);
    }

    public void recordAtLevel(ESSMMetric metric, Logger.Level level) {
        record(metric, level);
    }

    /** Sends the cached records to the stream now, once the service has started. */
    public static void flush() {
        NativeCommonsManager manager = NativeCommonsManager.Companion.getInstance();
        if (manager != null) {
            manager.getService().flush();
        }
    }
}
