/*
 * Performs one HTTPS request per call, either downloading an allocation or overrides file to a
 * local path or sending a trigger. It reports the outcome as a compact result string rather than
 * through exceptions. downloadToFile picks the request type from the target path, counts the
 * request, opens the connection and saves the body for downloads. It then records size, failure
 * and timing metrics through MetricsWriter. ResultDelegate accumulates the outcome as code:value;
 * pairs that the caller receives as the return value, and each call builds its own ResultDelegate
 * and connection, so calls share no mutable state.
 */
package com.amazon.weblab

import android.net.TrafficStats
import com.amazon.weblab.metrics.MetricsWriter
import com.amazon.weblab.util.TestModeDetector
import com.amazon.weblab.util.debugFromBuildConfig
import com.amazon.weblab.util.networkOutageHappening
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

class NetworkDelegate(private val logger: Logger, private val metrics: MetricsWriter) {

    enum class FailureType {
        INVALID_URL,
        FILE_OPERATION;

        /**
         * Gives INVALID_URL "-1" and FILE_OPERATION "0", one less than the constant's position.
         */
        fun invoke(): String = (ordinal - 1).toString()
    }

    enum class RequestType {
        DOWNLOAD_ALLOCATION_FILE,
        DOWNLOAD_OVERRIDES_FILE,
        SEND_TRIGGER
    }

    /**
     * Pairs use code 0 for success, 1 for failure, 2 for HTTP status and 3 for byte count; a 200
     * download of 512 bytes yields "2:200;3:512;0:0;" and a 404 yields "2:404;1:-1;".
     */
    class ResultDelegate {
        private val resultBuilder = StringBuilder()

        fun fail(code: Int) {
            resultBuilder.append("1:$code;")
        }

        fun getResult(): String {
            return resultBuilder.toString()
        }

        fun setBytesDownloaded(bytes: ULong) {
            resultBuilder.append("3:$bytes;")
        }

        fun setHttpStatusCode(code: Short) {
            resultBuilder.append("2:$code;")
        }

        fun success() {
            resultBuilder.append("0:0;")
        }
    }

    /**
     * An empty path means there is nothing to save, so it marks a trigger; otherwise the
     * .overrides suffix separates overrides files, so "x.overrides" is an overrides download and
     * "x.json" an allocation download.
     */
    private fun getRequestType(filePath: String): RequestType {
        return when {
            filePath.isEmpty() -> RequestType.SEND_TRIGGER
            filePath.endsWith(OVERRIDES_FILE_EXTENSION) -> RequestType.DOWNLOAD_OVERRIDES_FILE
            else -> RequestType.DOWNLOAD_ALLOCATION_FILE
        }
    }

    private fun recordContentLength(requestType: RequestType, contentLength: Int, delegate: ResultDelegate) {
        logger.info(TAG, "contentLength: $contentLength")
        // getContentLength gives -1 when the length is unknown, so nothing is recorded then; for
        // gzip responses the value is the compressed size from the header.
        if (contentLength <= 0) return

        val contentLengthValue = contentLength.toLong()
        delegate.setBytesDownloaded(contentLengthValue.toULong())
        val metricType = when (requestType) {
            RequestType.DOWNLOAD_ALLOCATION_FILE -> "DownloadFileSize"
            RequestType.DOWNLOAD_OVERRIDES_FILE -> "DownloadOverridesFileSize"
            else -> return
        }
        metrics.sendCountMetric(metricType, contentLengthValue)
    }

    private fun sendFailure(errorCode: Long, failureCode: FailureType, requestType: RequestType) {
        // FILE_OPERATION marks HTTP error statuses and exceptions after the connection opens,
        // which is why its metric names end in HttpRequestFailure.
        val metricStr = when (requestType) {
            RequestType.DOWNLOAD_ALLOCATION_FILE -> when (failureCode) {
                FailureType.INVALID_URL -> "DownloadFileInternalFailure"
                FailureType.FILE_OPERATION -> "DownloadFileHttpRequestFailure"
            }
            RequestType.DOWNLOAD_OVERRIDES_FILE -> when (failureCode) {
                FailureType.INVALID_URL -> "DownloadOverridesFileInternalFailure"
                FailureType.FILE_OPERATION -> "DownloadOverridesFileHttpRequestFailure"
            }
            RequestType.SEND_TRIGGER -> when (failureCode) {
                FailureType.INVALID_URL -> "SendTriggerInternalFailure"
                FailureType.FILE_OPERATION -> "SendTriggerHttpRequestFailure"
            }
        }
        // The count is always 1, with the HTTP status or -1 passed as the error code.
        metrics.sendErrorMetric(metricStr, 1L, errorCode)
    }

    @Throws(IOException::class)
    private fun writeToFile(filePath: String, content: FilterInputStream) {
        FileOutputStream(filePath).use { fos ->
            val buffer = ByteArray(1024)
            var bytesRead: Int
            // read returns -1 at end of stream, ending the loop, and the output file is created or
            // truncated when opened.
            while (content.read(buffer).also { bytesRead = it } > 0) {
                fos.write(buffer, 0, bytesRead)
            }
        }
    }

    /**
     * IOException from opening the connection and InterruptedException from the simulated outage
     * sleep reach the caller; failures while the connection is in use are caught and turned into a
     * 1:-1; entry instead.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun downloadToFile(
        url: String,
        filePath: String,
        headers: Map<String, String>
    ): String {
        val delegate = ResultDelegate()

        // Only debug builds outside test mode simulate an outage, answering "1:-1;" after a short
        // sleep without touching the network or metrics.
        if (debugFromBuildConfig && !TestModeDetector.isInTestMode() && networkOutageHappening()) {
            logger.info(TAG, "Simulating network outage, returning...")
            Thread.sleep(15)
            delegate.fail(-1)
            return delegate.getResult()
        }

        logger.info(TAG, "url: $url")
        logger.info(TAG, "filePath: $filePath")
        logger.debug(TAG, "headers: $headers")

        val requestType = getRequestType(filePath)
        logger.info(TAG, "requestType: $requestType")

        val fileContent = File(filePath)
        // Removing any old file first means a request that fails before writing leaves nothing at
        // filePath.
        if (fileContent.exists()) {
            fileContent.delete()
        }

        // incrementing request count
        when (requestType) {
            RequestType.DOWNLOAD_ALLOCATION_FILE -> metrics.sendCountMetric("DownloadFileRequest", 1)
            RequestType.DOWNLOAD_OVERRIDES_FILE -> metrics.sendCountMetric("DownloadOverridesFileRequest", 1)
            RequestType.SEND_TRIGGER -> metrics.sendCountMetric("SendTriggerRequest", 1)
        }

        val urlObject = try {
            URL(url)
        } catch (e: MalformedURLException) {
            logger.warn(TAG, "Invalid URL: $url")
            sendFailure(-1, FailureType.INVALID_URL, requestType)
            delegate.fail(-1)
            return delegate.getResult()
        }

        val startTime = System.nanoTime()
        // The thread id, truncated to Int, tags the socket traffic for per-thread accounting, and
        // the tag is cleared in finally.
        TrafficStats.setThreadStatsTag(Thread.currentThread().id.toInt())
        val urlConnection = urlObject.openConnection() as HttpsURLConnection
        var httpStatusCode = -1
        val success = try {
            urlConnection.apply {
                connectTimeout = CONNECT_TIMEOUT
                // Caller headers are applied after this, so a caller-supplied Accept-Encoding
                // replaces it.
                setRequestProperty("Accept-Encoding", "deflate, gzip") // Enables gzip
                // Set each header from headers map
                headers.forEach { (key, value) ->
                    setRequestProperty(key, value)
                }
            }.run {
                // Reading responseCode sends the request, so once the server answers, the status
                // is always the first pair in the result.
                delegate.setHttpStatusCode(responseCode.toShort())
                httpStatusCode = responseCode
                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    logger.debug(TAG, "File was not modified")
                }

                // Returning here still runs the finally block, so the connection is disconnected
                // and the traffic tag cleared.
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    logger.error(TAG, "HTTP error: $responseCode - $responseMessage")
                    sendFailure(responseCode.toLong(), FailureType.FILE_OPERATION, requestType)
                    delegate.fail(-1)
                    return delegate.getResult()
                }

                if (requestType == RequestType.DOWNLOAD_ALLOCATION_FILE ||
                    requestType == RequestType.DOWNLOAD_OVERRIDES_FILE
                ) {
                    // Only a gzip Content-Encoding is decompressed; any other body is copied as
                    // received.
                    if (contentEncoding == GZIP) {
                        GZIPInputStream(inputStream).use { gzipStream ->
                            writeToFile(filePath, gzipStream)
                        }
                    } else {
                        inputStream.buffered().use { reader ->
                            writeToFile(filePath, reader)
                        }
                    }
                    recordContentLength(requestType, contentLength, delegate)
                }
                // Any status below 400, including 304, counts as success, and triggers read no
                // body.
                true
            }
        } catch (e: Exception) {
            logger.error(TAG, "Something failed", e)
            sendFailure(-1, FailureType.FILE_OPERATION, requestType)
            false
        } finally {
            urlConnection.disconnect()
            TrafficStats.clearThreadStatsTag()
        }

        val endTime = System.nanoTime()
        val ms = (endTime - startTime) / 1_000_000
        if (success) {
            delegate.success()
        } else {
            delegate.fail(-1)
        }

        // Timing is reported only for a 200, so a 304 or other non-error status records success
        // without a time metric.
        if (success && httpStatusCode == HttpURLConnection.HTTP_OK) {
            val metricType = when (requestType) {
                RequestType.DOWNLOAD_ALLOCATION_FILE -> "DownloadFileTime"
                RequestType.DOWNLOAD_OVERRIDES_FILE -> "DownloadOverridesFileTime"
                RequestType.SEND_TRIGGER -> "SendTriggerTime"
            }
            metrics.sendTimeMetric(metricType, ms)
        }
        return delegate.getResult()
    }

    companion object {
        /**
         * Resolves to "NetworkDelegate".
         */
        val TAG: String = NetworkDelegate::class.simpleName!!
        const val GZIP = "gzip"
        const val CONNECT_TIMEOUT = 60000 // 60 seconds
        const val OVERRIDES_FILE_EXTENSION = ".overrides"
    }
}
