/*
 * Chooses location request settings from the current motion, the motion source and whether a
 * viewer is active, and reports when those settings change. Callers feed it motion changes, source
 * changes and periodic ticks. Each goes through step, which rebuilds the Mode with computeMode,
 * compares it with the stored mode and flags whether a fresh fix is wanted. State lives in mutable
 * fields across calls, including lastMotionMs, which onTick uses to fall back to STILL after a
 * long stretch without a new start of motion.
 */
package com.altetro.cipher;

import kotlin.jvm.internal.Intrinsics;

public final class LocationModeMachine {

    /**
     * Used by computeMode whenever baseIntervalMs is zero or negative.
     */
    static final long DEFAULT_INTERVAL_MS = 15_000L;
    private static final long VIEWER_REST_INTERVAL_MS = 60_000L;
    private static final float VIEWER_REST_MIN_DISTANCE_M = 10f;
    /**
     * Rest floor used when activity recognition supplies the motion; the heuristic source gets the
     * shorter HEURISTIC_REST_INTERVAL_MS.
     */
    static final long LONG_REST_INTERVAL_MS = 720_000L;
    private static final long HEURISTIC_REST_INTERVAL_MS = 240_000L;
    private static final float NO_DISTANCE_FILTER_M = 0f;
    static final long VIEWED_INTERVAL_MS = 5_000L;
    private static final long VIEWED_MIN_INTERVAL_MS = 2_000L;
    private static final float WALKING_MIN_DISTANCE_M = 10f;
    private static final float VEHICLE_MIN_DISTANCE_M = 25f;
    private static final long MOVING_MIN_INTERVAL_MS = 30_000L;
    private static final float MOVING_MIN_DISTANCE_M_FOOT = 25f;
    private static final float MOVING_MIN_DISTANCE_M_VEHICLE = 50f;
    private static final long MOVING_BATCH_LIMIT_MS = 60_000L;
    /**
     * How long onTick lets a moving mode with a distance filter go on after lastMotionMs before
     * forcing STILL.
     */
    private static final long LONG_REST_MS = 240_000L;

    public long baseIntervalMs;
    public LocationModePolicy.MotionSource motionSource;
    public LocationModePolicy.Motion motion;
    public final MotionHeuristic motionHeuristic;
    public final ViewerLedger viewerLedger;
    public long lastMotionMs;
    public LocationModePolicy.Mode mode;

    public LocationModeMachine(long baseIntervalMs, long nowMs) {
        this.baseIntervalMs = baseIntervalMs;
        motionSource = LocationModePolicy.MotionSource.HEURISTIC;
        motion = LocationModePolicy.Motion.UNKNOWN;
        motionHeuristic = new MotionHeuristic();
        viewerLedger = new ViewerLedger();
        lastMotionMs = nowMs;
        // The mode must be set here because evaluate reads mode.viewed and step compares against
        // it.
        mode = computeMode(nowMs);
    }

    public final LocationModePolicy.Mode computeMode(long nowMs) {
        LocationModePolicy.Motion motion = this.motion;
        boolean viewed = viewerLedger.isViewed(nowMs);
        LocationModePolicy.MotionSource source = motionSource;
        long base = baseIntervalMs;
        if (base <= 0L) {
            base = DEFAULT_INTERVAL_MS;
        }
        boolean vehicle = motion == LocationModePolicy.Motion.VEHICLE;
        // The order of checks decides the result: still with a viewer gives 60 s balanced, still
        // alone gives low-power rest, moving with a viewer gives 5 s high accuracy, and anything
        // else falls through to the moving default.
        if (motion == LocationModePolicy.Motion.STILL && viewed) {
            return new LocationModePolicy.Mode(LocationModePolicy.Priority.BALANCED_POWER_ACCURACY,
                    VIEWER_REST_INTERVAL_MS, VIEWER_REST_INTERVAL_MS, VIEWER_REST_MIN_DISTANCE_M, 0L,
                    motion, viewed, source);
        }
        if (motion == LocationModePolicy.Motion.STILL) {
            long floor = source == LocationModePolicy.MotionSource.ACTIVITY_RECOGNITION
                    ? LONG_REST_INTERVAL_MS
                    : HEURISTIC_REST_INTERVAL_MS;
            // Example: with the heuristic source and a base of 15 000 ms, rest is max(240 000, 15
            // 000) = 240 000 ms; a base of 300 000 ms would be used instead.
            long rest = Math.max(floor, base);
            return new LocationModePolicy.Mode(LocationModePolicy.Priority.LOW_POWER, rest, rest,
                    NO_DISTANCE_FILTER_M, 0L, motion, viewed, source);
        }
        if (viewed) {
            return new LocationModePolicy.Mode(LocationModePolicy.Priority.HIGH_ACCURACY, VIEWED_INTERVAL_MS,
                    VIEWED_MIN_INTERVAL_MS, vehicle ? VEHICLE_MIN_DISTANCE_M : WALKING_MIN_DISTANCE_M, 0L,
                    motion, viewed, source);
        }
        // Example: a base of 15 000 gives an interval of 30 000 and a batch delay of 60 000, since
        // 60 000 > 30 000; a base of 60 000 or more gives no batching (0).
        long intervalMs = Math.max(MOVING_MIN_INTERVAL_MS, base);
        float minDistanceM = vehicle ? MOVING_MIN_DISTANCE_M_VEHICLE : MOVING_MIN_DISTANCE_M_FOOT;
        long maxUpdateDelayMs = MOVING_BATCH_LIMIT_MS > intervalMs ? MOVING_BATCH_LIMIT_MS : 0L;
        return new LocationModePolicy.Mode(LocationModePolicy.Priority.BALANCED_POWER_ACCURACY, intervalMs,
                intervalMs, minDistanceM, maxUpdateDelayMs, motion, viewed, source);
    }

    public final Step onMotionChanged(LocationModePolicy.Motion next, long nowMs) {
        boolean wasMoving = LocationModePolicy.isMoving(motion);
        boolean wasStill = !wasMoving;
        boolean wasViewed = viewerLedger.isViewed(nowMs);
        // Entering STILL from any other motion resets the heuristic's stored sample and its time.
        if (next == LocationModePolicy.Motion.STILL && motion != LocationModePolicy.Motion.STILL) {
            motionHeuristic.lastSample = null;
            motionHeuristic.lastSampleMs = 0L;
        }
        // lastMotionMs is refreshed only on a change into moving, so onTick measures from when
        // motion began, not from the latest moving report.
        if (LocationModePolicy.isMoving(next) && !wasMoving) {
            lastMotionMs = nowMs;
        }
        motion = next;
        // wasStill and wasViewed were captured before motion was updated, which is what lets step
        // detect a start of motion.
        return step(nowMs, wasStill, wasViewed);
    }

    public final Step onMotionSourceChanged(boolean viaActivityRecognition, long nowMs) {
        motionSource = viaActivityRecognition
                ? LocationModePolicy.MotionSource.ACTIVITY_RECOGNITION
                : LocationModePolicy.MotionSource.HEURISTIC;
        // Only the source changes here, so a fresh fix is wanted only if a viewer appeared since
        // the last computed mode.
        return step(nowMs, !LocationModePolicy.isMoving(motion), viewerLedger.isViewed(nowMs));
    }

    /** Recomputes after a ledger change; the last mode tells whether a viewer was already there. */
    public final Step evaluate(long nowMs) {
        return step(nowMs, !LocationModePolicy.isMoving(motion), mode.viewed);
    }

    /** Recomputes the mode; a fresh fix is wanted when motion resumed or a viewer appeared. */
    public final Step step(long nowMs, boolean wasStill, boolean wasViewed) {
        LocationModePolicy.Mode mode = computeMode(nowMs);
        // changed relies on Mode equality, so any field difference, including viewed or source,
        // counts.
        boolean changed = !mode.equals(this.mode);
        this.mode = mode;
        // Example: a change from STILL to ON_FOOT, or a viewer newly present while the previous
        // viewed flag was false, sets wantsFreshFix.
        boolean startedMoving = wasStill && LocationModePolicy.isMoving(motion);
        boolean becameViewed = !wasViewed && mode.viewed;
        return new Step(mode, changed, startedMoving || becameViewed);
    }

    /** Falls back to STILL once LONG_REST_MS have passed since lastMotionMs while a distance filter is set. */
    public final Step onTick(long nowMs) {
        // Example: moving with a 25 m filter, lastMotionMs 0 and nowMs 240 000 forces STILL; at
        // nowMs 239 999 it only re-evaluates.
        if (LocationModePolicy.isMoving(motion) && mode.minDistanceM > 0f
                && nowMs - lastMotionMs >= LONG_REST_MS) {
            return onMotionChanged(LocationModePolicy.Motion.STILL, nowMs);
        }
        return evaluate(nowMs);
    }

    /**
     * Value result of one recomputation: the new mode, whether it differs from the previous one,
     * and whether a fresh fix is wanted. Equality covers all three fields.
     */
    public static final class Step {
        public final LocationModePolicy.Mode mode;
        public final boolean changed;
        public final boolean wantsFreshFix;

        public Step(LocationModePolicy.Mode mode, boolean changed, boolean wantsFreshFix) {
            this.mode = mode;
            this.changed = changed;
            this.wantsFreshFix = wantsFreshFix;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Step)) {
                return false;
            }
            Step step = (Step) o;
            if (!Intrinsics.areEqual(mode, step.mode)) {
                return false;
            }
            if (changed != step.changed) {
                return false;
            }
            return wantsFreshFix == step.wantsFreshFix;
        }

        @Override
        public final int hashCode() {
            // The hash combines fields in the same order as equals, with a multiplier of 31.
            int result = mode.hashCode() * 31;
            result = (Boolean.hashCode(changed) + result) * 31;
            return Boolean.hashCode(wantsFreshFix) + result;
        }

        @Override
        public final String toString() {
            return "Step(mode=" + mode + ", changed=" + changed + ", wantsFreshFix=" + wantsFreshFix + ")";
        }
    }
}
