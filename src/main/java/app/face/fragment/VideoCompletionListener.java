/*
 * Ends HelpVideoOvalFragment's guide when its video finishes playing, by calling the owner's
 * onFinished callback if one is set.
 */
package app.face.fragment;

import android.media.MediaPlayer;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener{

    public final HelpVideoOvalFragment owner;

    public VideoCompletionListener(HelpVideoOvalFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (owner.callback != null) {
            owner.callback.onFinished();
        }
    }
}
