/*
 * Builds the request body, URL path and headers for fetching treatment assignments for a set of
 * weblabs. The constructor keeps a non-empty weblab collection. appendParamToUrl adds the
 * assignments path after whatever the base class appends. constructPayload serializes the weblabs
 * as a JSON array under one key, and getHttpHeaders marks that body as JSON on top of the base
 * headers.
 */
package com.amazon.weblab.mobile.service;

import android.net.Uri;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;

/**
 * Request object to get treatment assignment from MobileWeblab service
 */
class AssignmentsServiceRequest extends ServiceRequest {
    private static final String WEBLAB_PARAM = "wl[]";
    private static final String ASSIGNMENT_PATH = "assignments/v2";
    private static final String WEBLABS = "Weblabs";
    private static final String CONTENT_TYPE_KEY = "content-type";
    private static final String JSON_CONTENT_TYPE = "application/json";

    private Collection<String> mWeblabs;

    /**
     * Construct a AssignmentsServiceRequest instance.
     *
     * @param clientAttributes client specific attributes
     * @param sessionInfo current session info
     * @param customerInfo current customer info
     * @param weblabs request weblabs
     */
    public AssignmentsServiceRequest(IMobileWeblabClientAttributes clientAttributes,
            SessionInfo sessionInfo, CustomerInfo customerInfo, Collection<String> weblabs) {
        super(clientAttributes, sessionInfo, customerInfo);

        // A null or empty collection is logged and then ends construction, because `throw null`
        // raises a NullPointerException.
        if (weblabs != null && !weblabs.isEmpty()) {
            // Only the reference is kept, so later changes to the caller's collection show up in
            // the payload built afterwards.
            mWeblabs = weblabs;
        } else {
            Logger.error("Weblabs can't be null or empty.");
            throw null;
        }
    }

    @Override
    public void appendParamToUrl(Uri.Builder builder) {
        super.appendParamToUrl(builder);
        // The path is added after the base class's parameters and is not re-encoded, so it must
        // already be URL-safe.
        builder.appendEncodedPath(ASSIGNMENT_PATH);
    }

    @Override
    public String constructPayload() throws MobileWeblabException {
        JSONArray weblabArray;
        try {
            // For weblabs ["A", "B"] the payload is {"Weblabs":["A","B"]}. A JSONException is
            // wrapped in a MobileWeblabException.
            weblabArray = new JSONArray(mWeblabs);
            JSONObject payload = new JSONObject();
            payload.put(WEBLABS, weblabArray);
            return payload.toString();
        } catch (JSONException e) {
            throw new MobileWeblabException("Cannot generate JSON object.", e);
        }
    }

    @Override
    public Map<String, String> getHttpHeaders() {
        // The content type is added to the map the base class returns, and that same map is
        // returned.
        Map<String, String> headers = super.getHttpHeaders();
        headers.put(CONTENT_TYPE_KEY, JSON_CONTENT_TYPE);
        return headers;
    }
}
