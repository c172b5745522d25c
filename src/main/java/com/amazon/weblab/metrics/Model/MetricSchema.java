/*
 * A weblab client metric as the metrics service records it: which schema it belongs to, the
 * fields that group it (app version, domain, operation, originator, type and region) and its
 * value. The subclasses add their type's own dimensions.
 */
package com.amazon.weblab.metrics.Model;

import com.amazon.weblab.logging.IWeblabLogger;
import com.amazon.weblab.metrics.MetricConstants;
import com.amazon.weblab.util.AmazonWeblabDomain;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public abstract class MetricSchema {
    /** The group of the weblab client's schemas, as their identifiers end. */
    public static final String GROUP_ID = "02330460";

    protected final IWeblabLogger logger;
    protected final String appVersion;
    protected final AmazonWeblabDomain domain;
    protected final String operation;
    protected final String originator;
    protected final String metricType;
    protected final String region;
    protected final long value;

    protected MetricSchema(IWeblabLogger logger, String appVersion, AmazonWeblabDomain domain, String operation,
                           String originator, String metricType, String region, long value) {
        this.logger = logger;
        this.appVersion = appVersion;
        this.domain = domain;
        this.operation = operation;
        this.originator = originator;
        this.metricType = metricType;
        this.region = region;
        this.value = value;
    }

    public String getGroupId() {
        return GROUP_ID;
    }

    public String getSchemaId() {
        String schemaId = MetricConstants.MetricType.INSTANCE.getMetricTypeToSchema().get(metricType);
        if (schemaId == null) {
            throw new IllegalStateException(getTAG() + ": no schema for metric type " + metricType);
        }
        return schemaId;
    }

    public Map<String, Object> getDimensions() {
        Map<String, Object> dimensions = new LinkedHashMap<>();
        dimensions.put(MetricConstants.MetricKey.APP_VERSION, appVersion);
        dimensions.put(MetricConstants.MetricKey.CLIENT_TYPE, "Droid");
        dimensions.put(MetricConstants.MetricKey.DOMAIN, domain == AmazonWeblabDomain.PROD ? MetricConstants.Domain.PROD
                : domain == AmazonWeblabDomain.PILOT ? MetricConstants.Domain.PILOT : MetricConstants.Domain.TEST);
        dimensions.put(MetricConstants.MetricKey.OPERATION, operation);
        dimensions.put(MetricConstants.MetricKey.ORIGINATOR, originator);
        dimensions.put(MetricConstants.MetricKey.REGION, region);
        return dimensions;
    }

    public boolean equalsToGroup(MetricSchema other) {
        return Objects.equals(appVersion, other.appVersion) && domain == other.domain
                && Objects.equals(operation, other.operation) && Objects.equals(originator, other.originator)
                && Objects.equals(metricType, other.metricType) && Objects.equals(region, other.region);
    }

    public int groupHashCode() {
        return Objects.hash(appVersion, domain, operation, originator, metricType, region);
    }

    public String getTAG() {
        return "MetricSchema";
    }
}
