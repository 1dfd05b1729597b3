/*
 * Holds the shared value types for location-mode decisions: motion categories, where motion
 * information came from, request priorities, and the immutable Mode record that
 * LocationModeMachine builds and compares. Mode equality covers every field, so any difference in
 * interval, distance, batching delay, motion, viewer flag or source counts as a different mode.
 */
package com.altetro.cipher;

public final class LocationModePolicy {
    /**
     * ON_FOOT, VEHICLE and UNKNOWN all count as moving; only STILL does not, so an unclassified
     * motion is treated as motion.
     */
    public static boolean isMoving(Motion motion) {
        return motion != Motion.STILL;
    }

    public enum ArActivity {
        STILL,
        WALKING,
        RUNNING,
        ON_FOOT,
        ON_BICYCLE,
        IN_VEHICLE
    }

    public static final class Mode {
        public final Priority priority;
        /**
         * Requested interval, and the fastest interval allowed; the machine sets them equal except
         * when a viewer is present while moving, where 5 000 and 2 000 are used.
         */
        public final long intervalMs;
        public final long minIntervalMs;
        public final float minDistanceM;
        /**
         * Zero means no batching; the machine sets a non-zero value only in the moving default
         * mode.
         */
        public final long maxUpdateDelayMs;
        public final Motion motion;
        public final boolean viewed;
        public final MotionSource source;

        public Mode(Priority priority, long intervalMs, long minIntervalMs, float minDistanceM,
                long maxUpdateDelayMs, Motion motion, boolean viewed, MotionSource source) {
            this.priority = priority;
            this.intervalMs = intervalMs;
            this.minIntervalMs = minIntervalMs;
            this.minDistanceM = minDistanceM;
            this.maxUpdateDelayMs = maxUpdateDelayMs;
            this.motion = motion;
            this.viewed = viewed;
            this.source = source;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Mode)) {
                return false;
            }
            Mode mode = (Mode) o;
            if (priority != mode.priority) {
                return false;
            }
            if (intervalMs != mode.intervalMs) {
                return false;
            }
            if (minIntervalMs != mode.minIntervalMs) {
                return false;
            }
            // Float.compare makes equal distances, NaN included, compare equal, which matches the
            // Float.hashCode used in hashCode.
            if (Float.compare(minDistanceM, mode.minDistanceM) != 0) {
                return false;
            }
            if (maxUpdateDelayMs != mode.maxUpdateDelayMs) {
                return false;
            }
            if (motion != mode.motion) {
                return false;
            }
            if (viewed != mode.viewed) {
                return false;
            }
            return source == mode.source;
        }

        @Override
        public final int hashCode() {
            // The hash follows the same field order as equals, so equal Modes hash equally.
            int result = priority.hashCode() * 31;
            result = (Long.hashCode(intervalMs) + result) * 31;
            result = (Long.hashCode(minIntervalMs) + result) * 31;
            result = (Float.hashCode(minDistanceM) + result) * 31;
            result = (Long.hashCode(maxUpdateDelayMs) + result) * 31;
            result = (motion.hashCode() + result) * 31;
            result = (Boolean.hashCode(viewed) + result) * 31;
            return source.hashCode() + result;
        }

        @Override
        public final String toString() {
            return "Mode(priority=" + priority + ", intervalMs=" + intervalMs + ", minIntervalMs=" + minIntervalMs
                    + ", minDistanceM=" + minDistanceM + ", maxUpdateDelayMs=" + maxUpdateDelayMs + ", motion="
                    + motion + ", viewed=" + viewed + ", source=" + source + ")";
        }
    }

    public enum Motion {
        STILL,
        ON_FOOT,
        VEHICLE,
        UNKNOWN
    }

    public enum MotionSource {
        ACTIVITY_RECOGNITION,
        HEURISTIC
    }

    public enum Priority {
        HIGH_ACCURACY,
        BALANCED_POWER_ACCURACY,
        LOW_POWER,
        PASSIVE
    }
}
