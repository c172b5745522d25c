/*
 * One weblab as the client answers it: its treatment, and the trigger that records the exposure.
 */
package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;

import java.util.concurrent.Future;

public interface IMobileWeblab {
    String getName();

    IMobileWeblabTreatmentAndTriggerResult getTreatmentAndRecordTrigger();

    String getTreatmentAssignment();

    Future<MobileWeblabTriggerResult> recordTrigger();
}
