/*
 * Wraps a Context to answer whether this app may install packages, to register the two update
 * notification channels, and to build intents. One intent is an immutable PendingIntent that opens
 * InstallTriggerActivity with an APK path, and the other is a settings intent for this app's
 * unknown-sources toggle. ApkInstaller reads context and calls canInstallUnknownApps before
 * starting a session.
 */
package app.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.mad.app.update.InstallTriggerActivity;

import java.io.File;

/** Install permission check, notification channels and intents for app updates. */
public final class InstallSupport {
    public final Context context;

    public InstallSupport(Context context) {
        this.context = context;
    }

    /**
     * canRequestPackageInstalls exists from API 26 and returns false unless the manifest declares
     * REQUEST_INSTALL_PACKAGES. Below API 26 there is no such per-app permission, so the answer is
     * true there.
     */
    public boolean canInstallUnknownApps() {
        PackageManager packageManager = context.getPackageManager();
        // The version check comes first, so canRequestPackageInstalls is called only on API 26 and
        // up.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls();
    }

    /**
     * Channels exist only on API 26 and up; below that this does nothing.
     */
    public void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(NotificationManager.class);
            // If no NotificationManager is returned, no channels are created and no error is
            // raised.
            if (notificationManager != null) {
                NotificationChannel normalChannel =
                        new NotificationChannel("app_updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT);
                normalChannel.setDescription("Notifies when a new app version is ready to install");
                // createNotificationChannel with an existing ID updates its name and description
                // rather than adding a duplicate, so repeat calls are harmless.
                notificationManager.createNotificationChannel(normalChannel);
                NotificationChannel criticalChannel =
                        new NotificationChannel("app_updates_critical", "Critical app updates", NotificationManager.IMPORTANCE_HIGH);
                criticalChannel.setDescription("Required updates that must be installed to keep using the app");
                notificationManager.createNotificationChannel(criticalChannel);
            }
        }
    }

    public final PendingIntent createInstallPendingIntent(File file) {
        Intent intent = new Intent(context, InstallTriggerActivity.class);
        // The absolute path is passed as a string extra, so the file must still be there when the
        // activity opens.
        intent.putExtra("apk_path", file.getAbsolutePath());
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP reuses an
        // existing instance in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with FLAG_UPDATE_CURRENT means every call returns the same PendingIntent,
        // with apk_path replaced by the latest file.
        PendingIntent result = PendingIntent.getActivity(context, 0, intent, flags);
        return result;
    }

    public final Intent createUnknownSourcesSettingsIntent() {
        String packageName = context.getPackageName();
        // Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES; the package URI opens the toggle for this
        // app only.
        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
        Uri uri = Uri.parse("package:" + packageName);
        intent = intent.setData(uri);
        return intent;
    }
}
