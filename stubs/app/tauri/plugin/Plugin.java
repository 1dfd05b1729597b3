package app.tauri.plugin;

import android.content.Intent;

/**
 * Stand-in for the plugin base class of the web-view framework's Android library (not on any
 * registry here). {@code c} receives a new intent; a plugin overrides what it handles.
 */
public class Plugin {
  public void c(Intent intent) {}
}
