/*
 * Builds the dialog shown when a user answers no in the review prompt: a titled message whose only
 * button closes it without recording anything.
 */
package com.amazon.atozm.review.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.amazon.atozm.R;

public class ContactERCDialog extends DialogFragment {
    /**
     * DialogFragment needs a public no-argument constructor so the fragment manager can recreate
     * it.
     */
    public ContactERCDialog() {
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.review_request_negative_title)
                .setMessage(R.string.review_request_negative_description)
                .setPositiveButton(R.string.review_request_negative_dismiss, (dialogInterface, i) -> dialogInterface.dismiss())
                .create();
    }
}
