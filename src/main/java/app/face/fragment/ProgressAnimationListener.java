/*
 * Moves the loading bar with each animator value. When the value reaches the bar's maximum, it
 * stops the blinking text, shows the failure animation and text, reveals the complete button and
 * fades the bar out.
 */
package app.face.fragment;

import android.animation.ValueAnimator;
import android.view.View;

import com.telviren.idg.sdk.R;

public class ProgressAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final LoadingFragment owner;

    public ProgressAnimationListener(LoadingFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int progress = (Integer) valueAnimator.getAnimatedValue();
        owner.progressBar.setProgress(progress);
        // The animator is paused at the first value at or above max − 50, e.g. 850 when max is
        // 900.
        if (progress >= owner.progressBar.getMax() - 50) {
            owner.progressAnimator.pause();
        }
        // The end branch runs only for an update whose value is exactly the maximum.
        if (progress == owner.progressBar.getMax()) {
            // stop animation of text
            owner.statusText.clearAnimation();
            owner.statusText.setText("Fake Liveness");
            owner.lottieView.setAnimation(R.raw.fail_liveness);
            owner.statusText.animate().alpha(1f).setDuration(1000L).start();
            // change animation effect
            owner.lottieView.setRepeatCount(0);
            owner.lottieView.setSpeed(1f);
            owner.lottieView.playAnimation();
            // show the complete button and fade out the progress bar
            owner.completeButton.setVisibility(View.VISIBLE);
            owner.progressBar.animate().alpha(0f).setDuration(500);
        }
    }
}
