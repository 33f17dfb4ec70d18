/*
 * Drives installation of a downloaded update APK whose path arrives in the launching intent's
 * "apk_path" extra. startInstallFlow checks the path and the file. It then either opens the
 * unknown-sources settings screen and waits for onActivityResult to run the flow again, or
 * launches a coroutine in scope that receives the InstallSupport, the file and this activity.
 * waitingForPermission survives recreation through the saved-instance bundle. While started, the
 * activity places its confirmLauncher in the static StreamUtils slot, and onDestroy drops pending
 * handler work and cancels the coroutine scope.
 */
package com.mad.app.update;

import a.StreamUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import androidx.lifecycle.BackgroundTaskSuspendLambda;

import app.update.InstallSupport;

import kotlin.coroutines.EmptyCoroutineContext;

import java.io.File;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.SupervisorKt;

import update.AppUpdateScheduler;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * Activity without UI of its own: it checks the downloaded APK, asks for the
 * "install unknown apps" permission if needed and then starts the install.
 */
public final class InstallTriggerActivity extends Activity {
    public static final int $stable = 0;
    /**
     * Request code that onActivityResult uses to match the settings screen's result; results with
     * any other code are ignored there.
     */
    public static final int REQ_INSTALL_PERMISSION = 4711;
    private static final String TAG = "AppUpdate";
    /**
     * Bundle key under which onSaveInstanceState stores waitingForPermission and onCreate reads it
     * back.
     */
    private static final String STATE_WAITING_PERMISSION = "waiting_for_permission";

    /**
     * Runs the delayed finish after an install; onDestroy drops any pending callbacks.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Coroutines run on the main thread's immediate dispatcher; the SupervisorJob keeps one failed
     * child from cancelling the scope, and onDestroy cancels the whole scope.
     */
    public final CoroutineScope scope =
            CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain().getImmediate()));
    /**
     * True from the moment the settings screen is requested until its result arrives; saved and
     * restored across recreation.
     */
    public boolean waitingForPermission = false;
    /**
     * Starts the given intent from this activity; any code reading StreamUtils.confirmLauncher can
     * use it only while the activity is started.
     */
    public final Function1<Intent, Unit> confirmLauncher = confirm -> {
        startActivity(confirm);
        return Unit.INSTANCE;
    };

    public InstallTriggerActivity() { super(); }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle, or one without the key, yields false, so a fresh launch always runs the
        // flow.
        waitingForPermission =
                savedInstanceState != null && savedInstanceState.getBoolean(STATE_WAITING_PERMISSION);

        // After recreation while settings is still open, the flow is not run again and
        // onActivityResult resumes it; running it here would request the settings screen a second
        // time if the permission is still off.
        if (waitingForPermission) {
            return;
        }

        startInstallFlow();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_INSTALL_PERMISSION) return;

        waitingForPermission = false;

        // The permission is read again rather than taken from resultCode, which this method never
        // consults.
        InstallSupport installSupport = new InstallSupport(this);
        if (installSupport.canInstallUnknownApps()) {
            startInstallFlow();
        } else {
            android.widget.Toast.makeText(
                    this,
                    "Install permission not granted — update cancelled",
                    android.widget.Toast.LENGTH_LONG
            ).show();
            finish();
        }
    }

    /**
     * Resolves the APK path, then either starts the install directly
     * (if installs from this source are allowed) or shows a Toast and opens
     * the permission settings for the user to grant first.
     */
    public final void startInstallFlow() {
        Intent intent = getIntent();
        String apkPath = intent != null ? intent.getStringExtra("apk_path") : null;
        File apkFile = null;

        // A missing intent, a missing extra and an empty string all end here, with only a log line
        // and no message for the user.
        if (apkPath == null || apkPath.length() == 0) {
            Log.e(TAG, "InstallTriggerActivity launched without APK path");
            finish();
            return;
        }

        apkFile = new File(apkPath);
        // When the file is gone, a check is scheduled with delay 0L through the application
        // context, because this activity finishes right after.
        if (!apkFile.exists()) {
            android.widget.Toast.makeText(
                    this,
                    "Update file no longer available — re-checking",
                    android.widget.Toast.LENGTH_SHORT
            ).show();
            Log.i(TAG, "checkNow requested");
            Context applicationContext = getApplicationContext();
            AppUpdateScheduler.schedule(applicationContext, 0L);
            finish();
            return;
        }

        InstallSupport installSupport = new InstallSupport(this);

        if (!installSupport.canInstallUnknownApps()) {
            android.widget.Toast.makeText(
                    this,
                    "Please allow installs from this source to continue",
                    android.widget.Toast.LENGTH_LONG
            ).show();
            // Set before opening settings so that onSaveInstanceState records it if the activity
            // is destroyed while settings is shown.
            waitingForPermission = true;
            startActivityForResult(
                    installSupport.createUnknownSourcesSettingsIntent(),
                    REQ_INSTALL_PERMISSION
            );
            return;
        }

        // The coroutine runs in scope on the main dispatcher and is cancelled with the scope when
        // the activity is destroyed.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new BackgroundTaskSuspendLambda(
                installSupport, apkFile, this, 1
        ));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_WAITING_PERMISSION, waitingForPermission);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registers this activity as the shared launcher while visible.
        StreamUtils.confirmLauncher = confirmLauncher;
    }

    @Override
    public final void onStop() {
        // Clears the slot only if it still holds this launcher, so one registered by a newer
        // activity is kept.
        if (StreamUtils.confirmLauncher == confirmLauncher) {
            StreamUtils.confirmLauncher = null;
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Pending handler messages and running coroutines are dropped before super.onDestroy, so
        // neither acts on a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null);
        CoroutineScopeKt.cancel(scope, null);
        super.onDestroy();
    }
}
