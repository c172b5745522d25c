/*
 * Splits the log list into two index-aligned lists, each level's value as a string and each
 * message, and passes both to Logger.logsInternal.
 */
package com.amazon.weblab

import com.amazon.weblab.logging.IWeblabLogger
import com.amazon.weblab.util.AmazonWeblabLog

/**
 * Adapter that wraps the internal Logger to implement the public IWeblabLogger interface
 */
internal class DefaultLoggerAdapter(private val logger: Logger) : IWeblabLogger {

    override fun logs(logs: List<AmazonWeblabLog>) {
        return logger.logsInternal(logs.map { it.level.value.toString() }, logs.map { it.message })
    }
}
