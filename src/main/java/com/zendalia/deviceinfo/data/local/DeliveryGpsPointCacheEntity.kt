/*
 * Holds one GPS fix taken during a delivery task as a Room row in delivery_gps_point_cache, keyed
 * by pointId. The init block rejects any field combination that breaks the cache's rules, so every
 * instance, whether read by Room or built by callers, is valid.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "delivery_gps_point_cache")
data class DeliveryGpsPointCacheEntity(
    @PrimaryKey val pointId: String,
    val accountId: String,
    val storeId: String,
    val sessionKey: String,
    val taskKey: String,
    val sequence: Long,
    val capturedAt: String,
    val capturedAtEpochMs: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double? = null,
    val status: String,
    val sendAttemptedAtEpochMs: Long? = null,
    val serverReceivedAtEpochMs: Long? = null,
    val createdAtEpochMs: Long,
) {
    init {
        require(pointId.isNotBlank() && accountId.isNotBlank() && storeId.isNotBlank())
        require(sessionKey.isNotBlank() && taskKey.isNotBlank() && sequence > 0L)
        require(capturedAt.isNotBlank() && latitude in -90.0..90.0 && longitude in -180.0..180.0)
        // Accuracy is optional, but when present it must be a finite radius above zero and at most
        // 100.
        require(accuracyMeters == null || (accuracyMeters.isFinite() && accuracyMeters > 0.0 && accuracyMeters <= 100.0))
        require(status in DELIVERY_GPS_POINT_STATES)
        // A SENT point must carry its server receipt time.
        require(status != DELIVERY_GPS_SENT || serverReceivedAtEpochMs != null)
        // A point still awaiting its single online attempt must have no attempt time yet.
        require(status != DELIVERY_GPS_PENDING_ONLINE_ONCE || sendAttemptedAtEpochMs == null)
    }
}
