/*
 * Posted by LoadingFragment, it gives figureView the root view's measured width and a height of
 * that width times scaleFactor, e.g. 1080 wide at 1.2 gives 1296.
 */
package app.face.fragment;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ImageHeightAdjuster implements Runnable {
    public final LoadingFragment owner;
    public final View view;

    public ImageHeightAdjuster(LoadingFragment fragment, View view) {
        owner = fragment;
        this.view = view;
    }

    @Override
    public void run() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) owner.figureView.getLayoutParams();
        params.width = view.getMeasuredWidth();
        params.height = (int) (view.getMeasuredWidth() * owner.scaleFactor);
        owner.figureView.setLayoutParams(params);
    }
}
