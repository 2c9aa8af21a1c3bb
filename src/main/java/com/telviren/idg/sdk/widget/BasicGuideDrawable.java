/*
 * Compound view that stacks an icon above a text label inside this vertical LinearLayout. Every
 * constructor runs applyAttributes, which binds textView and iconView and then passes the XML
 * attributes to the same public setters a caller can use later. Each setter does nothing while its
 * child view is null, so a layout that lacks one of the ids makes that setter a no-op.
 */
package com.telviren.idg.sdk.widget;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.telviren.idg.sdk.R;

public class BasicGuideDrawable extends LinearLayout {

    public TextView textView;

    public ImageView iconView;

    public BasicGuideDrawable(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public BasicGuideDrawable(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public BasicGuideDrawable(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BasicGuideDrawable(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }

    /**
     * Each call inflates the layout and appends it again, so it runs once per constructor. When an
     * attribute is left out, text, size and font stay at 0 and the > 0 checks skip them. The color
     * falls back to colorEKYCTextContentMain and the icon to ekyc_oval_guide, so an icon is set
     * even with no attributes.
     */
    public final void applyAttributes(Context context, @Nullable AttributeSet attributeSet) {

        inflate(context, R.layout.widget_guide_drawable, this);
        this.textView = findViewById(R.id.widget_guide_text);
        this.iconView = findViewById(R.id.widget_guide_drawable);

        setOrientation(LinearLayout.VERTICAL);

        // Both default-style arguments are 0, so the defStyleAttr and defStyleRes given to the
        // constructors play no part in these reads.
        TypedArray attrs = context.obtainStyledAttributes(attributeSet, R.styleable.BasicGuideDrawable, 0, 0);

        try {
            int fontFamily = attrs.getResourceId(R.styleable.BasicGuideDrawable_android_fontFamily, 0);
            int textId = attrs.getResourceId(R.styleable.BasicGuideDrawable_android_text, 0);
            // The pixel size arrives as an int held in a float. For example, 24dp at density 2.0
            // reads as 48.0, and the float overloads below receive that value.
            float textSize = attrs.getDimensionPixelSize(R.styleable.BasicGuideDrawable_android_textSize, 0);
            int textColor = attrs.getColor(R.styleable.BasicGuideDrawable_android_textColor, ContextCompat.getColor(context, R.color.colorEKYCTextContentMain));
            float iconSize = attrs.getDimensionPixelSize(R.styleable.BasicGuideDrawable_iconSize, 0);

            int iconId = attrs.getResourceId(R.styleable.BasicGuideDrawable_android_src, R.drawable.ekyc_oval_guide);

            // These steps run in order inside one try. A failure, such as an id that names no
            // font, is logged and leaves every later step unapplied.
            if (iconId > 0) setImageResource(iconId);
            if (iconSize > 0) setIconSize(iconSize);
            if (textSize > 0) setTextSize(textSize);
            if (textId > 0) setText(textId);
            if (fontFamily > 0) setFontFamily(fontFamily);
            // opaque ARGB colors are negative ints, so only a zero color is skipped
            if (textColor != 0) setTextColor(textColor);

        } catch (Exception e) {
            Log.e(BasicGuideDrawable.class.getSimpleName(), e.getMessage(), e);
        } finally {
            // Recycling in finally returns the TypedArray even after a failure, so attrs must not
            // be read after this.
            attrs.recycle();
        }
    }

    public void setImageResource(@DrawableRes  int id) {
        if (iconView != null) {
            this.iconView.setImageResource(id);
        }
    }

    public void setIconTint(int color) {
        if (iconView != null) {
            this.iconView.setColorFilter(color);
        }
    }

    public void setIconTintResource(int id) {
        if (iconView != null) {
            this.iconView.setColorFilter(ContextCompat.getColor(getContext(), id));
        }
    }

    /**
     * The cast truncates, so 47.9 becomes 47 px. requestLayout is needed because editing the
     * existing LayoutParams in place does not start a new measure.
     */
    public void setIconSize(float size) {
        if (iconView != null) {
            this.iconView.getLayoutParams().width = (int) size;
            this.iconView.getLayoutParams().height = (int) size;
            this.iconView.requestLayout();

        }
    }

    public void setIconSizeResource(@DimenRes int size) {
        if (iconView != null) {
            this.iconView.getLayoutParams().width = getResources().getDimensionPixelSize(size);
            this.iconView.getLayoutParams().height = getResources().getDimensionPixelSize(size);
            this.iconView.requestLayout();
        }
    }

    public void setText(CharSequence text) {
        if (this.textView != null) {
            this.textView.setText(text);
        }
    }

    /**
     * The string is resolved before the null check, so an unknown id throws even when textView is
     * missing.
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
        if (textView != null) textView.setTypeface(ResourcesCompat.getFont(getContext(), fontFamily));
    }
}
