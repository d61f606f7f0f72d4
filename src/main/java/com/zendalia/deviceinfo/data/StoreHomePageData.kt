/*
 * Snapshot of a store's home screen, built from the home-page payload: setup progress, business
 * and inventory figures, task counts, activities, notifications and an optional popup.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PublicAssistancePayload

data class StoreHomePageData(
    val businessDate: String,
    val setupStatus: String,
    val basicSettingsCompleted: Boolean,
    val storeInventoryCompleted: Boolean,
    val business: StoreBusinessProcessData?,
    val inventory: StoreInventoryValuesData?,
    val inProgressTaskCount: Long,
    val reviewedTaskCount: Long,
    val pendingAssignmentCount: Int,
    val profileChangeCount: Int,
    val pendingPaymentCount: Int?,
    val pendingCollectionCount: Int?,
    val activities: StoreActivityPageData,
    val notifications: PlatformNotificationSummaryData,
    val pendingPopup: StoreHomePopupData?,
    val pendingEmployeeHandoverCount: Int? = null,
    val publicAssistance: PublicAssistancePayload? = null,
)
