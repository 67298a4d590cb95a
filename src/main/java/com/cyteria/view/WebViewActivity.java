/*
 * Loads the URL from the launching intent's "url" extra into a WebView and ties pull-to-refresh to
 * it. The WebView gets its own WebViewClient, so links stay in the view. A pull calls onRefresh,
 * which reloads the page, and onPageFinished turns the spinner off when any load ends.
 */
package com.cyteria.view;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyteria.R;
import com.cyteria.Utilities.AppUtility;

/**
 * Shows the gateway URL passed in the "url" extra. Links open in the same WebView, so browsing
 * keeps going through the gateway; pulling down reloads the page.
 */
public class WebViewActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        AppUtility.getInstance().setRefreshColorScheme(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Without this, the spinner started by a pull would keep turning after the reload
                // completes.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onRefresh() {
        webView.reload();
    }
}
