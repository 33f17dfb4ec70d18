/*
 * InstallResult for a failed install, with a text reason; equality and hash use the reason alone.
 */
package app.update;

/** Install failed with a reason. */
public final class FailedWithReason extends InstallResult {
    /**
     * ApkInstaller always passes a non-null reason; a null reason would make equals and hashCode
     * throw NullPointerException.
     */
    public final String reason;

    public FailedWithReason(String reason) {
        this.reason = reason;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof FailedWithReason)) {
                return false;
            }
            FailedWithReason failedWithReason = (FailedWithReason) o;
            if (!this.reason.equals(failedWithReason.reason)) {
                return false;
            }
            return true;
        }
        return true;
    }

    public int hashCode() {
        return this.reason.hashCode();
    }

    public String toString() {
        // Prints "Failed(reason=...)", the same prefix FailedWithError uses.
        return "Failed(reason=" + this.reason + ")";
    }
}
