package com.altetro.cipher;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the WebView activity that the Rust web-view framework generates into the app
 * package: it makes the WebView, hands it to {@link #onWebViewCreate}, shows it as the content and
 * registers {@link WryLifecycleObserver#INSTANCE}. The real one also loads the app's pages through
 * its own WebView and chrome clients; plain ones stand in for them here.
 */
public abstract class WryActivity extends AppCompatActivity {
  public boolean getHandleBackNavigation() {
    return true;
  }

  public void onWebViewCreate(WebView webView) {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient());
    webView.setWebChromeClient(new WebChromeClient());
    onWebViewCreate(webView);
    setContentView(webView);
    getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
  }
}
