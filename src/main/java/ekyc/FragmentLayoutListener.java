/*
 * One-shot layout listener that passes the scanner view's on-screen position and measured size to
 * the activity's cameraFragment.setScannerBounds.
 */
package ekyc;

import android.view.ViewTreeObserver;

public class FragmentLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final RearCaptureFragment owner;

    public FragmentLayoutListener(RearCaptureFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        // It unregisters itself first, so only the first global layout pass after registration is
        // reported.
        this.owner.scanner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int left, top;

        int[] location = new int[2];
        // Screen coordinates, so any offset of the window on screen is included.
        this.owner.scanner.getLocationOnScreen(location);

        left = location[0];
        top = location[1];

        int width = this.owner.scanner.getMeasuredWidth();
        int height = this.owner.scanner.getMeasuredHeight();

        // cameraFragment is null on the Camera1 path, which has no scanner bounds to take.
        if (this.owner.getBaseActivity() == null || this.owner.getBaseActivity().cameraFragment == null) {
            return;
        }

        this.owner.getBaseActivity().cameraFragment.setScannerBounds(left, top, width, height);
    }
}
