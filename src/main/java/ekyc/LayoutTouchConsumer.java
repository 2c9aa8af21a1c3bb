/*
 * Touch listener that consumes only ACTION_DOWN events; the fragment argument is ignored.
 */
package ekyc;

import android.view.MotionEvent;
import android.view.View;

public class LayoutTouchConsumer implements  View.OnTouchListener {

    public LayoutTouchConsumer(EkycFrontFragment fragment) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        return actionMasked == MotionEvent.ACTION_DOWN;
    }
}
