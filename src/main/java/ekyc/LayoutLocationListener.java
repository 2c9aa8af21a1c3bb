/*
 * Layout listener that passes the scanner view's on-screen position and measured size to the
 * activity's cameraFragment.setScannerBounds.
 */
package ekyc;

import android.view.ViewTreeObserver;

public class LayoutLocationListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final EkycFrontFragment owner;

    public LayoutLocationListener(EkycFrontFragment owner) {
        this.owner = owner;
    }

    /**
     * It never unregisters, so the bounds are sent again on every global layout pass.
     */
    @Override
    public void onGlobalLayout() {
        int[] location = new int[2];
        owner.scanner.getLocationOnScreen(location);

        int left = location[0];
        int top = location[1];

        int width = owner.scanner.getMeasuredWidth();
        int height = owner.scanner.getMeasuredHeight();

        // cameraFragment is null on the Camera1 path, which has no scanner bounds to take.
        if (owner.getBaseActivity() == null || owner.getBaseActivity().cameraFragment == null) {
            return;
        }

        owner.getBaseActivity().cameraFragment.setScannerBounds(left, top, width, height);
    }
}
