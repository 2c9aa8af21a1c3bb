/*
 * Handles the yes or no choice from an EkycDialogHelper dialog for VnptFrontActivity: yes asks
 * again for the activity's permissions with request code 20190, no closes it.
 */
package com.telviren.idg.sdk.activity;

import androidx.core.app.ActivityCompat;

import com.telviren.idg.sdk.utils.EkycDialogHelper;

public class FrontActivityPermissionListener implements EkycDialogHelper.ChoiceListener{
    public final VnptFrontActivity activity;

    public FrontActivityPermissionListener(VnptFrontActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onYes() {
        ActivityCompat.requestPermissions(activity, activity.permissions, 20190);
    }

    @Override
    public void onNo() {
        // Released before finish so onDestroy sees instanceReleased and does not delete again.
        activity.releaseCardWrapper();
        activity.finish();
    }
}
