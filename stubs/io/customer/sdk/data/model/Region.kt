// Stand-in for the Customer.io SDK's data region (not served here): see io/customer/sdk/CustomerIO.kt.
package io.customer.sdk.data.model

sealed class Region {
    object EU : Region()
}
