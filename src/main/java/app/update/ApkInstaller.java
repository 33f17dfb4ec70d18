/*
 * Runs as a two-argument coroutine body that installs apkFile through a PackageInstaller session
 * and returns an InstallResult. invoke builds a fresh instance through create, then starts
 * invokeSuspend. That method checks the unknown-sources permission and that the file is non-empty,
 * creates and opens a session, streams the file into it, fsyncs, and commits with a broadcast
 * PendingIntent aimed at InstallResultReceiver. Errors after the session exists abandon it and
 * become FailedWithReason, while cancellation is rethrown. InstallCommitted only means the commit
 * was handed over, because the real install status arrives later at the receiver.
 */
package app.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import com.mad.app.update.InstallResultReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

import kotlin.coroutines.Continuation;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlin.io.ByteStreamsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

/** Installs an APK through a PackageInstaller session. */
public final class ApkInstaller extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Must exist and have a nonzero length, otherwise invokeSuspend returns FailedWithReason
     * before any session is created.
     */
    public final File apkFile;
    public final InstallSupport installSupport;
    /**
     * Set by create to the coroutine scope argument; invokeSuspend never reads it.
     */
    public Object scope;

    public ApkInstaller(InstallSupport installSupport, File apkFile, Continuation continuation) {
        // Arity 2 matches Function2: the scope plus the continuation.
        super(2, continuation);
        this.installSupport = installSupport;
        this.apkFile = apkFile;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each start gets its own instance, so every run carries its own continuation while
        // sharing installSupport and apkFile.
        ApkInstaller installer = new ApkInstaller(this.installSupport, this.apkFile, continuation);
        installer.scope = obj;
        return installer;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Casts the raw arguments, then starts the body with Unit as the resume value, so
        // throwOnFailure passes on the first run.
        return ((ApkInstaller) this.create((CoroutineScope) obj, (Continuation) obj2))
                .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            int sessionId;
            PackageInstaller.Session session;
            // If the resume value holds a failed Result, its exception is rethrown here before any
            // work starts.
            ResultKt.throwOnFailure(obj);
            Context context = installSupport.context;
            // The permission check runs before any PackageInstaller call, so a denial leaves no
            // session behind.
            if (!installSupport.canInstallUnknownApps()) {
                return PermissionRequired.INSTANCE;
            }
            File file = this.apkFile;
            if (file.exists() && file.length() != 0) {
                PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams sessionParams =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // On API 31 and up, the session explicitly requires user confirmation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                }
                // Declaring the size up front lets the installer check for free space before bytes
                // are written.
                sessionParams.setSize(file.length());
                // If createSession fails, no session id exists yet, so the failure returns
                // directly and skips the abandon path below.
                try {
                    sessionId = packageInstaller.createSession(sessionParams);
                } catch (IOException e) {
                    Log.e("AppUpdate", "createSession failed", e);
                    return new FailedWithReason("createSession: " + e.getMessage());
                }
                try {
                    session = packageInstaller.openSession(sessionId);
                    try {
                        FileInputStream fileInputStream = new FileInputStream(file);
                        try {
                            // The write covers offset 0 up to the file's length, under the single
                            // entry name "app.apk".
                            OutputStream outStream = session.openWrite("app.apk", 0L, file.length());
                            try {
                                ByteStreamsKt.copyTo(fileInputStream, outStream, 8192);
                                // fsync forces the written bytes to storage before the session is
                                // committed.
                                session.fsync(outStream);
                            } catch (Throwable t) {
                                try {
                                    throw t;
                                } finally {
                                    CloseableKt.closeFinally(outStream, t);
                                }
                            }
                            outStream.close();
                        } catch (Throwable t2) {
                            try {
                                throw t2;
                            } finally {
                                CloseableKt.closeFinally(fileInputStream, t2);
                            }
                        }
                        fileInputStream.close();
                        // The explicit component plus setPackage keeps the status broadcast inside
                        // this app.
                        Intent intent = new Intent(context, InstallResultReceiver.class);
                        intent.setAction("com.mad.app.update.INSTALL_STATUS");
                        intent.setPackage(context.getPackageName());
                        // The receiver reads session_id to tell which session the status belongs
                        // to.
                        intent.putExtra("session_id", sessionId);
                        // FLAG_MUTABLE is needed because the installer adds its status extras to
                        // this intent when it fires; FLAG_UPDATE_CURRENT refreshes extras on a
                        // matching existing PendingIntent.
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                        // Using sessionId as the request code gives each session its own
                        // PendingIntent instead of overwriting another's.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, flags);
                        IntentSender intentSender = pendingIntent.getIntentSender();
                        session.commit(intentSender);
                        Log.i("AppUpdate", "PackageInstaller session " + sessionId + " committed");
                    } catch (Throwable t3) {
                        try {
                            throw t3;
                        } finally {
                            CloseableKt.closeFinally(session, t3);
                        }
                    }
                    session.close();
                    return InstallCommitted.INSTANCE;
                } catch (Throwable t) {
                    Log.e("AppUpdate", "install session failed", t);
                    try {
                        packageInstaller.abandonSession(sessionId);
                    } catch (Throwable ignored) {
                    }
                    // Cancellation is rethrown rather than turned into a result, so coroutine
                    // cancellation still propagates.
                    if (t instanceof CancellationException) {
                        throw t;
                    }
                    // With a null message the reason falls back to the class name, e.g. a bare
                    // IOException gives "IOException".
                    String reason = t.getMessage();
                    if (reason == null) {
                        reason = t.getClass().getSimpleName();
                    }
                    return new FailedWithReason(reason);
                }
            }
            return new FailedWithReason("APK file missing or empty");
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unchanged even though invokeSuspend declares none.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows [thrown] unchanged without declaring checked exceptions. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so no checked-exception declaration is required; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
