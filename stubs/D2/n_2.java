package D2;

import androidx.activity.result.ActivityResultCallback;

import app.tauri.plugin.PluginManager;

/**
 * Stand-in for the framework's minified launcher callback (kind 10: activity result, 11: single
 * permission, 12: permissions): hands the result to the callback the plugin registry holds.
 */
public final class n_2 implements ActivityResultCallback {
  public final int kind;

  public n_2(int kind) {
    this.kind = kind;
  }

  @Override
  public void onActivityResult(Object result) {
    ActivityResultCallback callback = PluginManager.f;
    PluginManager.f = null;
    if (callback != null) callback.onActivityResult(result);
  }
}
