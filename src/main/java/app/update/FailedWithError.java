/*
 * DownloadState for a failed download, carrying the thrown error.
 */
package app.update;

/** Download failed. */
public final class FailedWithError extends DownloadState {
    public final Throwable error;

    public FailedWithError(Throwable error) {
        this.error = error;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof FailedWithError)) {
                return false;
            }
            FailedWithError failed = (FailedWithError) o;
            // Throwable does not override equals, so unless the error type does, two failures are
            // equal only when they hold the same exception object.
            if (!this.error.equals(failed.error)) {
                return false;
            }
            return true;
        }
        return true;
    }

    public int hashCode() {
        return this.error.hashCode();
    }

    public String toString() {
        // The text starts with "Failed(", not the class name.
        return "Failed(error=" + this.error + ")";
    }
}
