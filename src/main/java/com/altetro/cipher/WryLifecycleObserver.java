/*
 * Maps five lifecycle callbacks one to one onto static native-runtime calls, using a single shared
 * instance.
 */
package com.altetro.cipher;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/** Forwards activity lifecycle events to the native runtime. */
public final class WryLifecycleObserver implements DefaultLifecycleObserver {
  public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

  @Override
  public final void onCreate(LifecycleOwner owner) {
    // Creation makes two calls in order, create before wryCreate. Every other event makes one
    // call.
    Rust.create();
    Rust.wryCreate();
  }

  @Override
  public final void onStart(LifecycleOwner owner) {
    Rust.start();
  }

  @Override
  public final void onResume(LifecycleOwner owner) {
    Rust.resume();
  }

  @Override
  public final void onPause(LifecycleOwner owner) {
    Rust.pause();
  }

  @Override
  public final void onStop(LifecycleOwner owner) {
    Rust.stop();
  }
}
