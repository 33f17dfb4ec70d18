package app.main;

import android.util.Log;

import com.mad.app.MainActivity;

public final class ProxyResetTask implements Runnable {
    public final int kind;

    public ProxyResetTask(int i) {
        this.kind = i;
    }

    @Override
    public final void run() {
        // Kind 0 only logs the cleared proxy override. Any other kind just reads a receiver field
        // and returns.
        switch (this.kind) {
            case 0: {
                int flags = MainActivity.DEFAULT_FLAGS;
                Log.d("MainActivity", "WebView proxy override cleared");
                return;
            }
            default: {
                return;
            }
        }
    }
}
