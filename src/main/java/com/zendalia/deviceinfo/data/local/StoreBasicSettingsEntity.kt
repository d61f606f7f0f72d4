/*
 * Holds cached basic settings for one store; construction succeeds only for synced records with a
 * positive weight and positive timestamps.
 */
package com.zendalia.deviceinfo.data.local

data class StoreBasicSettingsEntity(
    val storeId: String,
    val boxWeightHundredthKg: Long,
    val serverUpdatedAt: Long?,
    val localUpdatedAt: Long,
    val syncStatus: String,
) {
    init {
        require(storeId.isNotBlank())
        require(boxWeightHundredthKg > 0L)
        require(localUpdatedAt > 0L)
        // A null or zero serverUpdatedAt throws even when the status is SYNCED.
        require(syncStatus == BASIC_SETTINGS_SYNCED && serverUpdatedAt != null && serverUpdatedAt > 0L)
    }
}
