package com.altetro.cipher;

import android.location.Location;

/** Guesses motion from the fixes themselves while activity recognition is not available. */
public final class MotionHeuristic {

    private static final float STILL_MAX_SPEED_MPS = 0.5f;
    private static final float ON_FOOT_MAX_SPEED_MPS = 7f;

    /** The previous fix and its time; LocationModeMachine clears both when motion turns STILL. */
    public Location lastSample;
    public long lastSampleMs;

    /**
     * Speed from the fix itself, else distance over time since the last sample; null when neither
     * is known. The fix becomes the new last sample.
     */
    public LocationModePolicy.Motion estimate(Location fix) {
        float speed = -1f;
        if (fix.hasSpeed()) {
            speed = fix.getSpeed();
        } else if (lastSample != null && fix.getTime() > lastSampleMs) {
            speed = lastSample.distanceTo(fix) * 1000f / (fix.getTime() - lastSampleMs);
        }
        lastSample = fix;
        lastSampleMs = fix.getTime();
        if (speed < 0f) return null;
        if (speed < STILL_MAX_SPEED_MPS) return LocationModePolicy.Motion.STILL;
        if (speed < ON_FOOT_MAX_SPEED_MPS) return LocationModePolicy.Motion.ON_FOOT;
        return LocationModePolicy.Motion.VEHICLE;
    }
}
