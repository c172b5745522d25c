/*
 * The session and marketplace treatments are assigned for; equal when both are.
 */
package com.amazon.weblab.mobile.model;

import java.util.Objects;

public final class SessionInfo {
    private final String sessionId;
    private final String marketplaceId;

    public SessionInfo(String sessionId, String marketplaceId) {
        this.sessionId = sessionId;
        this.marketplaceId = marketplaceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMarketplaceId() {
        return marketplaceId;
    }

    @Override
    public boolean equals(Object other) {
        // Either id may be null, since both are compared with Objects.equals. For example, ("s1",
        // "m1") equals ("s1", "m1") but not ("s1", "m2"), and an object of another class or null
        // is never equal.
        return other instanceof SessionInfo
                && Objects.equals(sessionId, ((SessionInfo) other).sessionId)
                && Objects.equals(marketplaceId, ((SessionInfo) other).marketplaceId);
    }

    @Override
    public int hashCode() {
        // Hashes the two fields that equals compares, so equal instances hash alike and work as
        // map keys.
        return Objects.hash(sessionId, marketplaceId);
    }
}
