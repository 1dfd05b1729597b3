package com.altetro.cipher;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;
import java.util.Objects;

/**
 * Base activity that registers itself with the Tauri {@link PluginManager} and
 * passes lifecycle events on to the registered plugins.
 *
 * @see WryActivity
 * @see PluginManager
 */
public abstract class TauriActivity extends WryActivity {
  /**
   * Not assigned in this class, so getHandleBackNavigation reports false.
   */
  private boolean handleBackNavigation;

  @Override
  public boolean getHandleBackNavigation() {
    return handleBackNavigation;
  }

  /**
   * Provides access to the plugin manager.
   *
   * @return The {@link PluginManager} instance associated with this activity
   */
  public final PluginManager getPluginManager() {
    // Static and shared, so every TauriActivity instance returns the same manager.
    return PluginManager.a;
  }

  /**
   * Initializes the Tauri plugin system when the activity is created.
   *
   * The method checks if the plugin manager already has an activity reference
   * to avoid redundant initialization. If no activity is set, it assigns this
   * activity as the reference for plugins to use and registers the activity
   * result launchers.
   *
   * @param savedInstanceState Bundle containing the activity's previously saved state,
   *                           if there was a state to be restored
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getLifecycle().addObserver(new TauriLifecycleObserver());

    // Only the first activity to reach this point becomes the plugins' activity. Any later one
    // keeps the earlier reference and registers no launchers.
    if (PluginManager.b != null) {
      return;
    }

    PluginManager.b = this;
    // registerForActivityResult has to be called before the activity is started, so the launchers
    // are set up here in onCreate.
    PluginManager.d = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new D2.n_2(10));
    registerForActivityResult(new ActivityResultContracts.RequestPermission(), new D2.n_2(11));
    PluginManager.e = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new D2.n_2(12));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // If any handle has a null plugin, requireNonNull throws NullPointerException after super has
    // already run.
    for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
      // only the presence of each plugin is checked; nothing is forwarded
      Objects.requireNonNull(handle.a);
    }
  }

  /**
   * Propagates the new intent to all registered plugins.
   *
   * This method calls the parent class implementation and forwards the new intent
   * to all registered plugins.
   *
   * @param intent The new Intent that was started for the activity
   */
  @Override
  public void onNewIntent(Intent intent) {
    // If any handle holds a null plugin, the call throws and the remaining plugins never get the
    // intent.
    super.onNewIntent(intent);
    for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
      handle.a.c(intent);
    }
  }

  @Override
  public void onRestart() {
    super.onRestart();
    for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
      // only the presence of each plugin is checked; nothing is forwarded
      Objects.requireNonNull(handle.a);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
      // only the presence of each plugin is checked; nothing is forwarded
      Objects.requireNonNull(handle.a);
    }
  }
}
