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
      String[] perms = permissions;
      CountDownLatch latch = this.latch;
      LocationBridge.requestFineLocationPermission(activity, perms, latch);
    } else {
      String[] perms = permissions;
      CountDownLatch latch = this.latch;
      LocationBridge.requestBackgroundPermission(activity, perms, latch);
    }
  }

  public final MainActivity activity;

  public final String[] permissions;

  public final CountDownLatch latch;

  /** @param mode 0 = request fine location; any other value = request background location. */
  public PermissionRunnable(MainActivity activity, String[] permissions, CountDownLatch latch, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.permissions = permissions;
    this.latch = latch;
  }
}
