package com.altetro.cipher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native runtime's lifecycle entry points (the real ones are JNI calls into the
 * Rust core). It records each call in order, nothing more.
 */
public final class Rust {
  public static final List<String> calls = new CopyOnWriteArrayList<>();

  private Rust() {}

  public static void create() { calls.add("create"); }

  public static void wryCreate() { calls.add("wryCreate"); }

  public static void start() { calls.add("start"); }

  public static void resume() { calls.add("resume"); }

  public static void pause() { calls.add("pause"); }

  public static void stop() { calls.add("stop"); }
}
