/*
 * Turns an HTTP response into a map of service assignments plus a time-to-live read from the
 * Cache-Control header. The full constructor checks that the payload, the headers and a JSON
 * content type are present. It then reads the TTL and passes the payload and computation name to
 * ServiceAssignmentJSONParser. Any failure, including the checked IOException, is rethrown
 * unchanged through sneakyThrow. The headers-only constructor builds an empty assignment map and
 * takes its TTL from the headers, falling back to 60 seconds if reading them throws.
 */
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.settings.Interval;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import unnamed.ServiceLogger;
import unnamed.Strings;

/**
 * Service response object
 */
class ServiceResponse {
    private final Map<String, ServiceAssignment> mTreatments;
    /**
     * Null when the Cache-Control header is missing or not of the form max-age=value.
     */
    private Interval mCacheControl;

    private static final String CACHE_CONTROL_KEY = "Cache-Control";
    private static final String MAX_AGE_PREFIX = "max-age";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String CONTENT_TYPE_KEY = "Content-Type";

    /**
     * Construct a ServiceResponse instance
     *
     * @param headers the headers of the server response.
     * @param payload the payload of the server response.
     * @param computation the computation's name.
     */

    public ServiceResponse(Map<String, List<String>> headers, String payload, String computation) {
        try {
            if (payload == null) {
                ServiceLogger.log("Service payload should only be null if using createEmptyResponse");
                throw null;
            }

            if (headers == null) {
                ServiceLogger.log("Headers should not be null");
                throw null;
            }

            // Only the first value of the header list is ever inspected.
            List<String> mimeTypes = headers.get(CONTENT_TYPE_KEY);
            if (mimeTypes == null || mimeTypes.isEmpty() || headers.get(CONTENT_TYPE_KEY).get(0) == null) {
                ServiceLogger.log("Service doesn't return a content type.");
                throw null;
            }

            // A prefix match, so "application/json; charset=utf-8" passes, while "text/html"
            // raises an IOException naming the received type.
            if (!headers.get(CONTENT_TYPE_KEY).get(0).startsWith(JSON_CONTENT_TYPE)) {
                throw new IOException(String.format("Service returns type %s, expecting %s", headers.get(CONTENT_TYPE_KEY).get(0),
                        JSON_CONTENT_TYPE));
            }

            // The TTL is read before parsing, and a null TTL does not stop the response from being
            // built.
            mCacheControl = getCacheControlValue(headers);
            mTreatments = ServiceAssignmentJSONParser.parse(payload, computation);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public ServiceResponse(Map<String, List<String>> headers) {
        try {
            mCacheControl = getCacheControlValue(headers);
        } catch (IOException e) {
            // Only a thrown IOException leads to this 60-second default; a missing or malformed
            // header yields a null TTL instead.
            mCacheControl = new Interval(60, TimeUnit.SECONDS);
        }
        mTreatments = new HashMap<String, ServiceAssignment>();
    }

    private Interval getCacheControlValue(Map<String, List<String>> headers) throws IOException {
        TimeUnit unit = TimeUnit.SECONDS;

        List<String> cacheControls = headers.get(CACHE_CONTROL_KEY);
        if (cacheControls == null || cacheControls.isEmpty() || cacheControls.get(0) == null) {
            ServiceLogger.log("Missing cache control key");
            return null;
        }

        String	cacheControl = headers.get(CACHE_CONTROL_KEY).get(0);
        // "max-age=300" splits into ["max-age", "300"] and gives 300 seconds. "no-cache" splits
        // into one part, and "public, max-age=300" has a first part other than max-age, so both
        // return null.
        String[] values = cacheControl.split("=");
        if (values.length != 2 || !MAX_AGE_PREFIX.equals(values[0].trim())) {
            ServiceLogger.log(
                    Strings.concat("Service returns cache control ", cacheControl,
                            ", expecting max-age=<cache_control_value>."));
            return null;
        }

        String cacheControlValue = values[1].trim();
        long value;
        try {
            // A value that is not a whole number, as in "max-age=300, private", gives a TTL of 0
            // rather than null.
            value = Long.parseLong(cacheControlValue);
        } catch (NumberFormatException e) {
            // set default ttl to 0
            value = 0;
        }
        return new Interval(value, unit);
    }

    public Map<String, ServiceAssignment> getAssignments() {
        return mTreatments;
    }

    public Interval getTtl() {
        return mCacheControl;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at run time, so the throwable leaves as is. The
        // RuntimeException return type only lets callers write `throw sneakyThrow(e)`.
        throw (T) thrown;
    }
}
