/*
 * A navigation destination; isValid accepts latitude within ±90 and longitude within ±180, bounds
 * included.
 */
package com.zendalia.deviceinfo.navigation

import java.math.BigDecimal

data class CustomerNavigationTarget(
    val name: String,
    val latitude: BigDecimal,
    val longitude: BigDecimal,
) { val isValid: Boolean get() = latitude.abs() <= BigDecimal(90) && longitude.abs() <= BigDecimal(180) }
