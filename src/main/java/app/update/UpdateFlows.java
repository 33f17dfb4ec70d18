package app.update;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public abstract class UpdateFlows {
    /**
     * Starts at INITIAL.
     */
    public static final MutableStateFlow<UpdateState> _state =
            StateFlowKt.MutableStateFlow(SimpleUpdateState.INITIAL);

    /** The same holder as _state; callers read and write through either. */
    public static final MutableStateFlow<UpdateState> state = _state;
}
