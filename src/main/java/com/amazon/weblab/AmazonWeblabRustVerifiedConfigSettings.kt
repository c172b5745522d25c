/*
 * Immutable name, value and signature triple for one verified setting.
 */
package com.amazon.weblab

class AmazonWeblabRustVerifiedConfigSettings(val name: String, val value: String, val signature: String)
