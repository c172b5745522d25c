/*
 * What every treatment lookup gives: its result and the numeric treatment.
 */
package com.amazon.weblab.util

interface AmazonWeblabTreatmentResultBase {
    val result: AmazonWeblabResult
    val treatment: Int
}
