/*
 * Ends the help card screen when its guide video plays through, by calling the fragment's listener
 * if set; this path logs nothing.
 */
package ekyc;

import android.media.MediaPlayer;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final HelpCardFragment fragment;

    public VideoCompletionListener(HelpCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (fragment.listener != null) {
            fragment.listener.onUnderstand();
        }
    }
}
