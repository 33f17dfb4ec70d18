/*
 * UpdateDecision for a mandatory update, carrying the UpdateManifest that describes it.
 */
package app.update;

import com.mad.app.update.UpdateManifest;

import decision.UpdateDecision;

/** Force update. */
public final class ForcedUpdate extends UpdateDecision {
    public final UpdateManifest manifest;

    public ForcedUpdate(UpdateManifest manifest) {
        this.manifest = manifest;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof ForcedUpdate)) {
                return false;
            }
            ForcedUpdate forcedUpdate = (ForcedUpdate) o;
            // Equality is delegated to UpdateManifest.equals, and a null manifest would throw here
            // and in hashCode.
            if (!this.manifest.equals(forcedUpdate.manifest)) {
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
        // Prints the manifest through its own toString.
        return "ForcedUpdate(manifest=" + this.manifest + ")";
    }
}
