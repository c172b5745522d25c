/*
 * Asks the Play Store for its in-app review, which the store shows over the activity; it shows no
 * dialog of its own, and ends once the review flow has ended, or when the store cannot offer one.
 */
package com.amazon.atozm.review.dialogs;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class PlayStoreReviewDialog extends DialogFragment {
    public PlayStoreReviewDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = requireActivity();
        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        reviewManager.requestReviewFlow().addOnCompleteListener(request -> {
            if (request.isSuccessful()) {
                reviewManager.launchReviewFlow(activity, request.getResult())
                        .addOnCompleteListener(review -> dismissAllowingStateLoss());
            } else {
                dismissAllowingStateLoss();
            }
        });
    }
}
