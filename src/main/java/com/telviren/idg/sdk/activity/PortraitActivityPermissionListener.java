/*
 * Handles the yes or no choice from an EkycDialogHelper dialog for VnptPortraitActivity: yes
 * requests its requiredPermissions with request code 20190, no closes the activity.
 */
package com.telviren.idg.sdk.activity;

import androidx.core.app.ActivityCompat;

import com.telviren.idg.sdk.utils.EkycDialogHelper;

public class PortraitActivityPermissionListener implements EkycDialogHelper.ChoiceListener{
    public final VnptPortraitActivity activity;

    public PortraitActivityPermissionListener(VnptPortraitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onYes() {
        ActivityCompat.requestPermissions(activity, activity.requiredPermissions, 20190);
    }

    @Override
    public void onNo() {
        // Released before finish so onDestroy sees instanceReleased and does not delete again.
        activity.releaseCardWrapper();
        activity.finish();
    }
}
