package com.altetro.cipher;

import J.e_2;

import java.util.Map;

/** Forwards a permission result and a pending-WebView query to MainActivity. */
public final class MainActivityCallbacks implements e_2, d.b_2 {
  public final MainActivity activity;

  @Override
  public void a(Object any) {
    // The cast to Map<String, Boolean> is unchecked. A wrong value type fails only when an entry
    // is read.
    MainActivity.onCapturePermission(activity, (Map<String, Boolean>) any);
  }

  @Override
  public boolean c() {
    return MainActivity.isWebViewPending(activity);
  }

  public MainActivityCallbacks(MainActivity activity) {
    this.activity = activity;
  }
}
