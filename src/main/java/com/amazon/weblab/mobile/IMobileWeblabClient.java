/*
 * The mobile weblab client: registered weblabs with their default treatments, the identities
 * treatments are assigned for, and treatment lookups.
 */
package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

import java.util.concurrent.Future;

public interface IMobileWeblabClient {
    /**
     * The default treatment is the fallback used when the assignment core answers with an error,
     * for example when it finds neither an override nor an allocation for the weblab.
     */
    void addWeblab(String weblabName, String defaultTreatment);

    Future<Boolean> cleanUpUnregisteredWeblabs();

    String getDirectedId();

    IMobileWeblabClientAttributes getIMobileWeblabClientAttributes();

    IMobileWeblabRuntimeConfiguration getIMobileWeblabRuntimeConfiguration();

    String getMarketplace();

    String getSession();

    IMobileWeblab getWeblab(String weblabName);

    boolean isWeblabLocked(String weblabName);

    /**
     * A locked treatment's result carries no weblab alias, so WeblabClient.recordTrigger answers
     * it with an error and records no trigger.
     */
    void lockWeblab(String weblabName, String treatment);

    void setDirectedId(String directedId);

    void setMarketplaceId(String marketplaceId);

    void setSessionAndMarketplaceId(String session, String marketplace);

    void setSessionId(String sessionId);

    void unlockWeblab(String weblabName);

    /**
     * Reports a failed update by throwing MobileWeblabException rather than through the return
     * value.
     */
    boolean update() throws MobileWeblabException;

    Future<Boolean> updateAsync();
}
