/*
 * Skip button of HelpVideoOvalFragment: it reports the guide finished through the owner's callback
 * when one is set, then logs the click through logClickEvent.
 */
package app.face.fragment;

import android.view.View;

public class SkipVideoClickListener implements View.OnClickListener {

    public final HelpVideoOvalFragment owner;

    public SkipVideoClickListener(HelpVideoOvalFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (this.owner.callback != null) {
            this.owner.callback.onFinished();
        }

        this.owner.logClickEvent(v);
    }
}
