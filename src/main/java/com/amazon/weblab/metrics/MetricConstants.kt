/*
 * Groups the constants used when recording metrics: dimension keys, operation names, metric types
 * with their schema identifiers, domains, weblab identifiers and error codes. The nested objects
 * only hold values. metricTypeToSchema is the one lookup, and it is keyed by the MetricType
 * strings.
 */
package com.amazon.weblab.metrics

/**
 * Serves only as a namespace; every value sits in a nested object.
 */
class MetricConstants {
    /**
     * COUNT, TIME and ERROR have the same values as in MetricType, so one string works as both key
     * and type.
     */
    object MetricKey {
        const val COUNT = "Count"
        const val TIME = "Time"
        const val ERROR = "Error"
        const val OPERATION = "OperationName"
        const val STATUS_CODE = "StatusCode"
        const val ERROR_MESSAGE = "ErrorMessage"
        const val CLIENT_TYPE = "ClientType"
        const val DOMAIN = "Domain"
        const val REGION = "Region"
        const val ORIGINATOR = "Originator"
        const val APP_VERSION = "AppVersion"
        const val DEVICE_PERFORMANCE_INDICATOR = "DevicePerformanceIndicator"
    }

    /**
     * Most operations come as request, time and failure names for the same action. Downloads and
     * trigger sends split failures into HTTP and internal names.
     */
    object Operation {
        const val GET_TREATMENT_TIME = "GetTreatmentAssignmentTime"
        const val GET_TREATMENT_REQUEST = "GetTreatmentAssignmentRequest"
        const val GET_TREATMENT_FAIL = "GetTreatmentAssignmentFailure"
        const val INIT_TIME = "InitializationTime"
        const val RECORD_TRIGGER_FAILURE = "RecordTriggerFailure"
        const val RECORD_TRIGGER_TIME = "RecordTriggerTime"
        const val RECORD_TRIGGER_REQUEST = "RecordTriggerRequest"
        const val RECORD_TRIGGER_REQUEST_V2 = "RecordTriggerRequestV2"
        const val RECORD_TRIGGER_PROCESSOR_REQUEST = "RecordTriggerProcessorRequest"
        const val RECORD_TRIGGER_PROCESSOR_TIME = "RecordTriggerProcessorTime"
        const val DOWNLOAD_OVERRIDES_FILE_REQUEST = "DownloadOverridesFileRequest"
        const val DOWNLOAD_OVERRIDES_FILE_SIZE = "DownloadOverridesFileSize"
        const val DOWNLOAD_OVERRIDES_FILE_TIME = "DownloadOverridesFileTime"
        const val DOWNLOAD_OVERRIDES_FILE_HTTP_REQUEST_FAIL = "DownloadOverridesFileHttpRequestFailure"
        const val DOWNLOAD_OVERRIDES_FILE_INTERNAL_FAIL = "DownloadOverridesFileInternalFailure"
        const val DOWNLOAD_FILE_REQUEST = "DownloadFileRequest"
        const val DOWNLOAD_FILE_SIZE = "DownloadFileSize"
        const val DOWNLOAD_FILE_TIME = "DownloadFileTime"
        const val DOWNLOAD_FILE_HTTP_REQUEST_FAIL = "DownloadFileHttpRequestFailure"
        const val DOWNLOAD_FILE_INTERNAL_FAIL = "DownloadFileInternalFailure"
        const val GET_TREATMENT_NO_TRIGGER_REQUEST = "GetTreatmentAssignmentNoTriggerRequest"
        const val GET_TREATMENT_NO_TRIGGER_FAILURE = "GetTreatmentAssignmentNoTriggerFailure"
        const val GET_TREATMENT_NO_TRIGGER_TIME = "GetTreatmentAssignmentNoTriggerTime"
        const val SEND_TRIGGER_REQUEST = "SendTriggerRequest"
        const val SEND_TRIGGER_TIME = "SendTriggerTime"
        const val SEND_TRIGGER_HTTP_REQUEST_FAIL = "SendTriggerHttpRequestFailure"
        const val SEND_TRIGGER_INTERNAL_FAIL = "SendTriggerInternalFailure"
    }

    object MetricType {
        const val COUNT = "Count"
        const val TIME = "Time"
        const val ERROR = "Error"

        private const val COUNT_SCHEMA = "333p/2/02330460"
        private const val TIME_SCHEMA = "qkeb/2/02330460"
        private const val ERROR_SCHEMA = "hnai/2/02330460"

        /**
         * Only the three listed types have a schema; Map.get returns null for any other type
         * string.
         */
        val metricTypeToSchema = mapOf(
            TIME to TIME_SCHEMA,
            COUNT to COUNT_SCHEMA,
            ERROR to ERROR_SCHEMA
        )
    }

    object Domain {
        const val TEST = "Test"
        const val PILOT = "Pilot"
        const val PROD = "Prod"
    }

    /**
     * Each of these two objects pairs a weblab identifier with the treatment name T1.
     */
    object KotlinThickClient {
        const val WEBLAB_ID = "WEBLAB_WEX_DROID_KOTLIN_THICK_CLIENT_1455439"
        const val WEBLAB_ENABLING_TREATMENT = "T1"
    }

    object Minerva {
        const val WEBLAB_ID = "WEBLAB_WEX_DROID_MINERVA_1172087"
        const val WEBLAB_ENABLING_TREATMENT = "T1"
    }

    /**
     * These Long codes do not overlap the Int sentinels in TreatmentAssigner.
     */
    object ErrorCodes {
        const val GET_TREATMENT_EXCEPTION = -2001L
        const val GET_TREATMENT_NO_TRIGGER_EXCEPTION = -2002L
    }
}
