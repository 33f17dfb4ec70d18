// Stand-in for the Customer.io push module (io.customer.android:messaging-push-fcm), not served here:
// see io/customer/sdk/CustomerIO.kt. Push handling itself is in CustomerIOFirebaseMessagingService.
package io.customer.messagingpush

class ModuleMessagingPushFCM {
    companion object {
        /** Tags a push log line with the module's name. */
        @JvmStatic
        fun a(message: String): Any = "[MessagingPushFCM] $message"
    }
}
