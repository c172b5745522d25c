/*
 * Process-wide singleton that checks and adapts the common-layer auth and compliance
 * collaborators, then hands them to the thirdparty AmazonMinervaServiceInitializer singleton. Each
 * shorter initialize overload fills its next trailing argument with null and calls the next longer
 * one, ending in the ten-argument version. That version validates required inputs, wraps each
 * interface in its matching adapter, and initializes the underlying service only when it reports
 * not yet initialized. Every overload holds this instance's monitor, so two calls through this
 * adapter cannot interleave between that check and the initialize call. A repeat call after
 * success is ignored, even with different arguments.
 */
package com.amazon.minerva.client.common.internal.android;

import android.content.Context;

import com.amazon.minerva.client.common.api.provider.CustomerInfoProvider;
import com.amazon.minerva.client.common.compliance.ChildProfileVerifier;
import com.amazon.minerva.client.common.compliance.NonAnonymousCustomerIdProvider;
import com.amazon.minerva.client.common.compliance.UserControlVerifier;
import com.amazon.minerva.client.common.internal.AmazonMinervaServiceInitializerAdapter;
import com.amazon.minerva.client.common.internal.compliance.ChildProfileVerifierAdapter;
import com.amazon.minerva.client.common.internal.compliance.NonAnonymousCustomerIdProviderAdapter;
import com.amazon.minerva.client.common.internal.compliance.UserControlVerifierAdapter;
import com.amazon.minerva.client.common.internal.provider.CustomerInfoProviderAdapter;
import com.amazon.minerva.client.common.internal.transport.OAuthProviderAdapter;
import com.amazon.minerva.client.common.transport.OAuthProvider;
import com.amazon.minerva.client.thirdparty.api.AmazonMinervaServiceInitializer;

/**
 * Adapter class for the Android metrics service initializer.
 */
public class AndroidMinervaServiceInitializerAdapter implements
        AmazonMinervaServiceInitializerAdapter {

    /**
     * Created eagerly when the class loads; not final, but assigned nowhere else in this class.
     */
    private static AndroidMinervaServiceInitializerAdapter INSTANCE
            = new AndroidMinervaServiceInitializerAdapter();

    /**
     * Looks up the thirdparty singleton once, at construction; both isInitialized and initialize
     * go to this same object.
     */
    private AmazonMinervaServiceInitializer mAmazonMinervaServiceInitializer
            = AmazonMinervaServiceInitializer.getInstance();

    /**
     * Private so getInstance is the only way to obtain the adapter.
     */
    private AndroidMinervaServiceInitializerAdapter() {
    }

    /**
     * Get AndroidMinervaServiceInitializerAdapter singleton.
     * @return AndroidMinervaServiceInitializerAdapter instance
     */
    public static AndroidMinervaServiceInitializerAdapter getInstance() {
        // Returns the same instance on every call.
        return INSTANCE;
    }

    /**
     * Initialize without a non-anonymous customer ID provider.
     */
    @Override
    public void initialize(final Context context,
                                        final String deviceType,
                                        final OAuthProvider authProvider,
                                        final ChildProfileVerifier childProfileVerifier,
                                        final UserControlVerifier userControlVerifier,
                                        final String appInstanceIdentifier) {
        // synchronized(this) takes the same monitor as the synchronized overloads it calls, and
        // Java monitors are reentrant, so the nested calls do not deadlock.
        synchronized (this) {
            initialize(context, deviceType, authProvider, childProfileVerifier, userControlVerifier,
                    appInstanceIdentifier, null);
        }
    }

    /**
     * Initialize adapter method.
     * @param context               Context from application
     * @param deviceType            Device type that this metric is being recorded from
     * @param authProvider          OAuth provider that will be used for all authentication for
     * metrics
     * @param childProfileVerifier  Child Profile Verifier
     * @param userControlVerifier   User Control Verifier
     * @param appInstanceIdentifier App version to differentiate metrics within
     * schemas
     * @param nonAnonymousCustomerIdProvider provide non-anonymous customer ID
     */
    @Override
    public synchronized void initialize(final Context context,
                                        final String deviceType,
                                        final OAuthProvider authProvider,
                                        final ChildProfileVerifier childProfileVerifier,
                                        final UserControlVerifier userControlVerifier,
                                        final String appInstanceIdentifier,
                                        final NonAnonymousCustomerIdProvider nonAnonymousCustomerIdProvider) {
        // Adds a null otaGroupName and moves one step along the chain.
        initialize(context, deviceType, authProvider, childProfileVerifier, userControlVerifier,
                appInstanceIdentifier, nonAnonymousCustomerIdProvider, null);
    }


    @Override
    public synchronized void initialize(final Context context,

                                        final String deviceType,
                                        final OAuthProvider authProvider,
                                        final ChildProfileVerifier childProfileVerifier,
                                        final UserControlVerifier userControlVerifier,
                                        final String appInstanceIdentifier,
                                        final NonAnonymousCustomerIdProvider nonAnonymousCustomerIdProvider,
                                        final String otaGroupName) {
        // Adds a null region.
        initialize(context, deviceType, authProvider, childProfileVerifier, userControlVerifier,
                appInstanceIdentifier, nonAnonymousCustomerIdProvider, otaGroupName, null);
    }

    @Override
    public synchronized void initialize(final Context context,
                                        final String deviceType,
                                        final OAuthProvider authProvider,
                                        final ChildProfileVerifier childProfileVerifier,
                                        final UserControlVerifier userControlVerifier,
                                        final String appInstanceIdentifier,
                                        final NonAnonymousCustomerIdProvider nonAnonymousCustomerIdProvider,
                                        final String otaGroupName,
                                        final String region) {
        // Adds a null customerInfoProvider, reaching the ten-argument method that does the work.
        initialize(context, deviceType, authProvider, childProfileVerifier, userControlVerifier,
                appInstanceIdentifier, nonAnonymousCustomerIdProvider, otaGroupName, region, null);
    }

    @Override
    public void initialize(final Context context,
                                        final String deviceType,
                                        final OAuthProvider authProvider,
                                        final ChildProfileVerifier childProfileVerifier,
                                        final UserControlVerifier userControlVerifier) {
        // Top of the chain. For example, initialize(ctx, "T", auth, child, user) goes through the
        // six-, seven-, eight- and nine-argument forms and reaches the ten-argument form with five
        // trailing nulls.
        synchronized (this) {
            initialize(context, deviceType, authProvider, childProfileVerifier, userControlVerifier, null);
        }
    }

    /**
     * Initializer method.
     *
     * @param context               Context from application
     * @param deviceType            Device type that this metric is being recorded from
     * @param authProvider          OAuth provider that will be used for all authentication for
     * metrics
     * @param childProfileVerifier  Child Profile Verifier
     * @param userControlVerifier   User Control Verifier
     * @param appInstanceIdentifier App version to differentiate metrics within
     * schemas
     * @param nonAnonymousCustomerIdProvider provide non-anonymous customer ID
     */
    @Override
    public synchronized void initialize(final Context context,
                                        final String deviceType,
                                        final OAuthProvider authProvider,
                                        final ChildProfileVerifier childProfileVerifier,
                                        final UserControlVerifier userControlVerifier,
                                        final String appInstanceIdentifier,
                                        final NonAnonymousCustomerIdProvider nonAnonymousCustomerIdProvider,
                                        final String otaGroupName,
                                        final String region,
                                        final CustomerInfoProvider customerInfoProvider) {

        // Check prerequisites
        if (deviceType == null || deviceType.isEmpty()) {
            // A null and an empty device type are both rejected. All checks run before any adapter
            // is built or the service is touched, so a failing call changes no state.
            throw new IllegalStateException("Non-null and Non-empty device type required");
        }
        // Only device type, auth provider and the two verifiers are required here; context,
        // appInstanceIdentifier, otaGroupName and region pass through unchecked.
        if (authProvider == null) {
            throw new IllegalStateException("OAuthProvider cannot be null");
        }

        if (childProfileVerifier == null) {
            throw new IllegalStateException("ChildProfileVerifier cannot be null");
        }

        if (userControlVerifier == null) {
            throw new IllegalStateException("User control verifier cannot be null");
        }

        // Instantiate adapters to provide to metric service initializer
        OAuthProviderAdapter authProviderAdapter = new OAuthProviderAdapter(authProvider);
        // Each required collaborator is wrapped in the thirdparty-facing adapter type that the
        // underlying initializer expects.
        ChildProfileVerifierAdapter childProfileVerifierAdapter =
                new ChildProfileVerifierAdapter(childProfileVerifier);
        UserControlVerifierAdapter userControlVerifierAdapter =
                new UserControlVerifierAdapter(userControlVerifier);
        // The optional providers stay null instead of being wrapped, so the service receives null
        // rather than an adapter around null.
        NonAnonymousCustomerIdProviderAdapter nonAnonymousCustomerIdProviderAdapter =
                nonAnonymousCustomerIdProvider == null ? null :
                        new NonAnonymousCustomerIdProviderAdapter(nonAnonymousCustomerIdProvider);
        CustomerInfoProviderAdapter customerInfoProviderAdapter = customerInfoProvider == null ? null :
                new CustomerInfoProviderAdapter(customerInfoProvider);

        // Validation and wrapping run even when this check then skips initialization, so a repeat
        // call with a null auth provider still throws.
        if (!mAmazonMinervaServiceInitializer.isInitialized()) {
            // Arguments are passed positionally in the same order as this method's parameters,
            // with the adapters replacing the common-layer objects.
            mAmazonMinervaServiceInitializer.initialize(context, deviceType, authProviderAdapter,
                    childProfileVerifierAdapter, userControlVerifierAdapter, appInstanceIdentifier,
                    nonAnonymousCustomerIdProviderAdapter, otaGroupName, region, customerInfoProviderAdapter);
        }
    }

    @Override
    public boolean isInitialized() {
        // Reports the thirdparty initializer's state, so it is also true if that service was
        // initialized by a call that did not go through this adapter.
        return mAmazonMinervaServiceInitializer.isInitialized();
    }
}
