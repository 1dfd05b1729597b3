package com.altetro.cipher;

/** Passes a delivered result on to [callback] through the handler chosen by [mode]. */
public final class ResultForwarder implements H1.g_2 {
  public final int mode;

  @Override
  public final void e(Object it) {
    // Only modes 0 and 1 go to LocationService. Every other mode goes to
    // MainActivity.invokeCallback, and the result is passed on unchanged.
    if (mode == 0) {
      T2.l_2 cb = callback;
      LocationService.dispatchRecognition(cb, it);
    } else if (mode == 1) {
      T2.l_2 cb = callback;
      LocationService.dispatchFix(cb, it);
    } else {
      T2.l_2 cb = callback;
      MainActivity.invokeCallback(cb, it);
    }
  }

  public final T2.l_2 callback;

  /** 0 = activity recognition state; 1 = location fix; any other value = MainActivity callback. */
  public ResultForwarder(T2.l_2 callback, int mode) {
    this.mode = mode;
    this.callback = callback;
  }
}
