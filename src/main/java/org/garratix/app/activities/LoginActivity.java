package org.garratix.app.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.garratix.api.ApiHelper;
import org.garratix.app.BuildConfig;

/**
 * Authorizes the stored authkey through the web login. The login page goes on to the site once
 * the key is authorized, so reaching SAFE_URL ends this screen with RESULT_OK. Back leaves it
 * with RESULT_CANCELED.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(BuildConfig.SAFE_URL)) {
                    setResult(RESULT_OK);
                    finish();
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        webView.loadUrl(ApiHelper.getAuthenticatedUrl(BuildConfig.SAFE_URL));
    }
}
