// Replacement for the LinearTimer library's LinearTimerStates (io.github.krtkush.lineartimer): a timer's state.
package io.github.krtkush.lineartimer;

public enum LinearTimerStates { INITIALIZED, ACTIVE, PAUSED, FINISHED }
