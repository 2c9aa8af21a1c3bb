package com.telviren.idg.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The QR scanner of the QR screen. The screen draws its own scan frame and animation over the
 * preview, so the library's view finder (mask, border, laser) is turned off.
 */
public class MyZXingScannerView extends ZXingScannerView2 {

    public MyZXingScannerView(Context context) {
        super(context);
        hideViewFinder();
    }

    public MyZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        hideViewFinder();
    }

    private void hideViewFinder() {
        setLaserEnabled(false);
        setMaskColor(Color.TRANSPARENT);
        setBorderColor(Color.TRANSPARENT);
    }
}
