/*
 * Tests WebActivity, which shows the page whose URL is passed to its launch helper. setUp launches
 * it from a plain activity and replays the resulting intent into Robolectric. It then keeps the
 * WebView and the WebViewClient that WebActivity installed, so tests can call
 * shouldOverrideUrlLoading directly, as the WebView itself would.
 */
package com.zenvivex.yourbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String PAGE = "file:///android_asset/privacy_policy.html";

    private Application app;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A bare Activity is enough as the caller; the intent it sends is taken from its shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WebActivity.launch(caller, PAGE);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        webView = Robolectric.buildActivity(WebActivity.class, intent).setup().get().webView;
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void loadsThePageGivenToLaunch() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // Mixed content is never allowed, so a secure page cannot load plain HTTP resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void followedLinksLoadInTheSameView() {
        // Returning true means the client handled the URL itself, here by loading it into the same
        // view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/user_agreement.html"));
        assertEquals("file:///android_asset/user_agreement.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void mailLinksGoToAnEmailAppOrSayThereIsNone() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:privacy@example.com"));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The mail link must not replace the page already loaded.
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        // checkActivities(true) makes startActivity fail when no activity matches the intent, so
        // the second mail link falls back to the toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:privacy@example.com"));
        assertEquals(app.getString(R.string.privacy_email_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
