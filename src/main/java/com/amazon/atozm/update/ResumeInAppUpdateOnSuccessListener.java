/*
 * Companion to InAppUpdateOnSuccessListener that restarts the update flow when the reported
 * availability is 3, with no priority or intent check. It records a resume-request metric, or logs
 * and records an error metric on SendIntentException.
 */
package com.amazon.atozm.update;

import android.content.IntentSender;
import android.util.Log;

import com.amazon.atozm.MainActivity;
import com.amazon.atozm.logging.Logger;
import com.amazon.atozm.metrics.ESSMMetric;
import com.amazon.atozm.metrics.Metrics;

import unnamed.SuccessListener;
import unnamed.UpdateInfo;
import unnamed.UpdateManager;

public class ResumeInAppUpdateOnSuccessListener implements SuccessListener {
    public final int requestCode;
    public final UpdateManager appUpdateManager;
    public final MainActivity activity;
    public final Metrics metrics;

    public ResumeInAppUpdateOnSuccessListener(MainActivity activity, UpdateManager appUpdateManager) {
        this.metrics = Metrics.getInstance();
        this.activity = activity;
        this.appUpdateManager = appUpdateManager;
        this.requestCode = 11201987;
    }

    @Override
    public final void onSuccess(Object o) {
        UpdateInfo info = (UpdateInfo) o;
        Metrics metrics = this.metrics;
        // Every other availability value returns without recording anything, so this listener
        // stays silent unless that state is reported.
        if (info.availability != 3) {
            return;
        }

        try {
            appUpdateManager.startUpdateFlow(info, this.activity, this.requestCode);
            metrics.record(ESSMMetric.IN_APP_UPDATE_RESUME_REQUEST);
        } catch (IntentSender.SendIntentException e) {
            Log.e("ResumeInAppUpdateOnSuccessListener", e.getMessage());
            metrics.recordAtLevel(ESSMMetric.IN_APP_UPDATE_ERROR, Logger.Level.ERROR);
        }
    }
}
