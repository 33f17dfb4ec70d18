/*
 * Executor that posts every runnable to the activity's UI thread with runOnUiThread. Both kind
 * branches do the same thing, so kind does not change where or how a task runs. A task submitted
 * from the UI thread runs immediately.
 */
package app.main;

import android.app.Activity;

import com.mad.app.MainActivity;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public final int kind;
    public final MainActivity activity;

    public MainThreadExecutor(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void execute(Runnable runnable) {
        int i = this.kind;
        Activity activity = this.activity;
        switch (i) {
            case 0: {
                activity.runOnUiThread(runnable);
                return;
            }
            default: {
                activity.runOnUiThread(runnable);
                return;
            }
        }
    }
}
