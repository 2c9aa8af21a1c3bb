package app.face.fragment;

import com.telviren.idg.sdk.utils.EkycDialogHelper;

/**
 * Shows the reset dialog on the host activity. Confirming reports what was captured, so an
 * incomplete capture reports nulls and the host restarts it; cancelling does nothing.
 */
public class ShowDialogTask implements Runnable {
    public final CaptureController owner;

    public ShowDialogTask(CaptureController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        EkycDialogHelper.showResetProcessDialog(owner.getBaseActivity(), new EkycDialogHelper.ChoiceListener() {

            @Override
            public void onNo() {
            }

            @Override
            public void onYes() {
                owner.processCapturedFiles();
            }

        });
    }
}
