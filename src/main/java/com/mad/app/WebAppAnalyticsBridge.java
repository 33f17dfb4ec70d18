/*
 * Exposes analytics calls to JavaScript in a WebView and forwards them to the Customer.io SDK.
 * Each JavaScript-facing method first asks the supplied check whether the current page is allowed
 * and returns silently if it is not. It then trims the id or event name, logs a warning and stops
 * when that value is null or empty, and otherwise turns optional JSON into a map before calling
 * identify or track. identify also stores the user id in shared preferences, and logout removes it
 * there and clears the SDK's identity.
 */
package com.mad.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.main.WebAppBridgeCompanion;

import io.customer.sdk.CustomerIO;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

public final class WebAppAnalyticsBridge {
    public static final WebAppBridgeCompanion Companion = new WebAppBridgeCompanion();
    public static final String KEY_LAST_URL = "last_webview_url";
    /**
     * identify writes the same file and key as plain literals rather than these constants, so a
     * rename has to change both places.
     */
    public static final String KEY_VPN_USER_ID = "vpn_user_id";
    public static final String JS_OBJECT_NAME = "AndroidCustomerIO";
    public static final String PREFS_NAME = "madapp_prefs";
    private static final String TAG = "WebAppCustomerIoBridge";
    public static final int $stable = 8;

    private final Context context;
    /** False while the page is off the site's hosts: the page's calls then do nothing. */
    private final Function0<Boolean> pageTrusted;
    /**
     * Zero replay and one buffer slot that drops the oldest: tryEmit always succeeds, a slow
     * collector sees only the newest pending event, and an event emitted with no collector is
     * lost.
     */
    public final MutableSharedFlow<AnalyticsEvent> identifyEvents = SharedFlowKt.MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST);

    public WebAppAnalyticsBridge(Context context, Function0<Boolean> pageTrusted) {
        this.context = context;
        this.pageTrusted = pageTrusted;
    }

    @JavascriptInterface
    public final void identify(String userIdRaw, String attributesJson) {
        // The check runs first on every call, so a page that fails it can neither store an id nor
        // send data.
        if (!this.pageTrusted.invoke()) return;
        // Trimming first means a whitespace-only id such as "  " counts as empty and falls through
        // to the warning at the end.
        String userId = userIdRaw != null ? StringsKt.trim(userIdRaw).toString() : null;
        if (userId != null) {
            int length = userId.length();
            boolean isEmpty = true;
            if (length != 0) {
                isEmpty = false;
            }
            if (!isEmpty) {
                SharedPreferences prefs = this.context.getSharedPreferences("madapp_prefs", 0);
                // apply writes asynchronously; the id stored here is the one logout later removes.
                prefs.edit().putString("vpn_user_id", userId).apply();
                Map attributes = new LinkedHashMap();
                // Null or blank JSON gives an empty attribute map; values keep their org.json
                // types, so nested objects stay JSONObject and arrays stay JSONArray.
                if (attributesJson != null && !StringsKt.isBlank(attributesJson)) {
                    try {
                        JSONObject json = new JSONObject(attributesJson);
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            attributes.put(key, json.get(key));
                        }
                    } catch (Exception e) {
                        Log.w("WebAppCustomerIoBridge", "identify attributes parse failed: " + attributesJson, e);
                    }
                }
                CustomerIO.Companion.instance().identify(userId, attributes);
                Log.d("WebAppCustomerIoBridge", "Customer.io identify id=" + userId + " attrs=" + attributes.keySet());
                return;
            }
        }
        Log.w("WebAppCustomerIoBridge", "identify called with empty userId");
    }

    @JavascriptInterface
    public final void setDeposited(String userIdRaw, boolean deposited) {
        if (!this.pageTrusted.invoke()) return;
        String userId = userIdRaw != null ? StringsKt.trim(userIdRaw).toString() : null;
        if (userId != null) {
            int length = userId.length();
            boolean isEmpty = true;
            if (length != 0) {
                isEmpty = false;
            }
            if (!isEmpty) {
                // Sends a single deposited attribute by identifying the user again; unlike
                // identify, this does not store the id locally.
                CustomerIO.Companion.instance().identify(userId, Collections.singletonMap("deposited", deposited));
                Log.d("WebAppCustomerIoBridge", "Customer.io deposited=" + deposited + " for id=" + userId);
                return;
            }
        }
        Log.w("WebAppCustomerIoBridge", "setDeposited called with empty userId");
    }

    @JavascriptInterface
    public final void setRepeatDeposited(String userIdRaw, boolean repeatDeposited) {
        if (!this.pageTrusted.invoke()) return;
        String userId = userIdRaw != null ? StringsKt.trim(userIdRaw).toString() : null;
        if (userId != null) {
            int length = userId.length();
            boolean isEmpty = true;
            if (length != 0) {
                isEmpty = false;
            }
            if (!isEmpty) {
                // Same pattern, with the repeat_deposited attribute.
                CustomerIO.Companion.instance().identify(userId, Collections.singletonMap("repeat_deposited", repeatDeposited));
                Log.d("WebAppCustomerIoBridge", "Customer.io repeat_deposited=" + repeatDeposited + " for id=" + userId);
                return;
            }
        }
        Log.w("WebAppCustomerIoBridge", "setRepeatDeposited called with empty userId");
    }

    @JavascriptInterface
    public final void track(String eventRaw, String propertiesJson) {
        if (!this.pageTrusted.invoke()) return;
        // Event names are trimmed and checked the same way, and properties are parsed just as
        // identify parses attributes.
        String event = eventRaw != null ? StringsKt.trim(eventRaw).toString() : null;
        if (event != null) {
            int length = event.length();
            boolean isEmpty = true;
            if (length != 0) {
                isEmpty = false;
            }
            if (!isEmpty) {
                Map properties = new LinkedHashMap();
                if (propertiesJson != null && !StringsKt.isBlank(propertiesJson)) {
                    try {
                        JSONObject json = new JSONObject(propertiesJson);
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            properties.put(key, json.get(key));
                        }
                    } catch (Exception e) {
                        Log.w("WebAppCustomerIoBridge", "track properties parse failed: " + propertiesJson, e);
                    }
                }
                CustomerIO.Companion.instance().track(event, properties);
                Log.d("WebAppCustomerIoBridge", "Customer.io track event=" + event + " props=" + properties.keySet());
                return;
            }
        }
        Log.w("WebAppCustomerIoBridge", "track called with empty event name");
    }

    /** Identifies the user with the attributes, then records the identify as an event. */
    public final void identifyAndTrack(IdentifyData data) {
        // Unlike the JavaScript entry points, this skips the page check and the empty-id guard,
        // and it does not store the id in preferences.
        CustomerIO.Companion.instance().identify(data.getUserId(), data.getAttributes());
        CustomerIO.Companion.instance().track("identify", data.getAttributes());
    }

    /** Forgets the stored user, here and in Customer.io. */
    public final void logout() {
        // Removes only the user id key; other entries in the same preferences file remain.
        this.context.getSharedPreferences(PREFS_NAME, 0).edit().remove(KEY_VPN_USER_ID).apply();
        CustomerIO.Companion.instance().clearIdentify();
    }
}
