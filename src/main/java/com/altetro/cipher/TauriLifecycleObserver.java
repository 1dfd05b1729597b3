/*
 * On resume, pause and stop, walks every handle in the plugin manager's shared registry and reads
 * each plugin without calling it.
 */
package com.altetro.cipher;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;

/** Walks the registered plugins on resume, pause and stop; plugins take no action here. */
public final class TauriLifecycleObserver implements DefaultLifecycleObserver {
    @Override
    public final void onResume(LifecycleOwner owner) {
        // The registry is read again on each event, so plugins registered after creation are
        // included. Only the field is read, so a null plugin raises no error.
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }
}
