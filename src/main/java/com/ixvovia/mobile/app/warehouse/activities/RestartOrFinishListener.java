/*
 * Yes/no answer handler for the manifest screen: yes restarts it through setDefaultView, and no
 * finishes it.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import androidx.fragment.app.DialogFragment;

import com.ixvovia.mobile.app.warehouse.dialogs.YesNoDialogFragment;

class RestartOrFinishListener implements YesNoDialogFragment.YesNoDialogListener {
    final ManifestActivity activity;

    RestartOrFinishListener(ManifestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
        // Relaunches the screen with its original intent.
        activity.setDefaultView();

    }

    @Override
    public void onYesNoDialogNegativeClick() {
        activity.finish();
    }
}
