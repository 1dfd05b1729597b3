package com.altetro.cipher;

/** Bounds the watch interval the web layer asks for to what the mode machine can use. */
public final class LocationWatchPolicy {

    private LocationWatchPolicy() {}

    /**
     * A non-positive interval gets the machine's default (15 s); others are clamped to the viewed
     * interval (5 s) at least and the long rest interval (720 s) at most.
     */
    public static long clampIntervalMs(long intervalMs) {
        if (intervalMs <= 0L) return LocationModeMachine.DEFAULT_INTERVAL_MS;
        return Math.max(LocationModeMachine.VIEWED_INTERVAL_MS,
            Math.min(intervalMs, LocationModeMachine.LONG_REST_INTERVAL_MS));
    }
}
