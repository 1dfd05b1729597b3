package com.altetro.cipher;

import android.content.Context;
import android.content.ContextWrapper;

/** Theme preference stored with the system bar settings. */
public final class ThemeChrome {
  /** Returns the stored theme, or "system" when none is stored. */
  public static String themeOf(ContextWrapper wrapper) {
    // Reads the same private "system_bars" file that holds the system bar settings.
    String theme = wrapper.getSharedPreferences("system_bars", Context.MODE_PRIVATE)
      .getString("theme", null);
    return theme == null ? "system" : theme;
  }
}
