/*
 * Severities from ERROR (0) to the most verbose, TRACE (4).
 */
package com.amazon.weblab

enum class AmazonWeblabLogLevel(val value: Int) {
    ERROR(0),
    WARN(1),
    INFO(2),
    DEBUG(3),
    TRACE(4);

    companion object
}
