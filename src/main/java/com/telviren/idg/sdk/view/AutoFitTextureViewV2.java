package com.telviren.idg.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;

/**
 * A TextureView for the camera preview that keeps the preview's aspect ratio: it takes the
 * parent's width (portrait) or height (landscape) and sizes the other side to match, with the
 * preview's long side along the view's long side.
 */
public class AutoFitTextureViewV2 extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureViewV2(Context context) {
        super(context);
    }

    public AutoFitTextureViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitTextureViewV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The preview size the camera delivers. */
    public void setAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    /** Space left above the preview, as a top margin. */
    public void setTopMargin(int topMargin) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = topMargin;
            setLayoutParams(params);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
            return;
        }
        int longSide = Math.max(ratioWidth, ratioHeight);
        int shortSide = Math.min(ratioWidth, ratioHeight);
        if (width < height || height == 0) {
            setMeasuredDimension(width, width * longSide / shortSide);
        } else {
            setMeasuredDimension(height * longSide / shortSide, height);
        }
    }
}
