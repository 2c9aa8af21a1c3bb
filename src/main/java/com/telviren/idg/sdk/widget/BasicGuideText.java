/*
 * Every constructor routes through applyAttributes, which binds textView and passes the XML text,
 * size, font and color to the public setters that callers also use. Each setter does nothing while
 * textView is null.
 */
package com.telviren.idg.sdk.widget;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.telviren.idg.sdk.R;

/**
 * Horizontal single-text guide view inflated from widget_guide_text. As in BasicGuideDrawable, an
 * attribute the layout leaves out keeps widget_guide_text's default.
 */
public class BasicGuideText extends LinearLayout {

    public TextView textView;

    public BasicGuideText(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public BasicGuideText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public BasicGuideText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BasicGuideText(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }

    /**
     * Each call inflates and appends the layout again, so it runs once per constructor. Both
     * default-style arguments are 0, so only the AttributeSet and the theme supply values.
     */
    public final void applyAttributes(Context context, @Nullable AttributeSet attributeSet) {

        inflate(context, R.layout.widget_guide_text, this);
        this.textView = findViewById(R.id.widget_guide_text);
        setOrientation(LinearLayout.HORIZONTAL);

        TypedArray attrs = context.obtainStyledAttributes(attributeSet, R.styleable.BasicGuideText, 0, 0);

        try {

            int fontFamily = attrs.getResourceId(R.styleable.BasicGuideText_android_fontFamily, 0);
            int textId = attrs.getResourceId(R.styleable.BasicGuideText_android_text, 0);
            float textSize = attrs.getDimensionPixelSize(R.styleable.BasicGuideText_android_textSize, 0);
            // Color always ends up with a value: a missing attribute yields
            // colorEKYCTextContentMain, which is why setTextColor below runs without a check.
            int textColor = attrs.getColor(R.styleable.BasicGuideText_android_textColor, ContextCompat.getColor(context, R.color.colorEKYCTextContentMain));

            // Zero means unset. A failure in any step skips all later steps.
            if (textSize > 0) this.setTextSize(textSize);
            if (textId > 0) this.setText(textId);
            if (fontFamily > 0) this.setFontFamily(fontFamily);
            // There is no zero check here, so an explicit transparent color (0) is still applied.
            this.setTextColor(textColor);

        } catch (Exception ignored) {

        } finally {
            // This runs after success and after a swallowed failure alike. Nothing is logged, so a
            // bad font or string id shows only as missing styling.
            attrs.recycle();
        }
    }

    public void setText(CharSequence text) {
        if (this.textView != null) {
            this.textView.setText(text);
        }
    }

    /**
     * Throws Resources.NotFoundException for an unknown id, and does so before textView is
     * checked.
     */
    public void setText(@StringRes int textId) {
        String text = getResources().getString(textId);
        this.setText(text);
    }

    public void setTextSize(float size) {
        if (this.textView != null) {
            this.textView.setTextSize(COMPLEX_UNIT_PX, size);
        }
    }

    public void setTextSize(@DimenRes int size) {
        Resources resources = getResources();

        if (textView != null) {
            int dimensionSizeInt = resources.getDimensionPixelSize(size);
            textView.setTextSize(COMPLEX_UNIT_PX, dimensionSizeInt);
        }
    }

    public void setTextColor(int color) {
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    public void setTextColorResource(@ColorRes int color) {
        if (textView != null) {
            textView.setTextColor(ContextCompat.getColor(getContext(), color));
        }
    }

    public void setFontFamily(int fontFamily) {
        // The id must name a font resource; ResourcesCompat.getFont throws otherwise.
        if (textView != null) textView.setTypeface(ResourcesCompat.getFont(getContext(), fontFamily));
    }
}
