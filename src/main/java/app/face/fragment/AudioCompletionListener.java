/*
 * Hands playback in HelpOvalFragment from the spoken prompt to the guide video: when the voice
 * ends, the placeholder goes away and the video starts.
 */
package app.face.fragment;

import android.media.MediaPlayer;
import android.view.View;

public class AudioCompletionListener implements MediaPlayer.OnCompletionListener{

    public final HelpOvalFragment owner;

    public AudioCompletionListener(HelpOvalFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        owner.placeholder.setVisibility(View.GONE);
        owner.videoView.start();
        // Nulling the player here means onResume won't restart the voice afterwards.
        owner.releaseAudioPlayer();
        owner.seekBarProgressLayout.setVisibility(View.VISIBLE); // Show the SeekBar at the start
        owner.autoSeekBar.setVisibility(View.GONE); // Hide the auto-progress SeekBar
    }
}
