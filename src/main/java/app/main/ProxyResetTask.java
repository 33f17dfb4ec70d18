package app.main;

import android.util.Log;

public final class ProxyResetTask implements Runnable {
    public final int kind;

    public ProxyResetTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kind 0 only logs the cleared proxy override. Any other kind does nothing.
        switch (this.kind) {
            case 0: {
                Log.d("MainActivity", "WebView proxy override cleared");
                return;
            }
            default: {
                return;
            }
        }
    }
}
