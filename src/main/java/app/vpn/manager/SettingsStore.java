package app.vpn.manager;

import android.content.Context;

import androidx.lifecycle.x0_2;

import x2.l_2;

/**
 * Each instance wraps its own lazy preferences holder around the context it is given.
 */
public final class SettingsStore
{
    public static final l_2 sharedLazy = new l_2(new c2.a_2(2));
    public final Context context;
    /* lazily created SharedPreferences */
    public final l_2 prefs;

    public SettingsStore(Context context)
    {
        this.context = context;
        prefs = new l_2(new x0_2(8, this));
    }
}
