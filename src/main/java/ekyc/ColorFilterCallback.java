/*
 * Lottie value callback that tints animation layers with the colorEKYCAnimation color using
 * SRC_ATOP, so drawn pixels take that color and transparent pixels stay clear; it needs the
 * fragment attached, since requireContext throws otherwise.
 */
package ekyc;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.telviren.idg.sdk.R;

public class ColorFilterCallback implements SimpleLottieValueCallback<ColorFilter> {
    public final QrScanFragment fragment;
    
    public ColorFilterCallback(final QrScanFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public ColorFilter getValue(final LottieFrameInfo<ColorFilter> lottieFrameInfo) {
        return new PorterDuffColorFilter(ContextCompat.getColor(this.fragment.requireContext(), R.color.colorEKYCAnimation), PorterDuff.Mode.SRC_ATOP);
    }
}
