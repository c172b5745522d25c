/*
 * The weblab assignment core. A treatment comes, in this order, from a local override
 * (WeblabDebugOverrideHelper), from the override shards in the working directory (by session, then
 * by customer), or from the allocation file there (ALLOCATION_FILE_NAME): its condition programs
 * pick the allocation for this app and marketplace, and TreatmentAssigner places the session or
 * customer in it. Without any of these the result is an error, and the mobile client falls back to
 * the registered default. Triggers are tracked as active weblabs and handed to
 * RecordTriggerProcessor; metrics go through MetricsWriter, started behind its gating weblab.
 *
 * With a service base URL configured, update() fetches the allocation file and the override shards
 * (this session's, and the customer's when a directed id is set) through NetworkDelegate, on a
 * worker thread: <base>/allocation.fb, <base>/SessionId/<session id>.overrides and
 * <base>/CustomerId/<directed id>.overrides. Each is downloaded beside the stored one and moved into
 * place only on success; a 404 (the service holds no such file) removes the stored one, any other
 * failure keeps it. The files are then re-read and onAllocationFileUpdate is fired. At start the
 * fetched files are cleared first when cleanUpAtInit is set, and update() runs when updateAtInit is.
 */
package com.amazon.weblab

import android.content.Context
import com.amazon.weblab.allocationReader.AllocationSnapshot
import com.amazon.weblab.assignment.TreatmentAssigner
import com.amazon.weblab.assignment.WeblabAlias
import com.amazon.weblab.logging.IWeblabLogger
import com.amazon.weblab.metrics.IWeblabMetricsWriter
import com.amazon.weblab.metrics.MetricConstants
import com.amazon.weblab.metrics.MetricsWriter
import com.amazon.weblab.mobile.migrationhelper.TreatmentConversionHelper
import com.amazon.weblab.overridesReader.OverridesSnapshot
import com.amazon.weblab.tracking.ActiveWeblabStore
import com.amazon.weblab.util.AmazonWeblabDomain
import com.amazon.weblab.util.AmazonWeblabHasLocalOverrideResult
import com.amazon.weblab.util.AmazonWeblabResult
import com.amazon.weblab.util.AmazonWeblabTreatmentNoTriggerResult
import com.amazon.weblab.util.AmazonWeblabVisitorIdType
import com.amazon.weblab.util.ContextHolder
import java.io.File
import java.util.concurrent.Executors

class WeblabClient(
    private val appAttributes: ApplicationAttributes,
    domain: AmazonWeblabDomain,
    private val workingDirectory: String,
    private val appContext: Context,
    private val configProvider: DynamicConfigurationProvider,
    logger: IWeblabLogger?,
    metricsWriter: IWeblabMetricsWriter?,
    runtimeConfiguration: AmazonWeblabRuntimeConfiguration?,
) : WeblabClientBehavior {
    private val configuration = runtimeConfiguration ?: AmazonWeblabRuntimeConfiguration()
    private val metrics: MetricsWriter
    @Volatile private lateinit var allocations: AllocationSnapshot
    @Volatile private lateinit var sessionOverrides: OverridesSnapshot
    @Volatile private lateinit var customerOverrides: OverridesSnapshot
    private val network: NetworkDelegate
    private val updates = Executors.newSingleThreadExecutor { Thread(it, "weblab-update").apply { isDaemon = true } }
    private val activeWeblabs: ActiveWeblabStore
    private val triggers: RecordTriggerProcessor
    private val treatmentCache: TreatmentTTLCache?

    init {
        ContextHolder.init(appContext)
        Logger.initialize(configuration.logLevel)
        WeblabGlobalServices.initializeServices(appAttributes, domain, workingDirectory, appContext, logger, metricsWriter)
        metrics = MetricsWriter.getInstance()
        if (configuration.cleanUpAtInit) {
            FETCHED_FILES.forEach { File(workingDirectory, it).delete() }
        }
        readFiles()
        network = NetworkDelegate(Logger.getInstance(), metrics)
        activeWeblabs = ActiveWeblabStore(workingDirectory, appAttributes)
        triggers = RecordTriggerProcessor(Logger.getInstance(), metrics)
        treatmentCache = if (configuration.enableGetTreatmentTTLCache) {
            TreatmentTTLCache(configuration.getTreatmentTTLCacheInitCapacity)
        } else {
            null
        }
        metrics.startThread { getTreatmentNoTrigger(MetricConstants.Minerva.WEBLAB_ID).first ?: "C" }
        if (configuration.updateAtInit) {
            update()
        }
    }

    override fun update() {
        val baseUrl = configuration.serviceBaseUrl ?: return
        updates.execute {
            download("$baseUrl/$ALLOCATION_FILE_NAME", ALLOCATION_FILE_NAME)
            download("$baseUrl/SessionId/${configProvider.currentSessionId}.overrides", SESSION_SHARD)
            configProvider.currentDirectedId?.takeIf { it.isNotEmpty() }?.let {
                download("$baseUrl/CustomerId/$it.overrides", CUSTOMER_SHARD)
            }
            readFiles()
            CallBackEventSubscriber.getInstance().onAllocationFileUpdate()
        }
    }

    /** Reads the allocation file and the override shards in the working directory. */
    private fun readFiles() {
        allocations = AllocationSnapshot(workingDirectory, ALLOCATION_FILE_NAME, appAttributes)
        sessionOverrides = OverridesSnapshot(workingDirectory, AmazonWeblabVisitorIdType.SESSION_ID)
        customerOverrides = OverridesSnapshot(workingDirectory, AmazonWeblabVisitorIdType.CUSTOMER_DIRECTED_ID)
    }

    private fun download(url: String, fileName: String) {
        // Downloaded into a sub-directory under the same name, so the request type stays the same
        // and the snapshots never read a partial file.
        val downloaded = File(File(workingDirectory, DOWNLOAD_DIRECTORY).apply { mkdirs() }, fileName)
        val result = try {
            network.downloadToFile(url, downloaded.path, emptyMap())
        } catch (e: Exception) {
            Logger.getInstance().error(TAG, "Download of $url failed", e)
            return
        }
        when {
            result.endsWith(SUCCESS) -> downloaded.renameTo(File(workingDirectory, fileName))
            result.startsWith(NOT_FOUND) -> File(workingDirectory, fileName).delete()
        }
    }

    override fun getTreatmentNoTrigger(weblabName: String): Pair<String?, AmazonWeblabTreatmentNoTriggerResult> {
        val alias = WeblabAlias.convertToAlias(weblabName)
        val marketplace = configProvider.currentMarketplaceId ?: ""
        val sessionId = configProvider.currentSessionId ?: ""
        val directedId = configProvider.currentDirectedId ?: ""
        val cached = treatmentCache?.get(marketplace, alias, directedId, sessionId, true)
        val treatment = cached as? AmazonWeblabTreatmentNoTriggerResult ?: assign(weblabName, alias, marketplace, sessionId, directedId)
        if (cached == null) {
            treatmentCache?.put(marketplace, alias, directedId, sessionId, treatment)
        }
        val name = if (treatment.result.hasError) null else TreatmentConversionHelper.stringTreatment(treatment.treatment)
        return Pair(name, treatment)
    }

    private fun assign(
        weblabName: String,
        alias: String,
        marketplace: String,
        sessionId: String,
        directedId: String,
    ): AmazonWeblabTreatmentNoTriggerResult {
        fun result(treatment: Int, assignmentIdentifier: Int) = AmazonWeblabTreatmentNoTriggerResult(
            AmazonWeblabResult(false, "", 0), treatment, null, alias, allocations.activationId ?: "",
            marketplace, sessionId, directedId, assignmentIdentifier, true,
        )
        fun failure(message: String, code: Int) =
            AmazonWeblabTreatmentNoTriggerResult(AmazonWeblabResult.error(message, code), code, null, alias)

        if (alias == WeblabAlias.INVALID_ALIAS) {
            return failure("Invalid weblab name $weblabName", TreatmentAssigner.USER_ERROR)
        }
        WeblabDebugOverrideHelper.getOverride(appContext, weblabName)?.let { return result(it, -1) }
        sessionOverrides.retrieveOverride(alias, sessionId).takeIf { it != OverridesSnapshot.NO_OVERRIDE }?.let {
            return result(it, SESSION_ASSIGNMENT)
        }
        if (directedId.isNotEmpty()) {
            customerOverrides.retrieveOverride(alias, directedId).takeIf { it != OverridesSnapshot.NO_OVERRIDE }?.let {
                return result(it, CUSTOMER_ASSIGNMENT)
            }
        }
        val allocation = allocations.getWeblabAllocation(alias, marketplace)
        if (allocation === AllocationSnapshot.EMPTY_WEBLAB_ALLOCATION) {
            return failure("No allocation for $weblabName", TreatmentAssigner.THICK_CLIENT_NO_ALLOCATION)
        }
        val assignmentIdentifier = allocation.assignmentIdentifier()
        if (allocation.treatmentAllocationsLength() == 0) {
            return result(allocation.fixedTreatment(), assignmentIdentifier)
        }
        val visitorId = if (assignmentIdentifier == CUSTOMER_ASSIGNMENT) directedId else sessionId
        if (visitorId.isEmpty()) {
            return failure("No visitor id to assign $weblabName", TreatmentAssigner.USER_ERROR)
        }
        val token = ByteArray(allocation.randomizationTokenLength()) { allocation.randomizationToken(it) }
        val weights = IntArray(allocation.treatmentAllocationsLength()) { allocation.treatmentAllocations(it).toInt() }
        val treatment = TreatmentAssigner.computeTreatmentAssignment(alias, visitorId, token, allocation.exposureLevel().toInt(), weights)
        return if (treatment < 0) failure("No treatment assigned for $weblabName", treatment) else result(treatment, assignmentIdentifier)
    }

    override fun hasLocalOverride(weblabName: String): AmazonWeblabHasLocalOverrideResult =
        AmazonWeblabHasLocalOverrideResult(AmazonWeblabResult(false, "", 0), WeblabDebugOverrideHelper.getOverride(appContext, weblabName) != null)

    override fun setLocalOverride(weblabName: String, treatment: Int): AmazonWeblabResult = when {
        treatment < 0 -> AmazonWeblabResult.error("Invalid treatment $treatment", TreatmentAssigner.USER_ERROR)
        WeblabDebugOverrideHelper.setOverride(appContext, weblabName, treatment) -> AmazonWeblabResult(false, "", 0)
        else -> AmazonWeblabResult.error("Override not saved", TreatmentAssigner.INTERNAL_ERROR)
    }

    override fun removeLocalOverride(weblabName: String): AmazonWeblabResult =
        if (WeblabDebugOverrideHelper.removeOverride(appContext, weblabName)) {
            AmazonWeblabResult(false, "", 0)
        } else {
            AmazonWeblabResult.error("Override not removed", TreatmentAssigner.INTERNAL_ERROR)
        }

    override fun recordTrigger(treatmentResult: AmazonWeblabTreatmentNoTriggerResult): AmazonWeblabResult {
        // A result without an alias (a locked treatment, or one read back from the cache file) has
        // no weblab to track or trigger.
        if (treatmentResult.result.hasError || treatmentResult.weblabAlias.isEmpty()) {
            return AmazonWeblabResult.error("No treatment to trigger", TreatmentAssigner.NO_RESULT)
        }
        activeWeblabs.record(treatmentResult.weblabAlias)
        activeWeblabs.flush(treatmentResult.obfuscatedMarketplaceId)
        triggers.offer(treatmentResult)
        return AmazonWeblabResult(false, "", 0)
    }

    override fun addSubscriber(subscriber: Runnable) {
        CallBackEventSubscriber.getInstance().subscribe(onAllocationFileUpdateCallback = subscriber)
    }

    companion object {
        const val ALLOCATION_FILE_NAME = "allocation.fb"
        private const val SESSION_SHARD = "active_shard+SessionId+fetched.overrides"
        private const val CUSTOMER_SHARD = "active_shard+CustomerId+fetched.overrides"
        private val FETCHED_FILES = listOf(ALLOCATION_FILE_NAME, SESSION_SHARD, CUSTOMER_SHARD)
        private const val DOWNLOAD_DIRECTORY = "download"
        private const val SUCCESS = "0:0;"
        private const val NOT_FOUND = "2:404;"
        private const val TAG = "WeblabClient"
        private const val SESSION_ASSIGNMENT = 0
        private const val CUSTOMER_ASSIGNMENT = 1
    }
}
