package com.altetro.cipher;

import java.util.concurrent.CountDownLatch;

/** Runs one of the LocationBridge permission requests for [activity]. */
public final class PermissionRunnable implements Runnable {
  public final int mode;

  @Override
  public final void run() {
    // Only mode 0 requests fine location. The latch is passed on so the request can release a
    // waiting thread; this runnable never counts it down.
    if (mode == 0) {
      LocationBridge.requestFineLocationPermission(activity, word, latch);
    } else {
      LocationBridge.requestBackgroundPermission(activity, word, latch);
    }
  }

  public final MainActivity activity;

  /** The one-slot array the prompt's result word is written into. */
  public final String[] word;

  public final CountDownLatch latch;

  /** @param mode 0 = request fine location; any other value = request background location. */
  public PermissionRunnable(MainActivity activity, String[] word, CountDownLatch latch, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.word = word;
    this.latch = latch;
  }
}
