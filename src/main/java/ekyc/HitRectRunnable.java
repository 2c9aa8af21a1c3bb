/*
 * Runnable that copies a view's hit rectangle, in its parent's coordinates, into the fragment's
 * scannerView as the framing rect; run before layout, the rectangle is empty.
 */
package ekyc;

import android.graphics.Rect;
import android.view.View;

public class HitRectRunnable implements Runnable {
    public final View view;
    public final QrScanFragment fragment;
    
    public HitRectRunnable(final QrScanFragment fragment, final View view) {
        this.fragment = fragment;
        this.view = view;
    }
    
    @Override
    public void run() {
        final Rect rect = new Rect();
        this.view.getHitRect(rect);
        this.fragment.scannerView.setFramingRect(rect);
    }
}
