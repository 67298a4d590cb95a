/*
 * Starts WebViewActivity with a gateway URL in the "url" extra and checks through ShadowWebView
 * three things: the URL is loaded unchanged, onRefresh reloads once, and the client's
 * onPageFinished ends the refresh spinner.
 */
package com.cyteria.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;

import com.cyteria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsTheGatewayUrlAndReloadsOnPullDown() {
        String url = "https://gateway.example/r.php?proxy=bWlycm9yLWEuZXhhbXBsZQ==&site=aHR0cDovL2V4YW1wbGUub3Jn&mobile=true";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        ShadowWebView page = shadowOf(webView);
        assertEquals(url, page.getLastLoadedUrl());

        // Set by hand because calling onRefresh directly skips the pull gesture that would turn
        // the spinner on, so the later assert shows onPageFinished turned it off.
        swipeRefreshLayout.setRefreshing(true);
        activity.onRefresh();
        assertEquals(1, page.getReloadInvocations());
        // Robolectric's WebView loads nothing, so the page-finished callback is invoked directly
        // on the client the activity installed.
        page.getWebViewClient().onPageFinished(webView, url);
        assertFalse(swipeRefreshLayout.isRefreshing());
    }
}
