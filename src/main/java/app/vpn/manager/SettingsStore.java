/*
 * Holds a context and a lazily created private SharedPreferences file named "vpn_settings", which
 * opens on the first prefs access, not at construction.
 */
package app.vpn.manager;

import android.content.Context;

import android.content.SharedPreferences;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class SettingsStore
{
    public final Context context;
    /* lazily created SharedPreferences */
    public final Lazy<SharedPreferences> prefs;

    public SettingsStore(Context context)
    {
        this.context = context;
        prefs = LazyKt.lazy(() -> context.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE));
    }
}
