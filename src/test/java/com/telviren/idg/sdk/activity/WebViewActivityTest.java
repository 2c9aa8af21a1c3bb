/*
 * Opens WebViewActivity with URL and title extras and checks what it shows: the title text, the
 * URL its WebView loaded, which of its two close buttons is visible, and the page loaded when the
 * URL is empty.
 */
package com.telviren.idg.sdk.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private WebViewActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("extra.URL", url)
                .putExtra("extra.TITLE", "Privacy policy");
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void showsTitleAndPageAndClosesOnItsButton() {
        WebViewActivity activity = open("https://host.example/terms");
        assertEquals("Privacy policy", ((TextView) activity.findViewById(R.id.tvTitleTop)).getText().toString());
        assertEquals("https://host.example/terms", shadowOf(activity.webView).getLastLoadedUrl());

        // The solutionEKYCHeaderBar integer picks the button. FIRST shows forceExitButton and
        // hides backButton, and any other value does the reverse. Clicking the visible button must
        // finish the activity.
        boolean exitBar = activity.getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue();
        View shown = exitBar ? activity.forceExitButton : activity.backButton;
        View hidden = exitBar ? activity.backButton : activity.forceExitButton;
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, hidden.getVisibility());
        shown.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyUrlLoadsTheDefaultPolicyPage() {
        // An empty URL is not loaded as given; the activity falls back to its default policy page.
        WebViewActivity activity = open("");
        assertEquals("https://identity.example/vi/policy", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
