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
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class ResumeInAppUpdateOnSuccessListener implements OnSuccessListener<AppUpdateInfo> {
    public final int requestCode;
    public final AppUpdateManager appUpdateManager;
    public final MainActivity activity;
    public final Metrics metrics;

    public ResumeInAppUpdateOnSuccessListener(MainActivity activity, AppUpdateManager appUpdateManager) {
        this.metrics = Metrics.getInstance();
        this.activity = activity;
        this.appUpdateManager = appUpdateManager;
        this.requestCode = 11201987;
    }

    @Override
    public final void onSuccess(AppUpdateInfo info) {
        // Every other availability value returns without recording anything, so this listener
        // stays silent unless that state is reported.
        if (info.updateAvailability() != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            return;
        }

        try {
            appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this.activity, this.requestCode);
            metrics.record(ESSMMetric.IN_APP_UPDATE_RESUME_REQUEST);
        } catch (IntentSender.SendIntentException e) {
            Log.e("ResumeInAppUpdateOnSuccessListener", e.getMessage());
            metrics.recordAtLevel(ESSMMetric.IN_APP_UPDATE_ERROR, Logger.Level.ERROR);
        }
    }
}
