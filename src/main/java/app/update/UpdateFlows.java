package app.update;

import state.MutableState;
import state.StateFlow;

public abstract class UpdateFlows {
    /**
     * Starts at INITIAL. Writes go through _state, and readers use state.
     */
    public static final MutableState _state =
            new MutableState(SimpleUpdateState.INITIAL);

    /** Read-only view of the update state. */
    public static final StateFlow state = new StateFlow(_state);
}
