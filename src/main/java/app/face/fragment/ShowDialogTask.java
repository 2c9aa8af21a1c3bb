package app.face.fragment;

import com.telviren.idg.sdk.utils.EkycDialogHelper;

/**
 * Shows the reset dialog on the host activity. Confirming reopens the camera, and cancelling does
 * nothing.
 */
public class ShowDialogTask implements Runnable {
    public final CaptureController owner;

    public ShowDialogTask(CaptureController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        EkycDialogHelper.showResetProcessDialog(owner.getHostActivity(), new EkycDialogHelper.ChoiceListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                owner.openCamera();
            }

        });
    }
}
