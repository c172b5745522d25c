/*
 * Receives the weblab client's log lines in batches.
 */
package com.amazon.weblab.logging

import com.amazon.weblab.util.AmazonWeblabLog

interface IWeblabLogger {
    fun logs(logs: List<AmazonWeblabLog>)
}
