/*
 * Holds one weblab's looked-up treatment and decides what callers see: getTreatmentAssignment
 * returns the looked-up name only when the core result is present, free of error and non-negative,
 * and otherwise returns the registered default. recordTrigger submits a task to the owning
 * client's trigger executor, and recordTriggerOf lets that task reach recordTriggerResult, which
 * asks the internal client to record the stored result.
 */
package com.amazon.weblab.mobile;

import android.util.Log;

import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.util.DelayedExecutorService;
import com.amazon.weblab.util.AmazonWeblabTreatmentNoTriggerResult;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import kotlin.Pair;

public class WeblabV2 implements IMobileWeblab {

    private final WeblabClientV2 mWeblabClient;

    final AmazonWeblabTreatmentNoTriggerResult mTreatmentResult;
    private final String mWeblabName;
    private final String mDefaultTreatment;
    private final String mTreatment;

    public WeblabV2(final String weblabName, Pair<String, AmazonWeblabTreatmentNoTriggerResult> treatmentResult, String defaultTreatment, final WeblabClientV2 client) {
        if (weblabName == null) {
            ValidationLogger.error("weblabName cannot be null");
            throw null;
        }

        mWeblabName = weblabName;
        // A null pair leaves both fields null, which makes getTreatmentAssignment return the
        // default and makes triggers report FAILED.
        mTreatmentResult = treatmentResult != null ? treatmentResult.getSecond() : null;
        mTreatment = treatmentResult != null ? treatmentResult.getFirst() : null;
        mDefaultTreatment = defaultTreatment;
        mWeblabClient = client;
    }

    /**
     * Records the trigger through the internal client. Fails when the Rust core is not initialized
     * or no treatment result is present.
     * @return TriggerResult
     */

    private MobileWeblabTriggerResult recordTriggerResult() {
        // The internal client is looked up when the trigger runs, not when this object was built.
        if(mWeblabClient.getInternalClient()==null || mTreatmentResult==null) {
            return MobileWeblabTriggerResult.FAILED;
        }
        return mWeblabClient.getInternalClient().recordTrigger(mTreatmentResult).getHasError()? MobileWeblabTriggerResult.FAILED: MobileWeblabTriggerResult.SUCCESSFUL;
    }

    public static MobileWeblabTriggerResult recordTriggerOf(WeblabV2 weblab) {
        return weblab.recordTriggerResult();
    }

    @Override
    public String getName() {
        return mWeblabName;
    }

    /**
     * GetTreatmentAndRecordTrigger. Has the same effect as calling getTreatmentAssignment() followed by record Trigger
     *
     * @return The WeblabTreatmentAndTriggerResult wrapper object
     */
    @Override
    public IMobileWeblabTreatmentAndTriggerResult getTreatmentAndRecordTrigger() {
        // Both the assignment and the trigger submission happen here; the trigger part is a future
        // that may still be pending.
        return new MobileWeblabTreatmentAndTriggerResult(getTreatmentAssignment(), recordTrigger());
    }

    /*
     * Returns the treatment assignment for the Weblab's treatment name, or the default treatment one
     * @return The name of the treatment as a string
     */
    @Override
    public String getTreatmentAssignment() {
        // Example: a pair of "T1" with an error-free result and treatment 1 yields "T1"; treatment
        // -1, an error result or a null name yields the default.
        if (mTreatment != null && mTreatmentResult != null && mTreatmentResult.getResult() != null && !mTreatmentResult.getResult().getHasError() && mTreatmentResult.getTreatment() >= 0) {
            return mTreatment;
        }

        return mDefaultTreatment;
    }

    @Override
    public Future<MobileWeblabTriggerResult> recordTrigger() {
        final DelayedExecutorService delayedExecutorService = mWeblabClient.getTriggerExecutor();
        try {
            // A rejected submission is turned into a finished FAILED future rather than being
            // thrown to the caller.
            return delayedExecutorService.submit(() -> recordTriggerOf(this));
        } catch (RejectedExecutionException re) {
            Log.w("MWAC", "TriggerExecutor queue cannot take more tasks, please initiate rust core");
            MobileWeblabTriggerResult result = MobileWeblabTriggerResult.FAILED;
            return CompletableFuture.completedFuture(result);
        }
    }
}
