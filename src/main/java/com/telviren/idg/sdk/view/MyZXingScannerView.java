package com.telviren.idg.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The QR scanner of the QR screen. The screen draws its own scan frame and animation over the
 * preview, so the library's view finder (mask, border, laser) is turned off. The screen sets a
 * framing rect: only the part of the preview under that rect (in this view's coordinates) is
 * decoded. Without one, the library's view finder decides.
 */
public class MyZXingScannerView extends ZXingScannerView {
    private Rect framingRect;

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

    public synchronized void setFramingRect(Rect rect) {
        framingRect = rect == null ? null : new Rect(rect);
    }

    @Override
    public synchronized Rect getFramingRectInPreview(int previewWidth, int previewHeight) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (framingRect == null || viewWidth == 0 || viewHeight == 0) {
            return super.getFramingRectInPreview(previewWidth, previewHeight);
        }
        Rect rect = new Rect(
                framingRect.left * previewWidth / viewWidth,
                framingRect.top * previewHeight / viewHeight,
                framingRect.right * previewWidth / viewWidth,
                framingRect.bottom * previewHeight / viewHeight);
        // The screen may widen the rect past the view; only the preview itself can be read.
        if (!rect.intersect(0, 0, previewWidth, previewHeight)) {
            return null;
        }
        return rect;
    }
}
