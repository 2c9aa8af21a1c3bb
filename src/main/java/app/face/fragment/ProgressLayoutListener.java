/*
 * On the progress bar's first global layout, it sets the bar's maximum to its pixel width and
 * starts a linear 5-second animator from 0 to that width. The animator is stored in
 * progressAnimator, and ProgressAnimationListener applies each of its values.
 */
package app.face.fragment;

import android.animation.ValueAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

public class ProgressLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LoadingFragment owner;

    public ProgressLayoutListener(LoadingFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Called when the layout is ready
        int initialProgress = 0;
        int finalProgress = owner.progressBar.getWidth(); // the progress bar width is the maximum progress
        owner.progressBar.setMax(finalProgress);

        owner.progressAnimator = ValueAnimator.ofInt(initialProgress, finalProgress);
        owner.progressAnimator.setInterpolator(new LinearInterpolator());
        owner.progressAnimator.setStartDelay(0);
        owner.progressAnimator.setDuration(5000);
        owner.progressAnimator.addUpdateListener(new ProgressAnimationListener(owner));
        // The listener then removes itself, so later layout passes do not start another animator.
        owner.progressAnimator.start();
        // Stop tracking the global layout
        owner.progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
