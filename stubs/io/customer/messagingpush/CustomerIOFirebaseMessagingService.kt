// Stand-in for the Customer.io FCM bridge (not served here): see io/customer/sdk/CustomerIO.kt. It keeps
// the push token on the CustomerIO instance, and claims a message only when the message is its own, that
// is when its data carries a Customer.io delivery id.
package io.customer.messagingpush

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.customer.sdk.CustomerIO

open class CustomerIOFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        const val DELIVERY_ID = "CIO-Delivery-ID"

        @JvmStatic
        fun onNewToken(context: Context, token: String) {
            CustomerIO.instance().pushToken = token
            Log.i("CustomerIO", "push token registered")
        }

        @JvmStatic
        fun onMessageReceived(context: Context, remoteMessage: RemoteMessage): Boolean {
            val deliveryId = remoteMessage.data[DELIVERY_ID] ?: return false
            Log.i("CustomerIO", "push $deliveryId handled")
            return true
        }
    }
}
