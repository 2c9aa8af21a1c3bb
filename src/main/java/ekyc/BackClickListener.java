/*
 * Click handler for a QrScanFragment back control: it logs the click through the fragment, then
 * forwards a back press to the hosting activity only when that activity is a BaseEkycActivity.
 */
package ekyc;

import android.view.View;

import com.telviren.idg.sdk.activity.BaseEkycActivity;

public class BackClickListener implements View.OnClickListener {
    public final QrScanFragment fragment;
    
    public BackClickListener(final QrScanFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(final View view) {
        this.fragment.logClickEvent(view);
        if (this.fragment.getActivity() != null && this.fragment.getActivity() instanceof BaseEkycActivity) {
            ((BaseEkycActivity)this.fragment.getActivity()).onBackPressed();
        }
    }
}
