package app.tauri.plugin;

/** Stand-in for the framework's plugin handle: {@code a} is the plugin it holds. */
public final class PluginHandle {
  public final Plugin a;

  public PluginHandle(Plugin plugin) {
    this.a = plugin;
  }
}
