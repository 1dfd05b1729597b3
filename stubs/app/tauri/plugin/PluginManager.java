package app.tauri.plugin;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the framework's plugin registry, with the minified names its callers use: {@code a}
 * the manager, {@code b} the plugins' activity, {@code c} the handles by name, {@code d} and
 * {@code e} the activity-result and permissions launchers. {@code f} is the callback waiting on
 * the next launcher result.
 */
public final class PluginManager {
  public static final PluginManager a = new PluginManager();
  public static AppCompatActivity b;
  public static final Map<String, PluginHandle> c = new LinkedHashMap<>();
  public static ActivityResultLauncher d;
  public static ActivityResultLauncher e;
  public static ActivityResultCallback f;

  private PluginManager() {}
}
