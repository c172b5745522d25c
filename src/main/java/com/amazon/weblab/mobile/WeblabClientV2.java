/*
 * Wraps a native weblab client behind the mobile client interfaces, holding the session,
 * marketplace and directed id and answering treatment lookups. createClientWithRustConfig
 * validates its inputs, builds an instance with no internal client and, unless deferral is
 * configured, calls initRustCore. initRustCore creates the internal client at most once under the
 * instance monitor and starts the trigger executor. getWeblab reads from the flatbuffer cache
 * first and falls back to the internal client, storing what it gets back into the cache. Changing
 * the session, marketplace or directed id updates the shared dynamic configuration provider and
 * swaps in a fresh cache, so treatments cached under the old identity are no longer served.
 */
package com.amazon.weblab.mobile;

import android.content.Context;

import com.amazon.weblab.AmazonWeblabRuntimeConfiguration;
import com.amazon.weblab.ApplicationAttributes;
import com.amazon.weblab.WeblabClient;
import com.amazon.weblab.WeblabClientBehavior;
import com.amazon.weblab.mobile.metrics.ApplicationContextHolder;
import com.amazon.weblab.mobile.migrationhelper.TreatmentConversionHelper;
import com.amazon.weblab.mobile.migrationhelper.WeblabDynamicConfigurationProvider;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.service.MobileWeblabDomain;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.util.DelayedExecutorService;
import com.amazon.weblab.util.AmazonWeblabDomain;
import com.amazon.weblab.util.AmazonWeblabResult;
import com.amazon.weblab.util.AmazonWeblabTreatmentNoTriggerResult;
import com.amazon.weblab.util.ErrorReporter;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kotlin.Pair;

/**
 * Implementation of the IMobileWeblabRustCoreClient and IMobileWeblabClient interfaces
 */
public class WeblabClientV2 implements IMobileWeblabRustCoreClient, IMobileWeblabClient {

    // mUpdateFutures keeps track of all the FutureTasks associated with all the WeblabClientCallbacks that
    // were enqueued from updateAsync.
    private final DelayedExecutorService mTriggerExecutor = new DelayedExecutorService();
    /**
     * Static, so one queue is shared by every client instance; any updateAsync call adds to it,
     * and onClientUpdateCallback drains all of it.
     */
    protected static final ConcurrentLinkedQueue<FutureTask<Boolean>> mUpdateFutures = new ConcurrentLinkedQueue<>();
    /**
     * An already-finished future holding true, handed back by the deprecated cleanup call so
     * callers never wait on it.
     */
    private static final Future<Boolean> STATIC_FUTURE_TRUE = CompletableFuture.completedFuture(true);
    private final CustomerInfo mCustomerInfo;
    /**
     * Not final: setSessionInfo replaces it as a whole under the write lock rather than mutating
     * it, while the getters read it without taking the lock.
     */
    private SessionInfo mSessionInfo;

    private final IMobileWeblabClientAttributes mClientAttributes;
    private final IMobileWeblabRuntimeConfiguration mConfiguration;

    // mReadWriteLock guards replacing mSessionInfo
    private final ReentrantReadWriteLock mReadWriteLock;
    /**
     * Null until initRustCore succeeds, because the factory passes null; every method here that
     * calls into it checks for null first and falls back or returns early.
     */
    private WeblabClientBehavior mWeblabClient;

    /**
     * Not final because resetWeblabTreatmentCache replaces it whenever the session, marketplace or
     * directed id changes.
     */
    private WeblabTreatmentFlatbufferCache mWeblabTreatmentCache;
    private final AmazonWeblabRuntimeConfiguration mRustConfiguration;

    private final WeblabDynamicConfigurationProvider weblabDynamicConfigurationProvider;

    public WeblabClientV2(final WeblabClientBehavior weblabClient,
                          final IMobileWeblabClientAttributes clientAttr,
                          final IMobileWeblabRuntimeConfiguration config,
                          String session,
                          String marketplace,
                          String directed,
                          final Context ctx,
                          WeblabDynamicConfigurationProvider weblabDynamicConfigurationProvider,
                          AmazonWeblabRuntimeConfiguration rustConfiguration) {
        // Stores identity and configuration but never creates the internal client itself; the
        // weblabClient argument is kept as given, which is null when built through the factory.
        mSessionInfo = new SessionInfo(session, marketplace);
        mCustomerInfo = new CustomerInfo(directed);
        mClientAttributes = clientAttr;
        this.weblabDynamicConfigurationProvider = weblabDynamicConfigurationProvider;
        mConfiguration = config;
        // Registered globally so that initRustCoreInternal can read the context back from
        // ApplicationContextHolder later instead of keeping it in a field.
        ApplicationContextHolder.setApplicationContext(ctx);
        // Fair mode, so waiting threads acquire the lock roughly in arrival order.
        mReadWriteLock = new ReentrantReadWriteLock(true);

        mWeblabClient = weblabClient;
        this.mRustConfiguration = rustConfiguration;
        // The cache gets this client and the same dynamic configuration provider the core will
        // use, and it is built before the optional load below.
        mWeblabTreatmentCache = new WeblabTreatmentFlatbufferCache( mConfiguration.getDirectory(), clientAttr,  this, weblabDynamicConfigurationProvider);

        if (config.isLoadCacheAtInitEnabled()) {
            mWeblabTreatmentCache.loadTreatmentsFromFlatbuffer();
        }
    }

    // Result handed to the futures created by updateAsync
    public static Boolean updateTaskResult() {
        // Always Boolean.TRUE, obtained through completedUpdateResult.
        return completedUpdateResult();
    }

    /**
     * Creates MobileWeblabClient with the specified parameters. This call initializes the Rust core unless
     * deferring it is enabled in the configuration.
     *
     * @param clientAttr    Client Attributes
     * @param config        Runtime Configuration
     * @param sessionId     Initial value of session id
     * @param marketplaceId Initial value of marketplace Id
     * @param directedId    Initial Directed Id
     * @param ctx           Application context
     * @return WeblabClient object, or null if a parameter is invalid
     */
    public static WeblabClientV2 createClient(final IMobileWeblabClientAttributes clientAttr,
                                              final IMobileWeblabRuntimeConfiguration config,
                                              final String sessionId,
                                              final String marketplaceId,
                                              final String directedId,
                                              final Context ctx) {
        // Delegates with a null core configuration, which is passed on unchanged to the internal
        // client constructor.
        return createClientWithRustConfig(clientAttr, config, sessionId, marketplaceId, directedId, ctx, null);
    }


    /**
     * Creates MobileWeblabClient with the specified parameters. This call initializes the Rust core unless
     * deferring it is enabled in the configuration.
     *
     * @param clientAttr        Client Attributes
     * @param config            Runtime Configuration
     * @param sessionId         Initial value of session id
     * @param marketplaceId     Initial value of marketplace Id
     * @param directedId        Initial Directed Id
     * @param ctx               Application context
     * @param rustConfiguration Runtime configuration passed to the Rust core
     * @return WeblabClient object, or null if a parameter is invalid
     */
    public static WeblabClientV2 createClientWithRustConfig(final IMobileWeblabClientAttributes clientAttr,
                                                            final IMobileWeblabRuntimeConfiguration config,
                                                            final String sessionId,
                                                            final String marketplaceId,
                                                            final String directedId,
                                                            final Context ctx,
                                                            final AmazonWeblabRuntimeConfiguration rustConfiguration) {
        // Each failed check is reported through ValidationLogger, which throws
        // IllegalStateException.
        if (clientAttr == null) {
            ValidationLogger.error("clientAttr can't be null");
            return null;
        }

        if (config == null) {
            ValidationLogger.error("config can't be null");
            return null;
        }

        // Session and marketplace must be non-empty, but directedId is not validated here and may
        // be null or empty.
        if (sessionId == null || sessionId.isEmpty()) {
            ValidationLogger.error("sessionId can't be null nor empty");
            return null;
        }

        if (marketplaceId == null || marketplaceId.isEmpty()) {
            ValidationLogger.error("marketplaceId can't be null nor empty");
            return null;
        }

        if (ctx == null) {
            ValidationLogger.error("context can't be null");
            return null;
        }

        // A single provider instance is shared by this client, its cache and the internal client,
        // and the setters below keep its ids current.
        WeblabDynamicConfigurationProvider weblabDynamicConfigurationProvider = new WeblabDynamicConfigurationProvider(
            marketplaceId, directedId, sessionId);

        // Built with no internal client; the core is created below or on a later initRustCore
        // call.
        WeblabClientV2 weblabClient =  new WeblabClientV2(null, clientAttr, config, sessionId, marketplaceId, directedId, ctx,
            weblabDynamicConfigurationProvider, rustConfiguration);

        // With deferral enabled, lookups come from the cache or the registered defaults until
        // initRustCore is called, and the trigger executor stays unstarted until then.
        if(!config.isDeferRustCoreEnabled()) {
            weblabClient.initRustCore();
            weblabClient.mTriggerExecutor.start();
        }

        return weblabClient;
    }

    /**
     * PILOT and PROD map directly; any other value, including null, becomes TEST.
     */
    private static AmazonWeblabDomain domainFor(MobileWeblabDomain domain) {
        if (domain == MobileWeblabDomain.PILOT) {
            return AmazonWeblabDomain.PILOT;
        }

        if (domain == MobileWeblabDomain.PROD) {
            return AmazonWeblabDomain.PROD;
        }

        return AmazonWeblabDomain.TEST;
    }

    /**
     * True when the given info is not equal to the current one under SessionInfo.equals.
     */
    private boolean hasSessionFlip(SessionInfo sessionInfo) {
        return !mSessionInfo.equals(sessionInfo);
    }

    private static Boolean completedUpdateResult() {
        return Boolean.TRUE;
    }

    // Runs all pending update futures.
    public static void onClientUpdateCallback() {
        // Polls until the queue is empty and runs each task on the calling thread, so tasks added
        // during the drain also run. Example: with three queued updateAsync futures, one call
        // completes all three and leaves the queue empty.
        FutureTask updateFuture = mUpdateFutures.poll();
        while (updateFuture != null) {
            updateFuture.run();
            updateFuture = mUpdateFutures.poll();
        }
    }

    @Override
    public void addWeblab(String weblabName, String defaultTreatment) {
        mClientAttributes.addWeblab(weblabName, defaultTreatment);
    }

    @Deprecated
    @Override
    public Future<Boolean> cleanUpUnregisteredWeblabs() {
        return STATIC_FUTURE_TRUE;
    }

    @Override
    public String getDirectedId() {
        return mCustomerInfo.getDirectedId();
    }

    @Override
    public IMobileWeblabClientAttributes getIMobileWeblabClientAttributes() {
        return mClientAttributes;
    }

    @Override
    public IMobileWeblabRuntimeConfiguration getIMobileWeblabRuntimeConfiguration() {return mConfiguration;}

    /**
     * Return internal native webclient
     */
    public WeblabClientBehavior getInternalClient() {
        // May be null before initRustCore succeeds; WeblabV2 checks for this before it records a
        // trigger.
        return mWeblabClient;
    }

    public DelayedExecutorService getTriggerExecutor() {
        return mTriggerExecutor;
    }

    @Override
    public String getMarketplace() {
        return mSessionInfo.getMarketplaceId();
    }

    @Override
    public String getSession() {
        return mSessionInfo.getSessionId();
    }

    /*
     * Returns the Weblab wrapper class. The treatment is taken from the cache or, failing that, from the
     * internal client at the time of call.
     */

    @Override
    public IMobileWeblab getWeblab(final String weblabName) {
        // Null, empty and unregistered names are reported, and the reporters throw
        // IllegalStateException; only the registration miss goes to ErrorReporter, at info level.
        if (weblabName == null) {
            ValidationLogger.error("weblabName can't be null");
            return null;
        }

        if (weblabName.isEmpty()) {
            ValidationLogger.error("weblabName can't be empty");
            return null;
        }

        if (!mClientAttributes.hasWeblab(weblabName)) {
            ErrorReporter.info("No registered weblab for ".concat(weblabName));
            return null;
        }

        // A cache hit beats the internal client, so a locked or recalculated entry is returned
        // without another core lookup.
        WeblabV2 cachedWeblab = mWeblabTreatmentCache.getCachedWeblab(weblabName);
        if (cachedWeblab != null) {
            return cachedWeblab;
        }

        if (mWeblabClient != null) {
            // A no-trigger lookup, so reading a treatment here records no exposure; that happens
            // only through WeblabV2.recordTrigger.
            Pair<String, AmazonWeblabTreatmentNoTriggerResult> treatmentResult = mWeblabClient.getTreatmentNoTrigger(weblabName);
            WeblabV2 weblabV2 = new WeblabV2(weblabName,
                treatmentResult,
                mClientAttributes.getWeblabTreatment(weblabName),
                this);
            // Cached so that the next getWeblab for this name is served without querying the core.
            mWeblabTreatmentCache.addWeblabToCache(weblabV2);
            return weblabV2;
        } else {
            // Without a core, a result flagged as an error with treatment -1 and a null name is
            // built, so WeblabV2 falls back to the registered default and its trigger reports
            // FAILED while the core is absent. It is not cached, so a call made after init queries
            // the core.
            AmazonWeblabResult weblabResult = new AmazonWeblabResult(true, "Rust core not initialized", -1);
            AmazonWeblabTreatmentNoTriggerResult treatmentNoTriggerResult = new AmazonWeblabTreatmentNoTriggerResult(weblabResult, -1, null);
            Pair<String, AmazonWeblabTreatmentNoTriggerResult> treatmentResult = new Pair(null, treatmentNoTriggerResult);
            return new WeblabV2(weblabName,
                treatmentResult,
                mClientAttributes.getWeblabTreatment(weblabName),
                this);
        }


    }

    @Override
    public boolean initRustCore() {
        return initRustCoreInternal();
    }

    public boolean initRustCoreInternal() {
        // The monitor ensures that concurrent init calls create at most one internal client; later
        // calls see the field set and return true.
        synchronized (this) {
            if(mWeblabClient == null) {
                try {
                    final ApplicationAttributes applicationAttributes = new ApplicationAttributes(
                        mClientAttributes.getApplicationName(),
                        mClientAttributes.getApplicationVersion(),
                        mClientAttributes.getOSName().name(),
                        mClientAttributes.getOSVersion(),
                        mClientAttributes.getIdentifier()
                    );

                    // The core gets the same directory as the flatbuffer cache and the shared
                    // dynamic configuration provider; the two nulls are passed positionally.
                    mWeblabClient = new WeblabClient(applicationAttributes,
                        domainFor(mClientAttributes.getDomain()),
                        mConfiguration.getDirectory(),
                        ApplicationContextHolder.getApplicationContext(),
                        this.weblabDynamicConfigurationProvider,
                        null,
                        null,
                        this.mRustConfiguration);


                    // Subscribers are attached before the trigger executor is started and before
                    // success is reported.
                    mWeblabClient.addSubscriber(this::reCalculateTreatmentCache);
                    mWeblabClient.addSubscriber(WeblabClientV2::onClientUpdateCallback);
                    mTriggerExecutor.start();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            } else{
                return true;
            }

        }
    }

    @Override
    public boolean isWeblabLocked(String weblabName) {
        // Returns false instead of failing when the name is blank or the core is absent.
        if(weblabName == null || weblabName.isEmpty()) {
            return false;
        }
        if(mWeblabClient == null) {
            return false;
        }
        // A weblab counts as locked exactly when the core holds a local override for it.
        return mWeblabClient.hasLocalOverride(weblabName).getHasLocalOverride();
    }

    @Override
    public void lockWeblab(String weblabName, String treatment) {
        if(weblabName == null || weblabName.isEmpty()) {
            return;
        }
        if(treatment == null || treatment.isEmpty()) {
            return;
        }
        if(mWeblabClient == null) {
            return;
        }
        // The core stores the override in numeric form, while the original string is what goes
        // into the cached WeblabV2.
        int treatmentEnum = TreatmentConversionHelper.numericTreatment(treatment);
        AmazonWeblabResult result = mWeblabClient.setLocalOverride(weblabName, treatmentEnum);
        // On error nothing is cached, so getWeblab keeps returning whatever it returned before.
        if(result.getHasError()) {
            return;
        } else {
            // Pairs the requested string with the override result and numeric treatment, so
            // getWeblab returns the locked treatment straight from the cache, provided the numeric
            // value is non-negative and the result has no error.
            WeblabV2 weblabV2 = new WeblabV2(weblabName, new Pair(treatment, new AmazonWeblabTreatmentNoTriggerResult(
                result,
                treatmentEnum,
                null
            )),
                mClientAttributes.getWeblabTreatment(weblabName),
                this
            );
            mWeblabTreatmentCache.addWeblabToCache(weblabV2);
        }
    }

    /**
     * Synchronized on the instance, the same monitor initRustCoreInternal uses, so recalculation
     * never overlaps core creation.
     */
    public synchronized void reCalculateTreatmentCache() {
        if(mWeblabClient == null) {
            return;
        }
        // Only names already in the cache are refreshed; names that are no longer registered are
        // skipped and keep their old entries.
        for(String weblab : mWeblabTreatmentCache.getCachedWeblabs()) {
            if(!mClientAttributes.hasWeblab(weblab)) {
                continue;
            }
            Pair<String, AmazonWeblabTreatmentNoTriggerResult> treatmentResult = mWeblabClient.getTreatmentNoTrigger(weblab);
            WeblabV2 weblabV2 = new WeblabV2(weblab,
                treatmentResult,
                mClientAttributes.getWeblabTreatment(weblab),
                this);
            mWeblabTreatmentCache.addWeblabToCache(weblabV2);
        }
        // Persists once after the whole loop rather than once per entry.
        mWeblabTreatmentCache.flushCacheToDisk();
    }

    @Override
    @Deprecated
    public boolean update() {
        // Deprecated no-op that always reports success.
        return true;
    }

    @Override
    public void setDirectedId(final String directedId) {
        // Objects.equals accepts null on either side, so switching to or from a null directed id
        // works; an unchanged id leaves the cache in place.
        if (!Objects.equals(getDirectedId(), directedId)) {
            mCustomerInfo.setDirectedId(directedId);

            weblabDynamicConfigurationProvider.setCurrentDirectedId(directedId);
            resetWeblabTreatmentCache();
        }
    }

    @Override
    public void setMarketplaceId(final String marketplaceId) {
        // equals is called on the argument, so marketplaceId must be non-null.
        if (marketplaceId.equals(getMarketplace())) {
            return;
        }

        // Keeps the current session id and swaps only the marketplace.
        setSessionInfo(new SessionInfo(mSessionInfo.getSessionId(), marketplaceId));

        weblabDynamicConfigurationProvider.setCurrentMarketplaceId(marketplaceId);
        // Replacing the cache ensures that no treatment cached under the previous marketplace is
        // served.
        resetWeblabTreatmentCache();
    }

    @Override
    public void setSessionAndMarketplaceId(final String session, final String marketplace) {
        // Returns early only when both values match; a change to either one rewrites both in the
        // session info and in the provider. Both arguments must be non-null.
        if (session.equals(getSession()) && marketplace.equals(getMarketplace())) {
            return;
        }
        setSessionInfo(new SessionInfo(session, marketplace));

        weblabDynamicConfigurationProvider.setCurrentSessionId(session);
        weblabDynamicConfigurationProvider.setCurrentMarketplaceId(marketplace);
        resetWeblabTreatmentCache();
    }

    /**
     * Set the new session Id.
     *
     * @param sessionId new session ID
     */

    @Override
    public void setSessionId(final String sessionId) {
        // sessionId must be non-null, since equals is called on it.
        if (sessionId.equals(getSession())) {
            return;
        }

        setSessionInfo(new SessionInfo(sessionId, mSessionInfo.getMarketplaceId()));
        weblabDynamicConfigurationProvider.setCurrentSessionId(sessionId);
        resetWeblabTreatmentCache();
    }

    @Override
    public void unlockWeblab(String weblab) {
        if(weblab == null || weblab.isEmpty()) {
            return;
        }
        if(mWeblabClient == null) {
            return;
        }
        // The override is removed first so that the following lookup returns the core's normal
        // assignment, which then replaces the locked entry in the cache.
        AmazonWeblabResult result = mWeblabClient.removeLocalOverride(weblab);
        if(result.getHasError()) {
            return;
        }
        Pair<String, AmazonWeblabTreatmentNoTriggerResult> treatmentResult = mWeblabClient.getTreatmentNoTrigger(weblab);
        WeblabV2 weblabV2 = new WeblabV2(weblab,
            treatmentResult,
            mClientAttributes.getWeblabTreatment(weblab),
            this);
        mWeblabTreatmentCache.addWeblabToCache(weblabV2);
    }

    @Override
    @Deprecated
    public Future<Boolean> updateAsync() {
        // The future is queued here; it completes when onClientUpdateCallback runs it after the
        // core's update, so get() blocks until that happens.
        FutureTask task = new FutureTask(WeblabClientV2::updateTaskResult);
        mUpdateFutures.add(task);
        if (mWeblabClient != null) {
            mWeblabClient.update();
        }

        return task;
    }

    private void setSessionInfo(final SessionInfo sessionInfo) {
        // The write lock covers both the comparison and the assignment, so concurrent setters
        // cannot interleave between them.
        mReadWriteLock.writeLock().lock();
        try {
            if (hasSessionFlip(sessionInfo)) {
                mSessionInfo = sessionInfo;
            }
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    private void resetWeblabTreatmentCache() {
        // Only the reference is swapped; unlike the constructor, this does not call
        // loadTreatmentsFromFlatbuffer on the new cache.
        mWeblabTreatmentCache = new WeblabTreatmentFlatbufferCache( mConfiguration.getDirectory(),
            mClientAttributes, this, weblabDynamicConfigurationProvider);
    }
}
