/*
 * Stand-in for the metrics service client's builder: the settings the weblab client gives it, and
 * the client it builds.
 */
package com.amazon.minerva.client.common.api;

import android.content.Context;

/**
 * Keeps only the region and device type for buildV2. The context, the OAuth provider and both
 * verifiers are taken and dropped.
 */
public final class AmazonMinervaClientBuilder {
    private String region;
    private String deviceType;

    private AmazonMinervaClientBuilder() {
    }

    public static AmazonMinervaClientBuilder standard(Context context) {
        return new AmazonMinervaClientBuilder();
    }

    public AmazonMinervaClientBuilder withRegion(String region) {
        this.region = region;
        return this;
    }

    public AmazonMinervaClientBuilder withDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public AmazonMinervaClientBuilder withOAuthProvider(OAuthProvider provider) {
        return this;
    }

    public AmazonMinervaClientBuilder withChildProfileVerifier(ChildProfileVerifier verifier) {
        return this;
    }

    public AmazonMinervaClientBuilder withUserControlVerifier(UserControlVerifier verifier) {
        return this;
    }

    public AmazonMinervaV2 buildV2() {
        return new AmazonMinervaV2(region, deviceType);
    }
}
