package app.main;

/** Companion of {@link com.mad.app.WebAppAnalyticsBridge}; its constants are inlined in the bridge. */
public final class WebAppBridgeCompanion {
}
