/*
 * Singleton UpdateDecision meaning no update is available; with no equals override, it matches
 * only INSTANCE.
 */
package app.update;

import decision.UpdateDecision;

/** No update. */
public final class NoUpdate extends UpdateDecision {
    public static final NoUpdate INSTANCE = new NoUpdate();
}
