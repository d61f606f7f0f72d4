/*
 * Pairs before and after preparation snapshots under an id and a creation instant.
 */
package com.zendalia.deviceinfo.data

import java.time.Instant

data class DeliveryClosingReplenishmentData(
    val id: String,
    val before: DeliveryClosingPreparationData,
    val after: DeliveryClosingPreparationData,
    val createdAt: Instant,
)
