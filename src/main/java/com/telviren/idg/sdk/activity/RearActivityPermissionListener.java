/*
 * Handles the yes or no choice from an EkycDialogHelper dialog for VnptRearActivity: yes requests
 * its requiredPermissions, no closes the activity.
 */
package com.telviren.idg.sdk.activity;

import androidx.core.app.ActivityCompat;

import com.telviren.idg.sdk.utils.EkycDialogHelper;

public class RearActivityPermissionListener implements EkycDialogHelper.ChoiceListener{
    public final VnptRearActivity activity;

    public RearActivityPermissionListener(VnptRearActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onYes() {
        // Uses request code 20210, not the 20190 the other permission listeners pass.
        ActivityCompat.requestPermissions(activity, activity.requiredPermissions, 20210);
    }

    @Override
    public void onNo() {
        // Released before finish so onDestroy sees instanceReleased and does not delete again.
        activity.releaseCardWrapper();
        activity.finish();
    }
}
