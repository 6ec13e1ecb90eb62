/*
 * Keeps link navigation inside the WebView: every URL is loaded into the same view, and returning
 * true tells the WebView the load was handled.
 */
package app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.renvodor.masses.WebviewActivity;

public class UrlOpenWebViewClient extends WebViewClient {
    public final WebviewActivity activity;

    public UrlOpenWebViewClient(WebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
