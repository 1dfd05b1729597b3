/*
 * Adapts one MainActivity to two callback interfaces. A multi-permission result goes to its
 * capture-permission handler, and the splash screen stays up while its WebView-pending check
 * returns true.
 */
package com.altetro.cipher;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.splashscreen.SplashScreen;

import java.util.Map;

/** Forwards a permission result and a pending-WebView query to MainActivity. */
public final class MainActivityCallbacks implements ActivityResultCallback<Map<String, Boolean>>, SplashScreen.KeepOnScreenCondition {
  public final MainActivity activity;

  @Override
  public void onActivityResult(Map<String, Boolean> any) {
    MainActivity.onCapturePermission(activity, any);
  }

  @Override
  public boolean shouldKeepOnScreen() {
    return MainActivity.isWebViewPending(activity);
  }

  public MainActivityCallbacks(MainActivity activity) {
    this.activity = activity;
  }
}
