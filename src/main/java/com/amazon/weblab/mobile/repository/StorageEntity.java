/*
 * Holds one backup snapshot: an application version, session info and a treatment map, all checked
 * at construction to be non-null, with the version also non-empty.
 */
package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;

import unnamed.Validation;

class StorageEntity {
    private String mApplicationVersion;

    private SessionInfo mSessionInfo;

    private Map<String, TreatmentAssignment> mTreatments;

    public StorageEntity(String appVersion, SessionInfo info,
            Map<String, TreatmentAssignment> treatments) {
        if (appVersion == null || appVersion.isEmpty()) {
            Validation.fail("appVersion can't be null or empty");
            // If Validation.fail returns, throw null raises a NullPointerException, so no entity
            // is ever built with a missing field.
            throw null;
        }

        if (info == null) {
            Validation.fail("info can't be null");
            throw null;
        }

        if (treatments == null) {
            Validation.fail("treatments can't be null");
            throw null;
        }

        mApplicationVersion = appVersion;
        mSessionInfo = info;
        // The map reference is kept, not copied, so filterAssignments in Repository.save changes,
        // through getTreatments, the very map that this entity writes.
        mTreatments = treatments;
    }

    public String getApplicationVersion() {
        return mApplicationVersion;
    }

    public SessionInfo getSessionInfo() {
        return mSessionInfo;
    }

    public Map<String, TreatmentAssignment> getTreatments() {
        return mTreatments;
    }
}
