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
        // "dark" maps to 2, "light" to 1, and any other stored value to -1.
        int mode = theme.equals("dark") ? 2 : (theme.equals("light") ? 1 : -1);
        AppCompatDelegate.setDefaultNightMode(mode);
        // The default night mode is stored before super.onCreate, and the keyring is set up
        // afterwards.
        super.onCreate();
        KeyringInit.Companion.initialize(this);
    }
}
