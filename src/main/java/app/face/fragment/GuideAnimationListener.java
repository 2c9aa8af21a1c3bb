/*
 * Keeps HelpVideoOvalFragment's caption in step with its Lottie animation by choosing the text
 * again on every frame update.
 */
package app.face.fragment;

import android.animation.ValueAnimator;

import com.telviren.idg.sdk.R;

public class GuideAnimationListener implements ValueAnimator.AnimatorUpdateListener{

    public final HelpVideoOvalFragment owner;

    public GuideAnimationListener(HelpVideoOvalFragment owner) {
        this.owner = owner;
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Frame 150 shows the hold-in-oval text, and frame 210 or any later frame shows the
        // move-near text.
        if (owner.lottieView.getFrame() < 210) {
            owner.contentText.setText(R.string.tv_hold_face_in_oval);
        } else {
            owner.contentText.setText(R.string.tv_ekyc_move_face_near);
        }
    }
}
