/*
 * Five singleton UpdateStates that carry no data; with no equals or toString override, they can
 * only be told apart by reference.
 */
package app.update;

/** Update states without data. */
public final class SimpleUpdateState extends UpdateState {
    public static final SimpleUpdateState IDLE = new SimpleUpdateState();
    public static final SimpleUpdateState INITIAL = new SimpleUpdateState();
    public static final SimpleUpdateState CHECKING = new SimpleUpdateState();
    public static final SimpleUpdateState READY = new SimpleUpdateState();
    /**
     * All five print as the default Object text, so logs cannot show which one is held.
     */
    public static final SimpleUpdateState DISMISSED = new SimpleUpdateState();
}
