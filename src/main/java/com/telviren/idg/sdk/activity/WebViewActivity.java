/*
 * Shows a web page in a WebView under a toolbar. The address and title come from the extra.URL and
 * extra.TITLE intent extras, and a fixed policy page is loaded when the address is empty. The
 * solutionEKYCHeaderBar resource value decides whether the back button or the force-exit button is
 * visible. onDestroy drops the view references.
 */
package com.telviren.idg.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;

import util.DeviceUtils;

public class WebViewActivity extends AppCompatActivity {
    public ImageView forceExitButton, backButton;
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Intent intent = getIntent();
        String urlValue = intent.getStringExtra(
                "extra.URL");
        String title = intent.getStringExtra(
                "extra.TITLE");
        webView = (WebView) findViewById(R.id.webviewDecree);
        backButton = (ImageView) findViewById(R.id.btnBack);
        forceExitButton = (ImageView) findViewById(R.id.btnForceExit);
        TextView toolbarTitle = (TextView) findViewById(R.id.tvTitleTop);
        toolbarTitle.setText(title);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        // Wide viewport and DOM storage are switched on before the page is loaded, so they apply
        // to it.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (!DeviceUtils.isEmpty(urlValue)) {
            webView.loadUrl(urlValue);
        } else {
            webView.loadUrl("https://identity.example/vi/policy");
        }

        // If the value matches neither FIRST nor SECOND, both buttons keep the visibility set in
        // the layout.
        if (getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
            backButton.setVisibility(View.GONE);
            forceExitButton.setVisibility(View.VISIBLE);
        } else if (getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
            backButton.setVisibility(View.VISIBLE);
            forceExitButton.setVisibility(View.GONE);
        }
        // Both buttons get listeners even when hidden, so a later visibility change needs no extra
        // wiring.
        forceExitButton.setOnClickListener(new WebViewBackButtonListener(this));
        backButton.setOnClickListener(new WebViewToolbarBackListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView = null;
        backButton = null;
        forceExitButton = null;
    }
}
