/*
 * Click listener that sends a tap on the web view's back button to the activity's onBackPressed.
 */
package com.telviren.idg.sdk.activity;

import android.view.View;

public class WebViewBackButtonListener implements View.OnClickListener {
  public final WebViewActivity activity;

  public WebViewBackButtonListener(WebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    activity.onBackPressed();
  }
}
