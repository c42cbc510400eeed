/*
 * Shows the bundled help page in a WebView with JavaScript enabled, keeping the loading indicator
 * visible until the WebViewClient reports that the page has finished loading.
 */
package com.raldelio.yiguanmap.activity.about;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.BaseActivity;

/**
 * 用户帮助
 */

public class UserHelpActivity extends BaseActivity {

    private WebView webView;

    /**
     * Must run after setContentView, because it looks up the WebView in the inflated layout.
     */
    private void loadHelpPage(String url){
        showLoading(true);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the indicator that was shown before loadUrl.
                showLoading(false);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initBackButton();
        // 加载help页面
        String url = "file:///android_asset/help/Help.html";
        loadHelpPage(url);
    }
}
