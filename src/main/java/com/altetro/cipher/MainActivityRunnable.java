package com.altetro.cipher;

/** Runs one of several MainActivity tasks, chosen by [mode]. */
public final class MainActivityRunnable implements Runnable {
  public final int mode;

  @Override
  public final void run() {
    // Modes 0 to 2 pick a specific task. Any other value, negatives included, removes the resume
    // frame and the startup error view.
    if (mode == 0) {
      LocationBridge.requestActivityRecognitionPermission(activity);
    } else if (mode == 1) {
      MainActivity.registerPushToken(activity);
    } else if (mode == 2) {
      MainActivity.armWebViewFrom(activity);
    } else {
      MainActivity.Companion.removeStartupOverlays(activity);
    }
  }

  public final MainActivity activity;

  public MainActivityRunnable(MainActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }
}
