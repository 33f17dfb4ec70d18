package com.mad.app

/** The user and attributes handed to Customer.io by [WebAppAnalyticsBridge.identifyAndTrack]. */
data class IdentifyData(val userId: String, val attributes: Map<String, Any?>)

/** Events on [WebAppAnalyticsBridge.identifyEvents], handled by MainActivity. */
sealed class AnalyticsEvent {
    data class Identify(val identifyData: IdentifyData) : AnalyticsEvent()
    object Logout : AnalyticsEvent()
}
