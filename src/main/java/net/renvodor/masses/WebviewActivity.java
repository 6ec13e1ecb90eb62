/*
 * Shows one web page full-screen under a navigation bar whose back area or the Back key closes the
 * screen. onCreate first sets the window up to draw under a transparent status bar, then inflates
 * the layout, looks up the views, fills the title and loads the URL. The WebView is destroyed in
 * onDestroy before the activity's own teardown.
 */
package net.renvodor.masses;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.popup.BaseActivity;
import app.ui.UrlOpenWebViewClient;

/**
 * Shows the web page of the "url" extra under a navigation bar titled with the "title" extra.
 * Links open inside the same WebView.
 */
public class WebviewActivity extends BaseActivity implements View.OnClickListener {

    public LinearLayout navigateBar;
    public RelativeLayout naviBackView;
    public TextView titleView;
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Both window changes must come before setStatusBarColor: the color is only applied when
        // the window draws the bar background and the status bar is not translucent.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN lets the content extend under the status bar. LAYOUT_STABLE keeps the
        // insets the same when bars show or hide.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_webview);

        navigateBar = (LinearLayout) findViewById(R.id.webview_lyo_navigatebar);
        naviBackView = (RelativeLayout) findViewById(R.id.webview_rlyo_navi_back);
        naviBackView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.webview_txv_navi_title);
        webView = (WebView) findViewById(R.id.webview_wv_content);
        // Runs after the lookups because it is handed navigateBar, which is only set once
        // findViewById has returned.
        app.applyItemLayout(navigateBar, 0);

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        // A missing title extra gives an empty bar title instead of passing null on.
        titleView.setText(title == null ? "" : title);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new UrlOpenWebViewClient(this));
        // Without a url extra nothing is loaded and the page stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back area is wired to this listener, so any other id falls through and does
        // nothing.
        switch (view.getId()) {
            case R.id.webview_rlyo_navi_back:
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // webView is only null if onCreate stopped before the lookup. Destroying it before
        // super.onDestroy releases the page while the activity still exists.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back always closes the screen, even if the page has its own history to go back through.
        // super still runs, so the key is passed on either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }
}
