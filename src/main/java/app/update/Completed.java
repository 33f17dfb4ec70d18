/*
 * DownloadState for a finished download, carrying the downloaded file; equality and hash depend on
 * the file alone.
 */
package app.update;

import java.io.File;

/** Download completed successfully. */
public final class Completed extends DownloadState {
    public final File file;

    public Completed(File file) {
        this.file = file;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof Completed)) {
                return false;
            }
            Completed completed = (Completed) o;
            // Compares with File.equals, which compares paths, so two Completed values for the
            // same path are equal.
            if (!this.file.equals(completed.file)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * A null file would make equals and hashCode throw NullPointerException.
     */
    public int hashCode() {
        return this.file.hashCode();
    }

    public String toString() {
        return "Completed(file=" + this.file + ")";
    }
}
