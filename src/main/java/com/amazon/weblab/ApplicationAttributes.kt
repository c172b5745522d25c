/*
 * Immutable strings describing the running app, its operating system and device type.
 */
package com.amazon.weblab

class ApplicationAttributes(val appId: String,
                            val appVersion: String,
                            val os: String,
                            val osVersion: String,
                            val deviceType: String)
