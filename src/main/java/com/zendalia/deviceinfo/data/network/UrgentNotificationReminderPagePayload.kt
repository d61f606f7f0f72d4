/*
 * One serializable page of urgent reminders for a store and user; a missing nextCursor or summary
 * decodes as null.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class UrgentNotificationReminderPagePayload(
    val storeId: String,
    val userId: String,
    val items: List<UrgentNotificationReminderPayload>,
    val nextCursor: String? = null,
    val summary: PlatformNotificationSummaryPayload? = null
)
