/*
 * Stand-in for the metrics service's MetricEvent: a schema and its string and long values.
 */
package com.amazon.minerva.client.common.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MetricEvent {
    public final String groupId;
    public final String schemaId;
    public final Map<String, Object> values = new LinkedHashMap<>();

    public MetricEvent(String groupId, String schemaId) {
        this.groupId = groupId;
        this.schemaId = schemaId;
    }

    public void addString(String key, String value) {
        values.put(key, value);
    }

    public void addLong(String key, long value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return schemaId + values;
    }
}
