package com.altetro.cipher;

/** Passes a delivered result on to [callback] through the handler chosen by [mode]. */
public final class ResultForwarder implements com.google.android.gms.tasks.OnSuccessListener {
  public final int mode;

  @Override
  public final void onSuccess(Object it) {
    // Only modes 0 and 1 go to LocationService. Every other mode goes to
    // MainActivity.invokeCallback, and the result is passed on unchanged.
    if (mode == 0) {
      kotlin.jvm.functions.Function1 cb = callback;
      LocationService.dispatchRecognition(cb, it);
    } else if (mode == 1) {
      kotlin.jvm.functions.Function1 cb = callback;
      LocationService.dispatchFix(cb, it);
    } else {
      kotlin.jvm.functions.Function1 cb = callback;
      MainActivity.invokeCallback(cb, it);
    }
  }

  public final kotlin.jvm.functions.Function1 callback;

  /** 0 = activity recognition state; 1 = location fix; any other value = MainActivity callback. */
  public ResultForwarder(kotlin.jvm.functions.Function1 callback, int mode) {
    this.mode = mode;
    this.callback = callback;
  }
}
