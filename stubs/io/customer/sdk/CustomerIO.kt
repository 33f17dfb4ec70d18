// Stand-in for the Customer.io Android SDK (io.customer.android:datapipelines), which no registry here
// serves. Only the members the app calls. It keeps what it is given (the identified user and its
// attributes, tracked events, the push token) and logs it; nothing is sent anywhere.
package io.customer.sdk

import android.util.Log

class CustomerIO private constructor(val config: CustomerIOConfig) {
    /** The identified user, null after [clearIdentify] or before any identify. */
    var userId: String? = null
        private set
    val attributes: MutableMap<String, Any?> = LinkedHashMap()
    val trackedEvents: MutableList<Pair<String, Map<String, Any?>>> = ArrayList()
    var pushToken: String? = null

    fun identify(userId: String, traits: Map<String, Any?>) {
        if (this.userId != userId) attributes.clear()
        this.userId = userId
        attributes.putAll(traits)
        Log.i(TAG, "identify $userId ${traits.keys}")
    }

    fun track(name: String, properties: Map<String, Any?>) {
        trackedEvents.add(name to LinkedHashMap(properties))
        Log.i(TAG, "track $name ${properties.keys}")
    }

    fun clearIdentify() {
        Log.i(TAG, "clearIdentify $userId")
        userId = null
        attributes.clear()
    }

    companion object {
        private const val TAG = "CustomerIO"
        private var current: CustomerIO? = null

        @JvmStatic
        fun initialize(config: CustomerIOConfig): CustomerIO = synchronized(this) {
            Log.i(TAG, "initialize region=${config.region?.javaClass?.simpleName} modules=${config.modules.size}")
            CustomerIO(config).also { current = it }
        }

        @JvmStatic
        fun instance(): CustomerIO = synchronized(this) {
            current ?: throw IllegalStateException("CustomerIO is not initialized; call initialize() first")
        }
    }
}
