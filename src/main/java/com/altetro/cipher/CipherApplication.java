package com.altetro.cipher;

import android.app.Application;
import android.util.Log;

import g.B_2;

import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * Applies the stored theme's night mode and initializes the keyring before any Activity starts.
 */
public final class CipherApplication extends Application {

    @Override
    public final void onCreate() {
        String theme = ThemeChrome.themeMode(this);
        // "dark" maps to 2, "light" to 1, and any other stored value to -1.
        int mode = theme.equals("dark") ? 2 : (theme.equals("light") ? 1 : -1);
        if (mode != -1 && mode != 0 && mode != 1 && mode != 2 && mode != 3) {
            Log.d("AppCompatDelegate", "setDefaultNightMode() called with an unknown mode");
        } else if (g.p_2.j != mode) {
            g.p_2.j = mode;
            // Re-apply the new default night mode to every live delegate.
            synchronized (g.p_2.p) {
                // Entries are weak references; cleared ones return null and are skipped.
                Iterator iterator = g.p_2.o.iterator();
                while (iterator.hasNext()) {
                    g.p_2 delegate = (g.p_2) ((WeakReference) iterator.next()).get();
                    if (delegate != null) {
                        ((B_2) delegate).o(true, true);
                    }
                }
            }
        }
        // The default night mode is stored before super.onCreate, and the keyring is set up
        // afterwards.
        super.onCreate();
        KeyringInit.Companion.initialize(this);
    }
}
