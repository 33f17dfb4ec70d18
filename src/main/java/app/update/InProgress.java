/*
 * DownloadState for download progress as a pair of byte counts; equality and hash use both counts.
 */
package app.update;

/** Download in progress. */
public final class InProgress extends DownloadState {
    public final long bytesDownloaded;
    public final long totalBytes;

    public InProgress(long bytesDownloaded, long totalBytes) {
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytes = totalBytes;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InProgress)) return false;
        InProgress that = (InProgress) o;
        // Both counts must match, so an update to either count yields an unequal state.
        return this.bytesDownloaded == that.bytesDownloaded && this.totalBytes == that.totalBytes;
    }

    public int hashCode() {
        int result = Long.hashCode(this.bytesDownloaded);
        // Combines both counts, e.g. (5, 50) gives 5 * 31 + 50 = 205.
        result = result * 31 + Long.hashCode(this.totalBytes);
        return result;
    }

    public String toString() {
        return "InProgress(bytesDownloaded=" + bytesDownloaded + ", totalBytes=" + totalBytes + ")";
    }
}
