package com.altetro.cipher;

/**
 * Process-wide app-foreground state.
 */
public final class AppVisibility {

    /**
     * volatile so a write on one thread is seen by reads on other threads without locking.
     */
    public static volatile boolean foreground;
}
