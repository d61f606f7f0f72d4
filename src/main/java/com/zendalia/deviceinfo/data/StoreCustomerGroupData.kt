/*
 * A named customer group tied to a store and a customer type, whose description defaults to empty.
 */
package com.zendalia.deviceinfo.data

data class StoreCustomerGroupData(
    val id: Long,
    val storeId: String,
    val customerType: String,
    val name: String,
    val description: String = "",
)
