package com.altetro.cipher;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Applies the stored theme's night mode and initializes the keyring before any Activity starts.
 */
public final class CipherApplication extends Application {

    @Override
    public final void onCreate() {
        String theme = ThemeChrome.themeOf(this);
        // "dark" maps to night, "light" to day, and any other stored value to following the system.
        int mode = theme.equals("dark") ? AppCompatDelegate.MODE_NIGHT_YES
            : (theme.equals("light") ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        AppCompatDelegate.setDefaultNightMode(mode);
        // The default night mode is stored before super.onCreate, and the keyring is set up
        // afterwards.
        super.onCreate();
        KeyringInit.Companion.initialize(this);
    }
}
