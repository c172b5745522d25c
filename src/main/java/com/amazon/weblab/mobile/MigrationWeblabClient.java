/*
 * Wraps two weblab clients, a V1 client that is always built and an optional V2 client, and routes
 * each call between them according to a gating treatment string. The constructor turns that string
 * into a WeblabClientGatingWeblabChecker and decides whether to create V2 and an ExperimentHelper
 * that compares the two clients' answers. Setters and addWeblab go to every client that exists, so
 * both stay in step, while reads, locks and updates go to one master chosen by the checker. The
 * gating weblab itself is always served by V1, so the treatment that decides the routing never
 * depends on V2.
 */
package com.amazon.weblab.mobile;

import android.content.Context;

import com.amazon.weblab.mobile.experimental.PlatformWeblabs;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.migrationhelper.ExperimentHelper;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;

import java.util.concurrent.Future;

import unnamed.Logger;

public class MigrationWeblabClient implements IMobileWeblabRustCoreClient, IMobileWeblabClient {
    /**
     * Weblab ID of the gating weblab; calls that name it always go to mV1Client whatever the
     * treatment.
     */
    private static final String kWeblabV2ClientGatingWeblabID = "MBM_ANDROID_V2_CLIENT_1083093";

    /**
     * Never null after construction; mV2Client is null only in the V1-only case, which is why the
     * methods that call both clients check it first.
     */
    private IMobileWeblabClient mV1Client;
    private IMobileWeblabClient mV2Client;
    /**
     * Set only when V2 exists and the treatment is not V2-only, that is for "T2", "T3", "T4" and
     * "T5"; it stays null otherwise.
     */
    ExperimentHelper mExperimentHelper;

    private WeblabClientGatingWeblabChecker mGatingWeblabChecker;

    public MigrationWeblabClient(final MobileWeblabClientAttributes mobileWeblabClientAttributes,
                                 final MobileWeblabRuntimeConfiguration mobileWeblabRuntimeConfiguration,
                                 final String directedId,
                                 final String marketplaceId,
                                 final String session,
                                 final Context context,
                                 final String gatingTreatmentOverride)
    {
        mV1Client = new WeblabClientWithNameValidation(
                mobileWeblabClientAttributes,
                mobileWeblabRuntimeConfiguration,
                directedId,
                marketplaceId,
                session,
                context
        );

        // A non-null override takes precedence over the treatment held in
        // PlatformWeblabsGlobalState.
        String clientGatingWeblabTreatment = gatingTreatmentOverride != null ?
                gatingTreatmentOverride :
                PlatformWeblabsGlobalState.getClientGatingWeblabTreatment();

        // Initialize WeblabClientGatingWeblabChecker
        mGatingWeblabChecker = new WeblabClientGatingWeblabChecker(clientGatingWeblabTreatment);

        // Initialize v2 client if needed
        if(!mGatingWeblabChecker.isV1Only()) {
            // V2 receives newly constructed attribute and configuration objects built from the
            // caller's; the attributes are also given PlatformWeblabs.values().
            mV2Client = WeblabClientV2.createClient(
                    new MobileWeblabClientAttributes(mobileWeblabClientAttributes, PlatformWeblabs.values()),
                    new MobileWeblabRuntimeConfiguration(mobileWeblabRuntimeConfiguration),
                    directedId,
                    marketplaceId,
                    session,
                    context
            );

            // If gating weblab treatment is not v2 only, then start ExperimentHelper.
            if(!mGatingWeblabChecker.isV2Only()) {
                // The cast needs the object returned by WeblabClientV2.createClient to be a
                // WeblabClientV2, because ExperimentHelper takes the concrete type.
                mExperimentHelper = new ExperimentHelper(mV1Client, (WeblabClientV2) mV2Client);
                // Subscribe callback to ExperimentTriggerEventBus so that canary test can be triggered when experiment trigger action triggers.
                if (mGatingWeblabChecker.isCanaryTestEnabled()) {
                    // Happens only for "T3": every event on ExperimentTriggerEventBus runs a
                    // canary test through the helper, whatever weblab ID the event carries.
                    ExperimentTriggerEventBus.subscribe(new ExperimentTriggerEventBus.Listener() {
                        @Override
                        public void onEvent(String weblabId) {
                            Logger.d("Received experiment trigger event: ", weblabId, "MWAC");
                            mExperimentHelper.invokeCanaryTest();
                        }
                    });
                }
            }
        }
    }

    /**
     * Reached only for "T4" and "T5", where mExperimentHelper exists; the master's result is
     * returned unchanged after the helper compares it with the other client.
     */
    private IMobileWeblab getWeblabAndCompareTwoClients(String weblabId) {
        // Get treatment from master client and compare it with the other client
        IMobileWeblabClient masterClient = getClient();
        IMobileWeblab weblab = masterClient.getWeblab(weblabId);
        mExperimentHelper.compareClientsForWeblab(weblab, weblabId, masterClient);
        return weblab;
    }

    @Override
    public void addWeblab(String s, String s1) {
        // Registered on both clients so that whichever one getWeblab selects, including V2 for the
        // canary IDs under "T3", knows the weblab.
        if(mV1Client != null)
            mV1Client.addWeblab(s, s1);

        if(mV2Client != null)
            mV2Client.addWeblab(s, s1);
    }

    @Override
    public Future<Boolean> cleanUpUnregisteredWeblabs() {
        return getClient().cleanUpUnregisteredWeblabs();
    }

    /**
     * Decide which client will be used as a master for the specific scenario. It's:
     * V1 - if no treatment for the gating weblab, or treatment for gating weblab is T1 or T2 or T3 or T4
     * V2 - if treatment for gating weblab is T5 or T6
     * */
    public IMobileWeblabClient getClient() {
        // "T1" to "T4" and any unknown or null treatment all end up on V1 here; for "T5" or "T6",
        // mV2Client is non-null because the constructor creates it whenever the treatment is not
        // V1-only.
        IMobileWeblabClient masterClient;
        // If the gating weblab treatment is v2 only or v2 over v1, then use V2 client.
        // Otherwise, use V1 client.
        if(mGatingWeblabChecker.isV2Only() || mGatingWeblabChecker.isV2OverV1()) {
            masterClient = mV2Client;
        } else {
            masterClient = mV1Client;
        }

        return masterClient;
    }

    @Override
    public String getDirectedId() {
        return getClient().getDirectedId();
    }

    @Override
    public IMobileWeblabClientAttributes getIMobileWeblabClientAttributes() {
        return getClient().getIMobileWeblabClientAttributes();
    }

    @Override
    public IMobileWeblabRuntimeConfiguration getIMobileWeblabRuntimeConfiguration() {
        return getClient().getIMobileWeblabRuntimeConfiguration();
    }

    @Override
    public String getMarketplace() {
        return getClient().getMarketplace();
    }

    @Override
    public String getSession() {
        return getClient().getSession();
    }

    /**
     * Getting weblab from the client chosen by the gating weblab treatment.
     * The gating weblab itself is always read from the V1 client.
     * */
    @Override
    public IMobileWeblab getWeblab(String weblabId) {
        // The gating-weblab check comes first, so even under "T6" the gating weblab is read from
        // V1, and weblabId must be non-null because equals is called on it. For example, with "T3"
        // the two app-start weblab IDs below come from V2 and every other ID from V1, while with
        // "T2" V2 exists but every read here still comes from V1.
        IMobileWeblab returningWeblab = null;
        if(weblabId.equals(kWeblabV2ClientGatingWeblabID)) {
            returningWeblab = mV1Client.getWeblab(weblabId);
        } else if(mGatingWeblabChecker.isV2Only()){
            returningWeblab = mV2Client.getWeblab(weblabId);
        } else if(mGatingWeblabChecker.isV1OverV2() || mGatingWeblabChecker.isV2OverV1()) {
            returningWeblab = getWeblabAndCompareTwoClients(weblabId);
        } else {
            IMobileWeblabClient masterClient = mV1Client;
            if (mGatingWeblabChecker.isCanaryTestEnabled() &&
                    ("WEBLAB_ANDROID_CLIENT_APP_START_SESSION_WEBLAB_1298452".equals(weblabId)
                            || "WEBLAB_ANDROID_CLIENT_APP_START_CUSTOMER_WEBLAB_1298454".equals(weblabId))) {
                masterClient = mV2Client;
            }
            returningWeblab = masterClient.getWeblab(weblabId);
        }
        return returningWeblab;
    }

    /**
     * Initialize the RustCore of the V2 client.
     *
     * @return the V2 client's result, or false if there is no V2 client supporting it.
     */
    @Override
    public boolean initRustCore() {
        // The null check covers the V1-only case, and the instanceof check is needed because
        // mV2Client is declared as IMobileWeblabClient.
        if(mV2Client != null && mV2Client instanceof IMobileWeblabRustCoreClient) {
            return ((IMobileWeblabRustCoreClient) mV2Client).initRustCore();
        }
        return false;
    }

    @Override
    public boolean isWeblabLocked(String marketplaceId) {
        // The argument is compared with the gating weblab ID, so a lock query for that ID always
        // goes to V1.
        IMobileWeblabClient masterClient = marketplaceId.equals(kWeblabV2ClientGatingWeblabID) ? mV1Client : getClient();
        boolean isWeblabLocked = masterClient.isWeblabLocked(marketplaceId);

        return isWeblabLocked;
    }

    @Override
    public void lockWeblab(String weblabId, String treatment) {
        IMobileWeblabClient masterClient =
                weblabId.equals(kWeblabV2ClientGatingWeblabID) ? mV1Client : getClient();

        masterClient.lockWeblab(weblabId, treatment);
    }

    @Override
    public void setDirectedId(String directedId) {
        if(mV1Client != null)
            mV1Client.setDirectedId(directedId);

        if(mV2Client != null)
            mV2Client.setDirectedId(directedId);
    }

    @Override
    public void setMarketplaceId(String marketplaceId) {
        if(mV1Client != null)
            mV1Client.setMarketplaceId(marketplaceId);

        if(mV2Client != null)
            mV2Client.setMarketplaceId(marketplaceId);
    }

    @Override
    public void setSessionAndMarketplaceId(String session, String marketplaceId) {
        if(mV1Client != null)
            mV1Client.setSessionAndMarketplaceId(session, marketplaceId);

        if(mV2Client != null)
            mV2Client.setSessionAndMarketplaceId(session, marketplaceId);
    }

    @Override
    public void setSessionId(String session) {
        if(mV1Client != null)
            mV1Client.setSessionId(session);

        if(mV2Client != null)
            mV2Client.setSessionId(session);
    }

    @Override
    public void unlockWeblab(String weblabId) {
        IMobileWeblabClient masterClient =
                weblabId.equals(kWeblabV2ClientGatingWeblabID) ? mV1Client : getClient();

        masterClient.unlockWeblab(weblabId);
    }

    @Override
    public boolean update() throws MobileWeblabException {
        // Follows getClient's master rule, as updateAsync does: "T5" or "T6" updates V2, and
        // everything else updates V1.
        if(mV1Client != null)
            return getClient().update();

        return true;
    }

    @Override
    public Future<Boolean> updateAsync() {
        // Follows the same master rule as getClient: "T5" or "T6" updates V2, and everything else
        // updates V1.
        return mGatingWeblabChecker.isV2OverV1() || mGatingWeblabChecker.isV2Only()
                ? mV2Client.updateAsync() : mV1Client.updateAsync();
    }

    /**
     * This class is used to determine the treatments of the gating weblab for this migration process.
     */
    public static class WeblabClientGatingWeblabChecker {
        private final boolean mIsV1Only;
        private final boolean mIsV1WithV2Initialized;
        private final boolean mIsCanaryTestEnabled;
        private final boolean mIsV1OverV2;
        private final boolean mIsV2OverV1;
        private final boolean mIsV2Only;

        /**
         * Each flag calls equals on the constant, so a null or unrecognised treatment leaves all
         * five false and makes mIsV1Only true. For example, "T3" sets only mIsCanaryTestEnabled,
         * so V1-only is false, while "T1" or null matches nothing and gives V1-only. At most one
         * of the five flags can be true, because each one tests a different string.
         */
        public WeblabClientGatingWeblabChecker(String gatingWeblabTreatment) {
            mIsV1WithV2Initialized = "T2".equals(gatingWeblabTreatment);
            mIsCanaryTestEnabled = "T3".equals(gatingWeblabTreatment);
            mIsV1OverV2 =  "T4".equals(gatingWeblabTreatment);
            mIsV2OverV1 =  "T5".equals(gatingWeblabTreatment);
            mIsV2Only = "T6".equals(gatingWeblabTreatment);
            mIsV1Only = !(mIsV2Only || mIsV1OverV2 || mIsV2OverV1
                    || mIsCanaryTestEnabled || mIsV1WithV2Initialized);
        }

        public boolean isCanaryTestEnabled() {
            return mIsCanaryTestEnabled;
        }

        public boolean isV1Only() {
            return mIsV1Only;
        }

        public boolean isV1OverV2() {
            return mIsV1OverV2;
        }

        public boolean isV1WithV2Initialized() {
            return mIsV1WithV2Initialized;
        }

        public boolean isV2Only() {
            return mIsV2Only;
        }

        public boolean isV2OverV1() {
            return mIsV2OverV1;
        }
    }
}
