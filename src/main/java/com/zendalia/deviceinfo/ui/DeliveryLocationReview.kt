/*
 * Grades a recorded completion point against the customer's saved coordinate and returns one of
 * four location statuses.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation

internal fun deliveryLocationStatus(
    customer: DeliveryCustomerCoordinate?,
    point: DeliveryCompletionLocation?
): DeliveryLocationStatus = when {
    // A missing completion point wins over a missing customer coordinate.
    point == null -> DeliveryLocationStatus.UNAVAILABLE
    customer == null -> DeliveryLocationStatus.MISSING
    // A distance of up to 50.0 from distanceTo, including exactly 50.0, counts as correct.
    customer.distanceTo(point) <= 50.0 -> {
        DeliveryLocationStatus.CORRECT
    }
    else -> DeliveryLocationStatus.OFFSET
}
