/*
 * Holds the initial loading, its later replenishments and the business time zone used to show
 * them.
 */
@file:JvmName("DeliveryPreparationHistoryDataKt")

package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryPreparationHistoryPayload
import java.time.Instant
import java.time.ZoneId

data class DeliveryPreparationHistoryData(
    val initialLoading: DeliveryClosingPreparationData,
    val replenishments: List<DeliveryClosingReplenishmentData>,
    val timezone: ZoneId,
)

/*
 * Converts a preparation history payload into data and throws unless it belongs to the expected
 * task and its replenishments are well formed and in order.
 */
fun DeliveryPreparationHistoryPayload.toData(expectedTaskKey: String): DeliveryPreparationHistoryData {
    require(taskKey == expectedTaskKey)
    // Each replenishment must carry the payload's own task key and a non-blank id, and its
    // creation time must parse as an ISO-8601 instant.
    val adjustments = replenishments.map { adjustment ->
        require(adjustment.taskKey == taskKey && adjustment.id.isNotBlank())
        DeliveryClosingReplenishmentData(
            id = adjustment.id,
            before = adjustment.before.toClosingPreparation(),
            after = adjustment.after.toClosingPreparation(),
            createdAt = Instant.parse(adjustment.createdAt),
        )
    }
    require(adjustments.map(DeliveryClosingReplenishmentData::id).distinct().size == adjustments.size)
    // Adjacent pairs must not go back in time, and equal times pass, so 10:00, 10:00, 09:00 fails
    // only on the last pair.
    adjustments.zipWithNext().forEach { (older, newer) ->
        require(!older.createdAt.isAfter(newer.createdAt))
    }
    return DeliveryPreparationHistoryData(
        initialLoading = initialLoading.toClosingPreparation(),
        replenishments = adjustments,
        timezone = ZoneId.of(businessTimezone),
    )
}
