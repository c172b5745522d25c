/*
 * Spaces out metric batches so they fit an hourly budget. allow admits a batch only after the
 * delay chosen at the previous admission has passed. It then records the batch in a one-hour
 * sliding window of time and size entries and derives the next delay from that window. Rejected
 * batches are never recorded. The budget is fixed per instance at construction.
 */
package com.amazon.weblab.metrics

import com.amazon.minerva.client.common.internal.util.DevicePlatformIdentifierUtil
import com.amazon.minerva.client.thirdparty.MinervaServiceManager
import com.amazon.weblab.Logger
import com.amazon.weblab.util.getCurrentTimeMillis
import unnamed.hy1
import unnamed.nh
import unnamed.sr4

class MetricsThrottler(val logger: Logger) {
    companion object {
        private val TAG: String = sr4.a.b(MetricsThrottler::class.java).r()!!
        private const val INITIAL_BUFFER_SIZE = 6L
        const val DEFAULT_WINDOW: Long = 5000L // 5 seconds

        private const val MINERVA_ARCUS_DEFAULT_HOURLY_LIMIT = 1500

        /**
         * On Fire OS the 1500 default is used directly. Elsewhere the configured hourly credit is
         * read, falling back to 1500 when any link is null or the lookup throws.
         */
        fun getHourlyLimit(): Int {
            if (DevicePlatformIdentifierUtil.getInstance().isDevicePlatformFireOS) {
                return MINERVA_ARCUS_DEFAULT_HOURLY_LIMIT
            }
            return try {
                MinervaServiceManager.getInstance()?.configurationManager?.metricsConfigurationHelper?.throttleConfiguration?.defaultThrottleCreditHour
                    ?: MINERVA_ARCUS_DEFAULT_HOURLY_LIMIT
            } catch (e: Exception) {
                MINERVA_ARCUS_DEFAULT_HOURLY_LIMIT
            }
        }
    }

    internal val HOURLY_LIMIT = getHourlyLimit()
    private var throttleDelay: Long = 0
    private var lastRecordTime: Long = 0
    private val queue = nh<LongArray>()
    private var rollingRecordedTotal: Long = 0

    private fun computeNextDelay(batchSize: Int, now: Long): Long {
        // A non-positive batch records nothing and sets no delay, so the next call is allowed at
        // once.
        if (batchSize <= 0) {
            return 0L
        }
        this.queue.addLast(longArrayOf(now, batchSize.toLong()))
        this.rollingRecordedTotal += batchSize.toLong()
        // drop entries older than one hour
        while (!this.queue.isEmpty() && this.queue.first()[0] <= now - 3600000) {
            this.rollingRecordedTotal -= this.queue.removeFirst()[1]
        }
        if (this.queue.c() <= INITIAL_BUFFER_SIZE || this.queue.isEmpty()) {
            return DEFAULT_WINDOW
        }
        val availableWindowBudget: Long = this.HOURLY_LIMIT - this.rollingRecordedTotal
        if (availableWindowBudget <= 0) {
            // With the budget spent, the wait lasts until the oldest entry is an hour old.
            // last()[0] is now, so the wait is first()[0] + 3600000 - now.
            return (3600000 - this.queue.last()[0] + this.queue.first()[0])
        }
        val rollingAverageSize: Double = (rollingRecordedTotal * 1.0) / this.queue.c().toDouble()
        val dynamicWindow: Long = 3600000 - this.queue.last()[0] + this.queue.first()[0]
        // Example: with an oldest entry 20 minutes old the window is 2,400,000 ms. An average of
        // 50 and a remaining budget of 1000 then give 2,400,000 * 50 / 1000 = 120,000 ms.
        return (dynamicWindow.toDouble() * rollingAverageSize / availableWindowBudget.toDouble()).toLong()
    }

    fun allow(batchSize: hy1<Int>): Boolean {
        val now: Long = getCurrentTimeMillis()
        // Both fields start at 0, so the first call is always allowed.
        if (now - this.lastRecordTime >= this.throttleDelay) {
            this.throttleDelay = computeNextDelay(batchSize.d(), now)
            this.lastRecordTime = now
            return true
        }
        return false
    }
}
