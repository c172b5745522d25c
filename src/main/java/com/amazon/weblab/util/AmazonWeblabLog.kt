package com.amazon.weblab.util

import com.amazon.weblab.AmazonWeblabLogLevel

/**
 * Data class for a log recorded by the WeblabClient.
 *
 * @property level The log level of the recorded log
 * @property message The message logged by the WeblabClient
 *
 * @constructor Constructs an object representing a log recorded by WeblabClient
 * @param level The severity level of the log record
 * @param message The message recorded by the WeblabClient
 */
data class AmazonWeblabLog(val level: AmazonWeblabLogLevel, val message: String) {}
