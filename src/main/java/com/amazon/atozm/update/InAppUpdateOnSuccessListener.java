/*
 * Receives update info from an UpdateManager query and starts the update flow only when
 * availability is 2, priority is at least 4 and an update intent is present. It then records a
 * success metric, or logs and records an error metric if the intent cannot be sent.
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

public class InAppUpdateOnSuccessListener implements OnSuccessListener<AppUpdateInfo> {
    public final int requestCode;
    public final AppUpdateManager appUpdateManager;
    public final MainActivity activity;
    public final Metrics metrics;

    public InAppUpdateOnSuccessListener(MainActivity activity, AppUpdateManager appUpdateManager) {
        this.metrics = Metrics.getInstance();
        this.activity = activity;
        this.appUpdateManager = appUpdateManager;
        // ResumeInAppUpdateOnSuccessListener uses the same request code, so both flows report
        // under one code.
        this.requestCode = 11201987;
    }

    @Override
    public final void onSuccess(AppUpdateInfo appUpdateInfo) {
        // Any failed condition returns silently with no metric; for example an available update
        // with priority 3 starts nothing.
        if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE || appUpdateInfo.updatePriority() < 4 || !appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            return;
        }

        try {
            this.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this.activity, this.requestCode);
            // Success is recorded as soon as startUpdateFlow returns without throwing. It marks
            // that the flow was started, not that the update finished.
            metrics.record(ESSMMetric.IN_APP_UPDATE_SUCCESS);
        } catch (IntentSender.SendIntentException e) {
            Log.e("InAppUpdateController", e.getMessage());
            metrics.recordAtLevel(ESSMMetric.IN_APP_UPDATE_ERROR, Logger.Level.ERROR);
        }
    }
}
