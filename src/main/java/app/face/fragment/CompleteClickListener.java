package app.face.fragment;

import android.view.View;

/**
 * Click listener of the complete button; it does nothing.
 */
public class CompleteClickListener implements View.OnClickListener {
    public final LoadingFragment owner;

    public CompleteClickListener(LoadingFragment fragment) {
        owner = fragment;
    }

    /**
     * Empty body, so clicks change no state.
     */
    @Override
    public void onClick(View v) {
    }
}
