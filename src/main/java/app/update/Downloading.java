/*
 * UpdateState for download progress as a pair of byte counts; equality and hash use both counts.
 */
package app.update;

/** Update download progress. */
public final class Downloading extends UpdateState {
    public final long bytesDownloaded;
    public final long totalBytes;

    public Downloading(long bytesDownloaded, long totalBytes) {
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytes = totalBytes;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Downloading)) return false;
        Downloading that = (Downloading) o;
        // Both counts must match, so (10, 100) and (10, 200) are different states.
        return this.bytesDownloaded == that.bytesDownloaded && this.totalBytes == that.totalBytes;
    }

    public int hashCode() {
        int result = Long.hashCode(this.bytesDownloaded);
        // Combines both counts, e.g. (10, 100) gives 10 * 31 + 100 = 410.
        result = result * 31 + Long.hashCode(this.totalBytes);
        return result;
    }

    public String toString() {
        return "Downloading(bytesDownloaded=" + bytesDownloaded + ", totalBytes=" + totalBytes + ")";
    }
}
