// Stand-in for the Customer.io SDK's configuration types (not served here): see CustomerIO.kt.
package io.customer.sdk

import android.app.Application
import io.customer.messagingpush.ModuleMessagingPushFCM
import io.customer.sdk.data.model.Region

class CustomerIOConfig(
    val application: Application,
    val cdpApiKey: String,
    val region: Region?,
    val modules: List<ModuleMessagingPushFCM>,
)

class CustomerIOConfigBuilder(private val applicationContext: Application, private val cdpApiKey: String) {
    /**
     * Null until region() is called; the Customer.io SDK instead defaults to its US region.
     */
    private var region: Region? = null
    private val modules = ArrayList<ModuleMessagingPushFCM>()

    fun region(region: Region): CustomerIOConfigBuilder = apply { this.region = region }

    fun addCustomerIOModule(module: ModuleMessagingPushFCM): CustomerIOConfigBuilder = apply { modules.add(module) }

    fun build(): CustomerIOConfig = CustomerIOConfig(applicationContext, cdpApiKey, region, modules.toList())
}
