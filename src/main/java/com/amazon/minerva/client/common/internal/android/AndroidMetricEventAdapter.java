/*
 * Wraps a thirdparty MetricEvent and forwards every MetricEventAdapter call to it, so common-layer
 * code can record metrics without touching that type directly. The wrapped event comes from the
 * group/schema constructors, from a caller-supplied instance, or later from setAndroidMetricEvent.
 * The no-argument constructor leaves it null, so a setter call must come before any add or getter
 * call or that call throws NullPointerException. Predefined values from the common API are
 * translated one-to-one into the thirdparty enum before forwarding, and low priority is not
 * tracked at all.
 */
package com.amazon.minerva.client.common.internal.android;

import android.util.Log;

import com.amazon.minerva.client.common.api.Predefined;
import com.amazon.minerva.client.common.internal.MetricEventAdapter;
import com.amazon.minerva.client.thirdparty.api.MetricEvent;

import java.util.Date;
import java.util.TimeZone;

/**
 * Android Metric Event Adapter Class.
 */
public class AndroidMetricEventAdapter implements MetricEventAdapter {

    /**
     * The single event that receives every forwarded call; null after the default constructor
     * until setAndroidMetricEvent assigns it.
     */
    private MetricEvent mAndroidMetricEvent;

    /**
     * Exactly 23 characters, the longest tag that Log.isLoggable accepted on older Android
     * releases.
     */
    private static final String TAG = "AndroidMetricEventAdapt";

    /**
     * Constructor for {@link AndroidMetricEventAdapter}.
     * @param metricGroupId Group ID
     * @param schemaId      Schema ID
     */
    public AndroidMetricEventAdapter(final String metricGroupId, final String schemaId){
        // Builds a fresh event; whether a null or empty group or schema ID is rejected is left to
        // MetricEvent.
        mAndroidMetricEvent = new MetricEvent(metricGroupId, schemaId);
    }

    /**
     * Constructor for {@link AndroidMetricEventAdapter}.
     * @param androidMetricEvent AndroidMetricEvent {@link MetricEvent} instance
     */
    public AndroidMetricEventAdapter(final MetricEvent androidMetricEvent){
        // Keeps the caller's reference rather than a copy, so values added here are visible to
        // anyone else holding the same event.
        mAndroidMetricEvent = androidMetricEvent;
    }

    /**
    * Default Constructor for {@link AndroidMetricEventAdapter}.
    */
    public AndroidMetricEventAdapter() {
    }

    /**
     * Constructor for {@link AndroidMetricEventAdapter}.
     * @param metricGroupId Group ID
     * @param schemaId      Schema ID
     * @param priority      Metric Priority
     */

    public AndroidMetricEventAdapter(final String metricGroupId, final String schemaId, final int priority) {
        // The priority only reaches MetricEvent; setLowPriority and isLowPrioritySet below neither
        // read nor change it.
        mAndroidMetricEvent = new MetricEvent(metricGroupId, schemaId, priority);
    }

    @Override
    public void addBoolean(final String key, final boolean value) {
        // Like the other add methods, this passes the key and value through unchanged, so
        // duplicate or null keys behave however MetricEvent handles them.
        mAndroidMetricEvent.addBoolean(key, value);
    }

    @Override
    public void addDouble(final String key, final double value) {
        mAndroidMetricEvent.addDouble(key, value);
    }

    @Override
    public void addLong(final String key, final long value) {
        mAndroidMetricEvent.addLong(key, value);
    }

    @Override
    public void addPredefined(final Predefined predefined) {
        // Each common constant maps to the thirdparty constant of the same name, e.g. TIME_ZONE
        // becomes thirdparty TIME_ZONE; a null argument throws NullPointerException at the switch.
        com.amazon.minerva.client.thirdparty.api.Predefined thirdParty;
        switch (predefined) {
            case SOFTWARE_VERSION:
                thirdParty = com.amazon.minerva.client.thirdparty.api.Predefined.SOFTWARE_VERSION;
                break;
            case SOFTWARE_VERSION_FINGERPRINT:
                thirdParty = com.amazon.minerva.client.thirdparty.api.Predefined
                        .SOFTWARE_VERSION_FINGERPRINT;
                break;
            case OS_FILE_TAG:
                thirdParty
                        = com.amazon.minerva.client.thirdparty.api.Predefined.OS_FILE_TAG;
                break;
            case BUILD_TYPE:
                thirdParty
                        = com.amazon.minerva.client.thirdparty.api.Predefined.BUILD_TYPE;
                break;
            case PLATFORM:
                thirdParty = com.amazon.minerva.client.thirdparty.api.Predefined.PLATFORM;
                break;
            case MODEL:
                thirdParty = com.amazon.minerva.client.thirdparty.api.Predefined.MODEL;
                break;
            case HARDWARE:
                thirdParty
                        = com.amazon.minerva.client.thirdparty.api.Predefined.HARDWARE;
                break;
            case DEVICE_TYPE:
                thirdParty
                        = com.amazon.minerva.client.thirdparty.api.Predefined.DEVICE_TYPE;
                break;
            case DEVICE_ID:
                thirdParty
                        = com.amazon.minerva.client.thirdparty.api.Predefined.DEVICE_ID;
                break;
            case CUSTOMER_ID:
                thirdParty
                        = com.amazon.minerva.client.thirdparty.api.Predefined.CUSTOMER_ID;
                break;
            case MARKETPLACE_ID:
                thirdParty
                        = com.amazon.minerva.client.thirdparty.api.Predefined.MARKETPLACE_ID;
                break;
            case COUNTRY_OF_RESIDENCE:
                thirdParty
                        = com.amazon.minerva.client.thirdparty.api.Predefined.COUNTRY_OF_RESIDENCE;
                break;
            case DEVICE_LANGUAGE:
                thirdParty
                        = com.amazon.minerva.client.thirdparty.api.Predefined.DEVICE_LANGUAGE;
                break;
            case OTA_GROUP_NAME:
                thirdParty
                        = com.amazon.minerva.client.thirdparty.api.Predefined.OTA_GROUP_NAME;
                break;
            case TIME_ZONE:
                thirdParty
                        = com.amazon.minerva.client.thirdparty.api.Predefined.TIME_ZONE;
                break;
            // A common constant with no case here is logged and dropped, leaving the event
            // unchanged instead of throwing.
            default:
                Log.e(TAG, "ERROR - " + predefined.name() + " is not supported "
                        + "at this time");
                return;
        }
        // Reached only after a case assigned thirdParty, since the default branch returns first.
        mAndroidMetricEvent.addPredefined(thirdParty);
    }

    @Override
    public void addString(final String key, final String value) {
        mAndroidMetricEvent.addString(key, value);

    }

    @Override
    public void addTimestamp(final String key, final Date date) {
        mAndroidMetricEvent.addTimestamp(key, date);
    }

    /**
     * Retrieve provided Metric Event.
     * @return Android Metric Event
     */
    public MetricEvent getAndroidMetricEvent() {
        // Returns the live wrapped reference, or null if built with the default constructor and
        // never set.
        return mAndroidMetricEvent;
    }

    @Override
    public String getMetricGroupId() {
        // Group and schema IDs are read from the wrapped event, so they change if
        // setAndroidMetricEvent swaps it.
        return mAndroidMetricEvent.getMetricGroupId();
    }

    @Override
    public String getSchemaId() {
        return mAndroidMetricEvent.getSchemaId();
    }

    /**
     * A priority can only be set through the three-argument constructor; this call has no effect.
     */
    @Override
    public void setLowPriority() {
        // Do nothing
    }

    @Override
    public boolean isLowPrioritySet() {
        // Always false, even when the event was built with a priority.
        return false;
    }

    /**
     * Set a {@link MetricEvent} as the Metric Event.
     * @param metricEvent New Metric Event to set
     */
    public void setAndroidMetricEvent(final MetricEvent metricEvent) {
        // All later calls go to the new event; passing null makes every later add or getter throw.
        mAndroidMetricEvent = metricEvent;
    }

    @Override
    public void addTimestamp(final String key, final Date date, final TimeZone timeZone) {
        // Forwards the time zone along with the date and key, unlike the two-argument overload.
        mAndroidMetricEvent.addTimestamp(key, date, timeZone);
    }
}
