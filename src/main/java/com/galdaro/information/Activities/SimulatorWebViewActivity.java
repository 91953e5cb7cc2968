package com.galdaro.information.Activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galdaro.information.R;

public class SimulatorWebViewActivity extends AppCompatActivity  {

    private WebView mWebView;
    private View mLoadingIndicator;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simulator_web_view);
        mLoadingIndicator=findViewById(R.id.simulator_webview_loading_indicator);
        Bundle inBundle = getIntent().getExtras();
        // Without extras nothing is loaded and the spinner is never shown.
        if (inBundle != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
            String webViewurl =inBundle.getString("url");
            mWebView = findViewById(R.id.simulator_webview);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(webViewurl);
            // The client keeps followed links inside this WebView. It hides the spinner once each
            // page finishes loading.
            mWebView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    mLoadingIndicator.setVisibility(View.GONE);
                }
            });

        }
    }
}
