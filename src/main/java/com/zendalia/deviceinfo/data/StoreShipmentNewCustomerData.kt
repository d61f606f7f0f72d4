/*
 * Holds the name and contact details for a customer entered with a shipment.
 */
package com.zendalia.deviceinfo.data

data class StoreShipmentNewCustomerData(
    val name: String,
    val contactName: String,
    val contactPhone: String
)
