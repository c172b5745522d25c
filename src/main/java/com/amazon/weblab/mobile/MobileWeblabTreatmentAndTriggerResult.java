/*
 * A treatment and the pending result of the trigger recorded for it.
 */
package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;

import java.util.concurrent.Future;

/**
 * getTreatment returns the treatment given at construction straight away, without waiting for the
 * trigger's future to complete.
 */
public class MobileWeblabTreatmentAndTriggerResult implements IMobileWeblabTreatmentAndTriggerResult {
    private final String treatment;
    /**
     * Completes with SUCCESSFUL or FAILED once the trigger is recorded or not.
     */
    private final Future<MobileWeblabTriggerResult> triggerResult;

    public MobileWeblabTreatmentAndTriggerResult(String treatment, Future<MobileWeblabTriggerResult> triggerResult) {
        this.treatment = treatment;
        this.triggerResult = triggerResult;
    }

    @Override
    public String getTreatment() {
        return treatment;
    }
}
