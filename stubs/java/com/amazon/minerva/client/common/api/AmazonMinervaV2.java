/*
 * Stand-in for the metrics service client: it keeps every event it is given (recorded), and
 * upload and flush move the recorded events to the uploaded ones, as sending them would.
 */
package com.amazon.minerva.client.common.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AmazonMinervaV2 {
    public static final List<MetricEvent> recorded = new CopyOnWriteArrayList<>();
    public static final List<MetricEvent> uploaded = new CopyOnWriteArrayList<>();

    public final String region;
    public final String deviceType;

    AmazonMinervaV2(String region, String deviceType) {
        this.region = region;
        this.deviceType = deviceType;
    }

    public void record(MetricEvent event) {
        recorded.add(event);
    }

    public synchronized void upload() {
        for (MetricEvent event : recorded) {
            uploaded.add(event);
            recorded.remove(event);
        }
    }

    public void flush() {
        upload();
    }
}
