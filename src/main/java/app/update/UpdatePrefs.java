package app.update;

import android.content.Context;
import android.content.SharedPreferences;

/** Key-value store backed by the "app_update_prefs" SharedPreferences file. */
public final class UpdatePrefs {

    public final SharedPreferences prefs;

    /** Create a [UpdatePrefs] backed by the named file. */
    public UpdatePrefs(Context context) {
        // Uses the application context, so the prefs object never keeps an activity alive.
        prefs =
                context.getApplicationContext()
                        .getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE);
    }

    public int readInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Uses the given instance instead of the app_update_prefs file.
     */
    public UpdatePrefs(SharedPreferences sharedPrefs) {
        this.prefs = sharedPrefs;
    }
}
