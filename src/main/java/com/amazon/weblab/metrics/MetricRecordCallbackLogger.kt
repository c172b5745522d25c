/*
 * Logs failed metric submissions at error level, with the record status and the event's delegate;
 * only the error callback is implemented.
 */
package com.amazon.weblab.metrics

import com.amazon.minerva.client.common.api.MetricEvent
import com.amazon.minerva.client.common.api.callback.MetricRecordCallback
import com.amazon.minerva.client.common.api.callback.MetricRecordStatus
import com.amazon.weblab.Logger
import unnamed.sr4

class MetricRecordCallbackLogger(val logger: Logger) : MetricRecordCallback {
    override fun onError(status: MetricRecordStatus?, metricEvent: MetricEvent?) {
        logger.error(TAG, "Failed to send metric: status: $status, ${metricEvent?.metricEventDelegate}")
    }
    companion object {
        /**
         * The !! makes class initialisation throw if the tag lookup yields null.
         */
        private val TAG: String = sr4.a.b(MetricRecordCallbackLogger::class.java).r()!!
    }
}
