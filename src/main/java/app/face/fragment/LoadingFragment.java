/*
 * Shows a loading screen. It binds the views, sizes the figure image once layout has run and
 * blinks the status text. When the progress bar is first laid out, ProgressLayoutListener starts
 * progressAnimator, and ProgressAnimationListener then moves the bar and switches the screen to
 * its end state.
 */
package app.face.fragment;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.telviren.idg.sdk.R;

import ekyc.BaseFragment;

public class LoadingFragment extends BaseFragment {
    public static final int DEFAULT_STAGE = 0;

    public AppCompatImageView figureView;
    public LottieAnimationView lottieView;
    public AppCompatTextView statusText;
    public AppCompatButton completeButton;
    public ProgressBar progressBar;
    /**
     * Stays null until the progress bar's first global layout creates it.
     */
    public ValueAnimator progressAnimator = null;
    /**
     * Height-to-width ratio that ImageHeightAdjuster applies to figureView.
     */
    public float scaleFactor = 1.2f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ekyc_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bind views
        figureView = view.findViewById(R.id.imgFigure01);
        lottieView = view.findViewById(R.id.lottieStatus);
        statusText = view.findViewById(R.id.tvStatus);
        completeButton = view.findViewById(R.id.btnComplete);
        // adjust image properties
        figureView.post(new ImageHeightAdjuster(this, view));
        // adjust loading progress
        LinearLayoutCompat layoutCompat = view.findViewById(R.id.layoutLoading);
        layoutCompat.setVisibility(View.VISIBLE);
        // progressBar must be assigned before the layout listener runs, because that listener
        // reads its width.
        progressBar = view.findViewById(R.id.progressLoading);
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ProgressLayoutListener(this));

        // The complete button stays hidden until ProgressAnimationListener shows it.
        completeButton.setOnClickListener(new CompleteClickListener(this));
        // blink the status text
        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        // Fades from 0 to 1 in 450 ms and back, repeating until ProgressAnimationListener clears
        // it.
        alphaAnimation.setDuration(450);
        alphaAnimation.setStartOffset(10);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        statusText.startAnimation(alphaAnimation);
    }
}
