/*
 * Minimal treatment result: the operation outcome and the assigned treatment, exposed through the
 * AmazonWeblabTreatmentResultBase interface it shares with AmazonWeblabTreatmentNoTriggerResult,
 * without token or identifier fields.
 */
package com.amazon.weblab.util

/**
 * The result of a Weblab treatment query.
 *
 * @property result An AmazonWeblabResult object representing the
 * result of the call to Weblab for a treatment assignment
 * @property treatment The Weblab treatment assigned
 *
 * @constructor Constructs an instance of AmazonWeblabTreatmentResult
 * @param result An instance of the AmazonWeblabResult object
 * @param treatment The assigned treatment
 */
data class AmazonWeblabTreatmentResult constructor(
    override val result: AmazonWeblabResult,
    override val treatment: Int
): AmazonWeblabTreatmentResultBase {
    companion object
}
