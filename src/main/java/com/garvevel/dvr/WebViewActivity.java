/*
 * Shows a web page whose URL and toolbar title come from the starting intent, in a WebView that
 * keeps every navigation inside itself. A progress bar stays visible until the first page finishes
 * loading. Load errors are only logged, and any SSL error cancels the load. onDestroy blanks,
 * clears and detaches the WebView before destroying it.
 */
package com.garvevel.dvr;

import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.inseal.CarDVR.R;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {

    private ProgressBar progressBar;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Bundle bundle = getIntent().getExtras();
        // A missing title or url extra defaults to the empty string.
        String title = bundle.getString("title", "");
        String url = bundle.getString("url", "");

        TextView titleView = findViewById(R.id.toolbar_title);
        titleView.setText(title);

        ImageButton imageButton = findViewById(R.id.left_btn);
        imageButton.setOnClickListener(this);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.web_view);
        // From Android P, content debugging is turned on for debuggable builds only. A secure page
        // never loads plain HTTP content, on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bar is made visible only in onCreate, so it stays hidden for every
                // navigation after the first page.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e("Web", "onReceivedError " + request.getUrl() + error.getDescription());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e("Web", "onReceivedError- " + description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Refuses every certificate error, so a page with a bad certificate is never
                // shown.
                handler.cancel();
            }
        });

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.left_btn) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: load an empty page to drop the current content, clear the cache
        // including disk files, clear history, detach from the parent, then destroy. Nulling the
        // field makes the null check skip a second teardown.
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearCache(true);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
