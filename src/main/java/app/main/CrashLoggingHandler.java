/*
 * Uncaught-exception handler that logs the throwable with the thread name under the MadApp tag. It
 * then passes the exception to the wrapped handler, if one was given, so that handler still runs.
 */
package app.main;

import android.util.Log;


public final class CrashLoggingHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashLoggingHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        Log.e("MadApp", "Uncaught exception on thread=" + t.getName(), e);
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(t, e);
        }
    }
}
