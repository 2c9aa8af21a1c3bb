/*
 * Handles the yes or no choice from an EkycDialogHelper dialog for VnptOcrActivity: yes requests
 * its cameraPermissions with request code 20190, no closes the activity.
 */
package com.telviren.idg.sdk.activity;

import androidx.core.app.ActivityCompat;

import com.telviren.idg.sdk.utils.EkycDialogHelper;

public class OcrActivityPermissionListener implements EkycDialogHelper.ChoiceListener{
    public final VnptOcrActivity activity;

    public OcrActivityPermissionListener(VnptOcrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onYes() {
        ActivityCompat.requestPermissions(activity, activity.cameraPermissions, 20190);
    }

    @Override
    public void onNo() {
        // Released before finish so onDestroy sees instanceReleased and does not delete again.
        activity.releaseCardWrapper();
        activity.finish();
    }
}
