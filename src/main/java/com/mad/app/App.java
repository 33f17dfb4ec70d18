/*
 * Sets up process-wide services when the application starts: a crash-logging uncaught-exception
 * handler that is given the previous handler, notification channels for installs, a periodic
 * update check plus a delayed one-shot check, and the Customer.io SDK with push messaging. The VPN
 * manager is created lazily on first access, so it is not built during startup.
 */
package com.mad.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import app.vpn.manager.VpnManager;
import app.main.CrashLoggingHandler;

import com.mad.app.update.UpdateWorker;

import app.update.InstallSupport;

import io.customer.messagingpush.ModuleMessagingPushFCM;
import io.customer.sdk.CustomerIO;
import io.customer.sdk.CustomerIOConfig;
import io.customer.sdk.CustomerIOConfigBuilder;
import io.customer.sdk.data.model.Region;

import java.util.concurrent.TimeUnit;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;

import update.AppUpdateScheduler;

public class App extends Application {
    public final kotlin.Lazy<VpnManager> vpnManager = kotlin.LazyKt.lazy(() -> new VpnManager(this));

    public static final int $stable = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The previous handler is read before the new one is installed, so the crash handler
        // receives it; reading it afterwards would return the new handler instead.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashLoggingHandler(previousHandler));
        final Context appContext = getApplicationContext();
        InstallSupport installSupport = new InstallSupport(appContext);
        installSupport.createNotificationChannels();
        // Periodic update check every 6 hours, retried with exponential backoff.
        PeriodicWorkRequest.Builder periodicWork = new PeriodicWorkRequest.Builder(UpdateWorker.class, 6L, TimeUnit.HOURS);
        periodicWork.setConstraints(AppUpdateScheduler.buildConstraints(false));
        TimeUnit backoffUnit = TimeUnit.MINUTES;
        // The backoff starts at 15 minutes.
        long backoffMillis = backoffUnit.toMillis(15L);
        // Exponential backoff doubles from this base, so retries wait about 15, 30, then 60
        // minutes and so on, up to WorkManager's maximum delay.
        periodicWork.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoffMillis, TimeUnit.MILLISECONDS);
        PeriodicWorkRequest periodic = periodicWork.build();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(appContext);
        // KEEP leaves any periodic check already enqueued under this name untouched, so restarting
        // the app does not reset its 6-hour schedule.
        workManager.enqueueUniquePeriodicWork("app_update_check_periodic", ExistingPeriodicWorkPolicy.KEEP, periodic);
        Log.i("AppUpdate", "init: manifestUrl=https://updates.vendor.example/manifest.json currentVersionCode=15 debug=false");
        Log.i("AppUpdate", "init: queueing delayed (" + 30L + "s) one-shot startup check");
        AppUpdateScheduler.schedule(appContext, 30L);
        CustomerIOConfig customerIoConfig = new CustomerIOConfigBuilder(this, "YOUR_CUSTOMER_IO_CDP_API_KEY")
                .region(Region.EU.INSTANCE)
                .addCustomerIOModule(new ModuleMessagingPushFCM()).build();
        CustomerIO.Companion.initialize(customerIoConfig);
    }
}
