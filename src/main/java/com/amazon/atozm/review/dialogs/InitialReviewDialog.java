/*
 * Asks the user whether they enjoy the app and routes the answer. Yes opens PlayStoreReviewDialog,
 * no opens ContactERCDialog, and every choice, dismissal included, records its own metric.
 */
package com.amazon.atozm.review.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.amazon.atozm.R;
import com.amazon.atozm.metrics.ESSMMetric;
import com.amazon.atozm.metrics.Metrics;

public class InitialReviewDialog extends DialogFragment {
    public InitialReviewDialog() {
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Metrics singleton is fetched once when the dialog is built and is captured by all
        // three button handlers.
        Metrics metrics = Metrics.getInstance();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.review_request_title)
                .setNeutralButton(R.string.review_request_negative_dismiss, (dialogInterface, i) -> {
                    metrics.record(ESSMMetric.APP_REVIEW_USER_INITIAL_DISMISS);
                })
                .setPositiveButton(R.string.review_request_yes, (dialogInterface, i) -> {
                    new PlayStoreReviewDialog().show(getFragmentManager(), "playStoreDialog");
                    metrics.record(ESSMMetric.APP_REVIEW_USER_ENJOYING_THE_APP);
                })
                .setNegativeButton(R.string.review_request_no, (dialogInterface, i) -> {
                    new ContactERCDialog().show(getFragmentManager(), "contactERCDialog");
                    metrics.record(ESSMMetric.APP_REVIEW_USER_NOT_ENJOYING_THE_APP);
                })
                .create();
    }

    /**
     * Cancelling with back or an outside tap never reaches the neutral button, so this records the
     * same initial-dismiss metric to count both exits alike.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        Metrics.getInstance().record(ESSMMetric.APP_REVIEW_USER_INITIAL_DISMISS);
    }
}
