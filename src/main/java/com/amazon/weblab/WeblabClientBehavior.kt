/*
 * The weblab assignment core as the mobile client uses it: treatments without triggering, local
 * overrides, triggers, updates from the weblab service and subscribers to them.
 */
package com.amazon.weblab

import com.amazon.weblab.util.AmazonWeblabHasLocalOverrideResult
import com.amazon.weblab.util.AmazonWeblabResult
import com.amazon.weblab.util.AmazonWeblabTreatmentNoTriggerResult

interface WeblabClientBehavior {
    fun getTreatmentNoTrigger(weblabName: String): Pair<String?, AmazonWeblabTreatmentNoTriggerResult>

    fun hasLocalOverride(weblabName: String): AmazonWeblabHasLocalOverrideResult

    fun setLocalOverride(weblabName: String, treatment: Int): AmazonWeblabResult

    fun removeLocalOverride(weblabName: String): AmazonWeblabResult

    fun recordTrigger(treatmentResult: AmazonWeblabTreatmentNoTriggerResult): AmazonWeblabResult

    fun update()

    fun addSubscriber(subscriber: Runnable)
}
