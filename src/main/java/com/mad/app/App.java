package com.mad.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.x0_2;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import app.core.SynchronizedLazy;
import app.main.CrashLoggingHandler;

import com.mad.app.update.UpdateWorker;

import app.update.InstallSupport;

import io.customer.messagingpush.ModuleMessagingPushFCM;
import io.customer.sdk.CustomerIO;
import io.customer.sdk.CustomerIOConfig;
import io.customer.sdk.CustomerIOConfigBuilder;
import io.customer.sdk.data.model.Region;

import java.util.concurrent.TimeUnit;

import app.work.BackoffPolicy;
import app.work.Constraints;
import app.work.ExistingPeriodicWorkPolicy;
import app.work.PeriodicWorkRequest;
import app.work.PeriodicWorkRequestBuilder;

import app.util.UpdateScheduler;

public final class App extends Application {
    public final SynchronizedLazy lazyValue = new SynchronizedLazy(new x0_2(3, this));

    public static final int $stable = 0;

    @Override
    public final void onCreate() {
        super.onCreate();
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed first so that crashes in the rest of startup are logged; the previous default
        // is passed in rather than dropped.
        Thread.setDefaultUncaughtExceptionHandler(new CrashLoggingHandler(previousHandler));
        final Context appContext = getApplicationContext();
        InstallSupport installSupport = new InstallSupport(appContext);
        installSupport.createNotificationChannels();
        // Periodic update check every 6 hours, retried with exponential backoff.
        TimeUnit repeatIntervalTimeUnit = TimeUnit.HOURS;
        PeriodicWorkRequestBuilder periodicWork = new PeriodicWorkRequestBuilder(UpdateWorker.class, 1);
        // 6 hours is 21,600,000 ms.
        periodicWork.workSpec.setPeriodic(repeatIntervalTimeUnit.toMillis(6L));
        Constraints constraints = UpdateScheduler.buildConstraints(false);
        periodicWork.workSpec.constraints = constraints;
        TimeUnit flexDuration = TimeUnit.MINUTES;
        // Marks the backoff as explicitly chosen rather than left at the builder's default.
        periodicWork.backoffCriteriaSet = true;
        // 15 minutes is 900,000 ms; despite the variable name, this is the backoff delay, not a
        // flex window.
        long millis = flexDuration.toMillis(15L);
        WorkSpec workSpec = periodicWork.workSpec;
        workSpec.backoffPolicy = BackoffPolicy.EXPONENTIAL;
        workSpec.setBackoffDelayDuration(millis);
        PeriodicWorkRequest periodic = (PeriodicWorkRequest) periodicWork.build();
        WorkManagerImpl mgr = WorkManagerImpl.getInstance(appContext);
        // KEEP leaves an already queued job with this name untouched, so each app start does not
        // reset the 6-hour schedule.
        mgr.enqueueUniquePeriodicWork("app_update_check_periodic", ExistingPeriodicWorkPolicy.KEEP, periodic);
        Log.i("AppUpdate", "init: manifestUrl=https://updates.vendor.example/manifest.json currentVersionCode=15 debug=false");
        Log.i("AppUpdate", "init: queueing delayed (" + 30L + "s) one-shot startup check");
        // This one-shot check runs 30 seconds after startup, in addition to the periodic job.
        UpdateScheduler.enqueueStartupCheck(appContext, 30L);
        CustomerIOConfig build = new CustomerIOConfigBuilder(this, "YOUR_CUSTOMER_IO_CDP_API_KEY")
                .region(Region.EU.INSTANCE)
                .addCustomerIOModule(new ModuleMessagingPushFCM(null, 1, null)).build();
        // Runs at the end of onCreate; the bridge methods call instance() and rely on
        // initialization having happened here.
        CustomerIO.Companion.initialize(build);
    }
}
