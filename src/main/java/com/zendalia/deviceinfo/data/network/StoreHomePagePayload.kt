/*
 * Describes the serializable store home page data: setup flags, task, payment and collection
 * counts, and nested business, inventory, activity, notification and popup data.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * With default decoding, every field except the last two must be present in the input, even
 * nullable ones sent as null. publicAssistance, like pendingEmployeeHandoverCount, has a null
 * default, so it may be omitted.
 */
@Serializable
data class StoreHomePagePayload(
    val storeId: String,
    val businessDate: String,
    val setupStatus: String,
    val basicSettingsCompleted: Boolean,
    val storeInventoryCompleted: Boolean,
    val business: StoreHomeBusinessPayload?,
    val inventory: StoreCurrentInventoryValuesPayload?,
    val inProgressTaskCount: Long,
    val reviewedTaskCount: Long,
    val pendingAssignmentCount: Long,
    val profileChangeCount: Long,
    val pendingPaymentCount: Long?,
    val pendingCollectionCount: Long?,
    val activities: StoreActivityPagePayload,
    val notifications: PlatformNotificationSummaryPayload,
    val pendingPopup: StoreHomePopupPayload?,
    // 服务端可能不下发该字段，缺字段时为 null。
    val pendingEmployeeHandoverCount: Long? = null,
    val publicAssistance: PublicAssistancePayload? = null,
)
