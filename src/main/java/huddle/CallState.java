package huddle;

/** State of the huddle call: none, ringing, or answered and running. */
public enum CallState { Idle, Ringing, Active }
