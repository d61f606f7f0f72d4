/*
 * Holds a BigDecimal coordinate pair, a task key and an optional address.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class ManagedCustomerLocation(val latitude: BigDecimal, val longitude: BigDecimal, val taskKey: String, val address: String? = null)
