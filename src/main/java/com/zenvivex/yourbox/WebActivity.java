/*
 * Shows one web page in a WebView: launch puts the target URL into the "url" extra, and onCreate
 * inflates the layout, loads that URL, then calls configureWebView to install settings and
 * clients. Every link the page follows comes back through shouldOverrideUrlLoading. There
 * dispatchUri gives handleMailto the first chance at the URL, and any other URL is reloaded in the
 * same WebView. Console output and load, HTTP, SSL and client-certificate errors are written to
 * logcat under TAG.
 */
package com.zenvivex.yourbox;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity {
    public static final String TAG = "WebActivity";
    public WebView webView;

    /**
     * Static entry point; the "url" extra key written here must match the key onCreate reads.
     */
    public static void launch(Context context, String url) {
        Intent starter = new Intent(context, WebActivity.class);
        starter.putExtra("url", url);
        context.startActivity(starter);
    }

    /**
     * Dereferences webView, so it can only run after onCreate has assigned the field; it also
     * replaces both the chrome client and the view client.
     */
    public final void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setAllowContentAccess(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Uses cached resources whenever present, even stale ones, and goes to the network only on
        // a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36");
        webSettings.setDomStorageEnabled(true);

        // setSafeBrowsingEnabled exists only from API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(true);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(WebActivity.getTag(), consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                super.onReceivedClientCertRequest(view, request);
                Log.e(WebActivity.getTag(), "onReceivedClientCertRequest");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e(WebActivity.getTag(), "onReceivedError:" + error.getDescription());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.e(WebActivity.getTag(), "onReceivedHttpError:" + errorResponse.toString());
            }

            // Only logs; the superclass handling is kept and handler.proceed is never called here.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                Log.e(WebActivity.getTag(), "onReceivedSslError:" + error.toString());
            }

            // Always returns true, so the WebView never navigates on its own: mailto goes to
            // handleMailto, everything else is loaded explicitly, and a null URL is dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (dispatchUri(WebActivity.this, url)) return true;
                if (url != null) {
                    view.loadUrl(url.toString());
                }
                return true;
            }

            // Older error callback kept next to the request-based one so devices that only call
            // this overload still log failures.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(WebActivity.getTag(), "onReceivedError:" + errorCode + "==>" + description);
            }

            // Older string-based overload with the same routing; Uri.parse lets mailto detection
            // work exactly as in the Uri overload.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (dispatchUri(WebActivity.this, uri)) return true;
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * Returns true for any mailto scheme, compared case-insensitively, even when no app accepts
     * ACTION_SENDTO (a toast is shown instead); null or other schemes return false so the caller
     * loads the URL itself.
     */
    public final boolean handleMailto(@Nullable Uri uri) {
        if (uri != null && "mailto".equalsIgnoreCase(uri.getScheme())) {
            try {
                startActivity(new Intent(Intent.ACTION_SENDTO, uri));
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(this, R.string.privacy_email_unavailable, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.webView);

        // Null when the activity was not started through launch.
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
        configureWebView();
    }

    public static String getTag() {
        return TAG;
    }

    public static boolean dispatchUri(WebActivity activity, Uri uri) {
        return activity.handleMailto(uri);
    }
}
