package com.altetro.cipher;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

/** Passes a delivered result on to [callback] through the handler chosen by [mode]. */
public final class ResultForwarder implements OnSuccessListener {
  public final int mode;

  @Override
  public final void onSuccess(Object it) {
    // Only modes 0 and 1 go to LocationService. Every other mode goes to
    // MainActivity.invokeCallback, and the result is passed on unchanged.
    if (mode == 0) {
      LocationService.dispatchRecognition(callback, it);
    } else if (mode == 1) {
      LocationService.dispatchFix(callback, it);
    } else {
      MainActivity.invokeCallback(callback, it);
    }
  }

  public final Function1 callback;

  /** 0 = activity recognition state; 1 = location fix; any other value = MainActivity callback. */
  public ResultForwarder(Function1 callback, int mode) {
    this.mode = mode;
    this.callback = callback;
  }
}
