/*
 * Loads the page in a WebView with a POST whose form-encoded body comes from intent extras. The
 * close button finishes with RESULT_OK so the caller's onActivityResult runs. Back steps through
 * the page history before leaving.
 */
package io.ralvirel.ghosttalk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.ui.common.CommonActivity;

/**
 * Web payment page: posts the charge form (app_id, goods_no, userno) to the "url" extra and
 * returns to the charge tab (request 1001) when closed.
 */
public class CustomWebviewActivity extends CommonActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_webview_activity);

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Each value is URL-encoded and joined as key=value pairs with "&", the body format that
        // postUrl sends as a form POST.
        String postData = "app_id=" + encode("APP_ID_PLACEHOLDER")
                + "&goods_no=" + encode(intent.getStringExtra("code"))
                + "&userno=" + encode(intent.getStringExtra("userno"));
        DebugLog.d("CustomWebviewActivity post : " + url + " " + postData);
        // URLEncoder output is plain ASCII, so getBytes with the platform charset yields the same
        // bytes.
        webView.postUrl(url, postData.getBytes());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history. Only on the first page does it leave, and then it
        // sets no result, unlike the RESULT_OK of the close button.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
