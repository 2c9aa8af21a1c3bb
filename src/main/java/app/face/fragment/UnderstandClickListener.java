/*
 * Understand button of HelpVideoOvalFragment, behaving like skip: it calls the owner's onFinished
 * when a callback is set and then logs the click.
 */
package app.face.fragment;

import android.view.View;

public class UnderstandClickListener implements View.OnClickListener {

    public final HelpVideoOvalFragment owner;

    public UnderstandClickListener(HelpVideoOvalFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (owner.callback != null) {
            owner.callback.onFinished();
        }
        owner.logClickEvent(v);
    }
}
