/*
 * Brings back HelpOvalFragment's manual seek bar controls whenever its video is touched, hiding
 * the auto-progress bar until the next hide tick.
 */
package app.face.fragment;

import android.view.MotionEvent;
import android.view.View;

public class HelpOvalTouchListener implements View.OnTouchListener {

    public final HelpOvalFragment owner;

    public HelpOvalTouchListener(HelpOvalFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Show the seek bar controls and hide the auto-progress bar
        owner.seekBarProgressLayout.setVisibility(View.VISIBLE);
        owner.autoSeekBar.setVisibility(View.GONE);
        // Returning false leaves the touch unconsumed, so the video view still gets it.
        return false;
    }
}
