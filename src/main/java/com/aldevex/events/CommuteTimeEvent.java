/*
 * An event that applies, clears or reports a failure of commute times. The times come in through
 * varargs and are stored as the array given.
 */
package com.aldevex.events;

import com.aldevex.commute.models.CommuteTime;

public class CommuteTimeEvent {
    private CommuteTime[] times;
    private State state;
    private boolean immediate;

    /**
     * If no times are passed, times is an empty array, not null.
     */
    public CommuteTimeEvent(State state, boolean immediate, CommuteTime... times) {
        this.times = times;
        this.immediate = immediate;
        this.state = state;
    }

    /**
     * Returns the stored array itself, so changes a caller makes are seen by other holders of this
     * event.
     */
    public CommuteTime[] getTimes() {
        return this.times;
    }

    public State getState() {
        return this.state;
    }

    public boolean isImmediate() {
        return this.immediate;
    }

    public enum State {
        Apply,
        Clear,
        Failure
    }
}
