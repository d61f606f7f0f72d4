package com.zendalia.deviceinfo.data

/**
 * 门店基础设置。
 */
data class StoreBasicSettingsData(
    val storeId: String,
    /** 门店箱重（千克），以字符串保存。 */
    val boxWeightKg: String,
    val syncStatus: BasicSettingsSyncStatus,
    val serverUpdatedAtEpochMillis: Long?,
)
