/*
 * Lottie value callback that tints animation content with colorEKYCAnimation using SRC_ATOP.
 */
package ekyc;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.telviren.idg.sdk.R;

public class LayoutAnimationTint implements SimpleLottieValueCallback<ColorFilter> {

    public final EkycFrontFragment owner;

    public LayoutAnimationTint(EkycFrontFragment owner) {
        this.owner = owner;
    }

    /**
     * The color is resolved on every call, so requireContext throws IllegalStateException if the
     * fragment is detached.
     */
    @Override
    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
        int color = ContextCompat.getColor(this.owner.requireContext(), R.color.colorEKYCAnimation);
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
