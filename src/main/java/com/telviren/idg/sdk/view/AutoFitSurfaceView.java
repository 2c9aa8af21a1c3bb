package com.telviren.idg.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * A SurfaceView for the camera preview that keeps the preview's aspect ratio: it takes the
 * parent's width (portrait) or height (landscape) and sizes the other side to match, with the
 * preview's long side along the view's long side.
 */
public class AutoFitSurfaceView extends SurfaceView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitSurfaceView(Context context) {
        super(context);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The preview size the camera delivers; the surface buffers take that size. */
    public void setAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        getHolder().setFixedSize(width, height);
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
