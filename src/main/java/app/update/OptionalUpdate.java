/*
 * UpdateDecision for an update the user may skip, carrying the UpdateManifest that describes it.
 */
package app.update;

import com.mad.app.update.UpdateManifest;

import decision.UpdateDecision;

/** Optional update. */
public final class OptionalUpdate extends UpdateDecision {
    public final UpdateManifest manifest;

    public OptionalUpdate(UpdateManifest manifest) {
        this.manifest = manifest;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof OptionalUpdate)) {
                return false;
            }
            OptionalUpdate optionalUpdate = (OptionalUpdate) o;
            // Equality is delegated to UpdateManifest.equals, and a null manifest would throw here
            // and in hashCode.
            if (!this.manifest.equals(optionalUpdate.manifest)) {
                return false;
            }
            return true;
        }
        return true;
    }

    public int hashCode() {
        return this.manifest.hashCode();
    }

    public String toString() {
        // Differs from ForcedUpdate only in type and in this text.
        return "OptionalUpdate(manifest=" + this.manifest + ")";
    }
}
