/*
 * Click listener that sends a tap on the web view toolbar's back control to the activity's
 * onBackPressed.
 */
package com.telviren.idg.sdk.activity;

import android.view.View;

public class WebViewToolbarBackListener implements View.OnClickListener {
  public final WebViewActivity activity;

  public WebViewToolbarBackListener(WebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    activity.onBackPressed();
  }
}
