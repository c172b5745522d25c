/*
 * The signed-in customer treatments are assigned for, by directed id (null when none).
 */
package com.amazon.weblab.mobile.model;

public final class CustomerInfo {
    private volatile String directedId;

    public CustomerInfo(String directedId) {
        this.directedId = directedId;
    }

    public String getDirectedId() {
        return directedId;
    }

    public void setDirectedId(String directedId) {
        this.directedId = directedId;
    }
}
