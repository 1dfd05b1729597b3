package com.altetro.cipher;

import java.util.concurrent.Executor;

/** Executor that hands each runnable to MainActivity for posting. */
public final class MainThreadExecutor implements Executor {
  @Override
  public final void execute(Runnable rn) {
    // Whether the runnable runs, and when, is decided by postStartup, not here.
    MainActivity.postStartup(activity, rn);
  }

  public final MainActivity activity;

  public MainThreadExecutor(MainActivity activity) {
    this.activity = activity;
  }
}
