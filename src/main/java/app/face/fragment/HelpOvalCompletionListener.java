/*
 * Runs each time HelpOvalFragment's guide video ends: it unlocks the understand button, plays the
 * video again and installs the looping prepared listener.
 */
package app.face.fragment;

import android.media.MediaPlayer;

public class HelpOvalCompletionListener implements MediaPlayer.OnCompletionListener {

    public final HelpOvalFragment owner;

    public HelpOvalCompletionListener(HelpOvalFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        owner.enableUnderstand(); // enable when video is finished
        owner.videoView.start(); // loop video
        // From then on, every later preparation loops the video and restarts seek bar tracking.
        owner.videoView.setOnPreparedListener(new HelpOvalLoopingListener(owner));
    }
}
