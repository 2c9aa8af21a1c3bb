/*
 * Handles HelpVideoOvalFragment's force-exit button exactly like its back button: it pauses the
 * video, then delegates to the host BaseEkycActivity's onBackPressed.
 */
package app.face.fragment;

import android.view.View;

import com.telviren.idg.sdk.activity.BaseEkycActivity;

public class ForceExitClickListener implements View.OnClickListener {

    public final HelpVideoOvalFragment owner;

    public ForceExitClickListener(HelpVideoOvalFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (owner.getActivity() == null) return;
        // A detached fragment or any other host activity type gets no action.
        if (owner.getActivity() instanceof BaseEkycActivity) {
            if (owner.videoView != null) {
                owner.videoView.pause();
            }
            ((BaseEkycActivity) owner.getActivity()).onBackPressed();
            return;
        }

    }
}
