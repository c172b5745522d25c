/*
 * Tells whether the client runs under a test harness (JUnit on the class path).
 */
package com.amazon.weblab.util

object TestModeDetector {
    fun isInTestMode(): Boolean =
        try {
            Class.forName("org.junit.Test")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
}
