/*
 * Outcomes of reading the device location: BigDecimal coordinates on success, or why no fix was
 * produced, with Failure carrying the thrown error.
 */
package com.zendalia.deviceinfo

import java.math.BigDecimal

sealed interface CustomerLocationReadResult {
    data class Located(val latitude: BigDecimal, val longitude: BigDecimal) : CustomerLocationReadResult
    data object PermissionRequested : CustomerLocationReadResult
    data object ServiceDisabled : CustomerLocationReadResult
    data object LocationUnavailable : CustomerLocationReadResult
    data class Failure(val error: Throwable) : CustomerLocationReadResult
}
