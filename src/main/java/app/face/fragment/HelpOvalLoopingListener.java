/*
 * Prepared listener that HelpOvalFragment installs after the first playthrough: it turns looping
 * on and restarts seek bar tracking for the owner.
 */
package app.face.fragment;

import android.media.MediaPlayer;

public class HelpOvalLoopingListener implements MediaPlayer.OnPreparedListener{

    public final HelpOvalFragment owner;

    public HelpOvalLoopingListener(HelpOvalFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setLooping(true);
        HelpOvalFragment.startProgressTracking(this.owner);
    }
}
