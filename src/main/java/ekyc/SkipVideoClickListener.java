/*
 * Click handler for the help card's skip link: it finishes the screen through the fragment's
 * listener, when one is set, then logs the click.
 */
package ekyc;

import android.view.View;

public class SkipVideoClickListener implements View.OnClickListener {
    public final HelpCardFragment fragment;
    public SkipVideoClickListener(HelpCardFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v) {
        if (fragment.listener != null) {
            fragment.listener.onUnderstand();
        }
        fragment.logClickEvent(v);
    }
}
