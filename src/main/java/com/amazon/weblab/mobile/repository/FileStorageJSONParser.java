/*
 * Converts one backup snapshot between JSON text and model objects. A single root JSONObject holds
 * the application version string, a session_info object with the session and marketplace ids, and
 * a treatment_assignments array with one object per assignment. To read, build the parser from
 * text and call the get methods; each returns null when its top-level key is absent. To write, use
 * the no-argument constructor, chain the put calls and finish with toString. Each put replaces
 * whatever the root held under its key, so calling one twice keeps only the last value. The keys
 * below serve both directions, so changing one stops files written earlier from being read.
 */
package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Validation;

class FileStorageJSONParser
{
    private static final String JSON_APP_VERSION_ID = "app_version";

    private static final String JSON_SESSION_INFO = "session_info";

    private static final String JSON_SESSION_MARKETPLACE_ID = "marketplace_id";

    private static final String JSON_SESSION_SESSION_ID = "session_id";

    private static final String JSON_TREATMENT_ASSIGNMENTS = "treatment_assignments";

    private static final String JSON_TREATMENT_ASSIGNMENT_CAN_TRIGGER = "can_trigger";

    private static final String JSON_TREATMENT_ASSIGNMENT_DATE_MODIFIED = "date_modified";

    private static final String JSON_TREATMENT_ASSIGNMENT_IS_LOCKED = "is_locked";

    private static final String JSON_TREATMENT_ASSIGNMENT_KEEP_IN_CACHE_DATE_IN_MILLIS =
            "keep_in_cache_date_in_millis";

    private static final String JSON_TREATMENT_ASSIGNMENT_SUGGESTED_EXPIRATION =
            "suggested_expiration";

    private static final String JSON_TREATMENT_ASSIGNMENT_TREATMENT = "treatment";

    private static final String JSON_TREATMENT_ASSIGNMENT_VERSION = "version";

    private static final String JSON_TREATMENT_ASSIGNMENT_WEBLAB = "weblab";

    /**
     * The root object is the only state and is shared by every get and put call; it is never
     * replaced after construction.
     */
    private JSONObject mRoot;

    public FileStorageJSONParser(String json)
    {
        // Malformed text makes the org.json constructor throw a JSONException, so a parser that
        // exists always holds a valid object.
        mRoot = new JSONObject(json);
    }

    public FileStorageJSONParser()
    {
        mRoot = new JSONObject();
    }

    public String getApplicationVersion()
    {
        if (!mRoot.has(JSON_APP_VERSION_ID))
        {
            return null;
        }

        return mRoot.getString(JSON_APP_VERSION_ID);
    }

    public SessionInfo getSessionInfo()
    {
        if (!mRoot.has(JSON_SESSION_INFO))
        {
            return null;
        }

        JSONObject jsonSessionInfo = mRoot.getJSONObject(JSON_SESSION_INFO);
        // Both ids are required: getString throws a JSONException when a key is missing, so a
        // partial session_info object fails the read instead of yielding null fields.
        return new SessionInfo(jsonSessionInfo.getString(JSON_SESSION_SESSION_ID),
                jsonSessionInfo.getString(JSON_SESSION_MARKETPLACE_ID));
    }

    public Map<String, TreatmentAssignment> getTreatmentAssignments(String clientIdentifier)
    {
        if (!mRoot.has(JSON_TREATMENT_ASSIGNMENTS))
        {
            return null;
        }

        HashMap<String, TreatmentAssignment> treatmentAssignments =
                new HashMap<String, TreatmentAssignment>();
        JSONArray jsonTreatmentAssignmentsArray =
                mRoot.getJSONArray(JSON_TREATMENT_ASSIGNMENTS);

        for (int i = 0; i < jsonTreatmentAssignmentsArray.length(); ++i)
        {
            JSONObject jsonTreatmentAssignment =
                    jsonTreatmentAssignmentsArray.getJSONObject(i);

            /*
             * entries without a keep-in-cache date default to the current time
             */
            long keepInCacheDateInMillis =
                    jsonTreatmentAssignment.optLong(JSON_TREATMENT_ASSIGNMENT_KEEP_IN_CACHE_DATE_IN_MILLIS);
            // optLong yields 0 when the key is missing or not a number, so 0 is read as unset; a
            // stored date of exactly 0 is also replaced by the current time.
            if (keepInCacheDateInMillis == 0)
            {
                keepInCacheDateInMillis = System.currentTimeMillis();
            }

            // Every other field is required, so a missing weblab, treatment, version,
            // date_modified, suggested_expiration or can_trigger value throws a JSONException and
            // aborts the whole read, not just this entry.
            TreatmentAssignment treatmentAssignment =
                    new TreatmentAssignment(
                            jsonTreatmentAssignment
                                    .getString(JSON_TREATMENT_ASSIGNMENT_WEBLAB),
                            jsonTreatmentAssignment
                                    .getString(JSON_TREATMENT_ASSIGNMENT_TREATMENT),
                            jsonTreatmentAssignment
                                    .getString(JSON_TREATMENT_ASSIGNMENT_VERSION),
                            jsonTreatmentAssignment
                                    .getLong(JSON_TREATMENT_ASSIGNMENT_DATE_MODIFIED),
                            jsonTreatmentAssignment
                                    .getLong(JSON_TREATMENT_ASSIGNMENT_SUGGESTED_EXPIRATION),
                            jsonTreatmentAssignment
                                    .getBoolean(JSON_TREATMENT_ASSIGNMENT_CAN_TRIGGER),
                             keepInCacheDateInMillis
                            );

            // The lock flag is not a constructor argument, so it is applied after construction; it
            // is required in the same way as the other fields.
            treatmentAssignment
                    .setLocked(jsonTreatmentAssignment
                            .getBoolean(JSON_TREATMENT_ASSIGNMENT_IS_LOCKED));

            // Entries are keyed by weblab name, so when two array entries share a name the later
            // one wins.
            treatmentAssignments.put(treatmentAssignment.getWeblabName(),
                    treatmentAssignment);
        }

        // An empty array yields an empty map, which differs from the null returned when the key is
        // absent.
        return treatmentAssignments;
    }

    public FileStorageJSONParser putApplicationVersion(String appVersion)
    {
        // On invalid input this returns null instead of this after Validation.fail, so a chained
        // call on the result would throw a NullPointerException if Validation.fail returns.
        if (appVersion == null || appVersion.isEmpty())
        {
            Validation.fail("appVersion cannot be null nor empty");
            return null;
        }
        mRoot.put(JSON_APP_VERSION_ID, appVersion);

        return this;
    }

    public FileStorageJSONParser putSessionInfo(SessionInfo sessionInfo)
    {
        if (sessionInfo == null)
        {
            Validation.fail("sessionInfo cannot be null");
            return null;
        }

        JSONObject jsonSessionInfo = new JSONObject();

        jsonSessionInfo.put(JSON_SESSION_SESSION_ID, sessionInfo.getSessionId());
        jsonSessionInfo.put(JSON_SESSION_MARKETPLACE_ID,
                sessionInfo.getMarketplaceId());

        mRoot.put(JSON_SESSION_INFO, jsonSessionInfo);

        return this;
    }

    public FileStorageJSONParser putTreatmentAssignments(
            Collection<TreatmentAssignment> treatmentAssignments)
    {
        if (treatmentAssignments == null)
        {
            Validation.fail("treatmentAssignments cannot be null");
            return null;
        }

        // The array is rebuilt from scratch, so assignments written earlier that are not in this
        // collection are dropped; an empty collection writes an empty array.
        JSONArray jsonTreatmentAssignmentArray = new JSONArray();

        for (TreatmentAssignment treatmentAssignment : treatmentAssignments)
        {
            JSONObject jsonTreatmentAssignment = new JSONObject();

            jsonTreatmentAssignment.put(JSON_TREATMENT_ASSIGNMENT_CAN_TRIGGER,
                    treatmentAssignment.canTrigger());
            jsonTreatmentAssignment.put(JSON_TREATMENT_ASSIGNMENT_DATE_MODIFIED,
                    treatmentAssignment.getDateModified());
            jsonTreatmentAssignment.put(
                    JSON_TREATMENT_ASSIGNMENT_SUGGESTED_EXPIRATION,
                    treatmentAssignment.getSuggestedExpiration());
            jsonTreatmentAssignment.put(JSON_TREATMENT_ASSIGNMENT_IS_LOCKED,
                    treatmentAssignment.isLocked());
            jsonTreatmentAssignment.put(JSON_TREATMENT_ASSIGNMENT_TREATMENT,
                    treatmentAssignment.getTreatment());
            jsonTreatmentAssignment.put(JSON_TREATMENT_ASSIGNMENT_VERSION,
                    treatmentAssignment.getVersion());
            jsonTreatmentAssignment.put(JSON_TREATMENT_ASSIGNMENT_WEBLAB,
                    treatmentAssignment.getWeblabName());
            // The date is written with the other fields so that getTreatmentAssignments can
            // restore it instead of defaulting to the current time.
            jsonTreatmentAssignment.put(JSON_TREATMENT_ASSIGNMENT_KEEP_IN_CACHE_DATE_IN_MILLIS,
                    treatmentAssignment.getKeepInCacheDateInMillis());
            jsonTreatmentAssignmentArray.put(jsonTreatmentAssignment);
        }

        mRoot.put(JSON_TREATMENT_ASSIGNMENTS, jsonTreatmentAssignmentArray);
        return this;
    }

    @Override
    public String toString()
    {
        // The root is serialized as it stands; the reader looks values up by key, so the key order
        // in the output does not matter.
        return mRoot.toString();
    }
}
