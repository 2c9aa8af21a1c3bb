/*
 * Handles HelpVideoOvalFragment's back button by pausing its video and then passing the press to
 * the host BaseEkycActivity's onBackPressed.
 */
package app.face.fragment;

import android.view.View;

import com.telviren.idg.sdk.activity.BaseEkycActivity;

public class BackClickListener implements View.OnClickListener{

    public final HelpVideoOvalFragment owner;

    public BackClickListener(HelpVideoOvalFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (owner.getActivity() == null) return;
        // Nothing happens when the fragment is detached or when the host is some other activity
        // type.
        if (owner.getActivity() instanceof BaseEkycActivity) {
            if (owner.videoView != null) {
                owner.videoView.pause();
            }
            ((BaseEkycActivity) owner.getActivity()).onBackPressed();
            return;
        }

    }
}
