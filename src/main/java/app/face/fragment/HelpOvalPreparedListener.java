/*
 * First prepared listener for HelpOvalFragment's video: it starts seek bar tracking and leaves
 * looping off, so the first playthrough reaches completion and unlocks the button.
 */
package app.face.fragment;

import android.media.MediaPlayer;

public class HelpOvalPreparedListener implements MediaPlayer.OnPreparedListener{

    public final HelpOvalFragment owner;

    public HelpOvalPreparedListener(HelpOvalFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        HelpOvalFragment.startProgressTracking(this.owner);
        mp.setLooping(false);
    }
}
