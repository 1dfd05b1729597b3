/*
 * Loads the native library once, when the class initialises, and declares the two native entry
 * points that pass a fix or a stop signal to it. A failed load is only logged, so the class still
 * initialises; calls to the native methods would then throw UnsatisfiedLinkError.
 */
package com.altetro.cipher;

import android.util.Log;

/**
 * Hands location fixes to the native publisher library.
 */
public final class LocationPublisher {

    private static final String TAG = "CipherLocation";
    public static final Companion Companion = new Companion();
    static final LocationPublisher instance = new LocationPublisher();

    static {
        String lib = "cipher_desktop_lib";
        boolean loaded;
        try {
            System.loadLibrary(lib);
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            loaded = false;
        }
        if (!loaded) {
            Log.w(TAG, "native library not loaded; location fixes cannot be published");
        }
    }

    final native boolean nativeOnFix(
        String channelId,
        String viewerId,
        double latitude,
        double longitude,
        double accuracyM,
        long atMs
    );

    final native void nativeOnStopped();

    public static final class Companion {
    }
}
