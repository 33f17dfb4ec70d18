package app.update;

/** Download hasn't started yet. */
public final class NotStarted extends DownloadState {
    /**
     * This is the only instance, and equality is by identity.
     */
    public static final NotStarted INSTANCE = new NotStarted();
}
