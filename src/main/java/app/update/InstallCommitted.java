package app.update;

/** Install session committed successfully. */
public final class InstallCommitted extends InstallResult {
    /**
     * Only means the session was handed to the system. The final install outcome arrives later
     * through the status broadcast.
     */
    public static final InstallCommitted INSTANCE = new InstallCommitted();
}
