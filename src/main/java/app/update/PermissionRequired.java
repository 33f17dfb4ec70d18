package app.update;

/** Cannot install without unknown-sources permission. */
public final class PermissionRequired extends InstallResult {
    /**
     * Returned before any session is created when the app may not request package installs.
     */
    public static final PermissionRequired INSTANCE = new PermissionRequired();
}
