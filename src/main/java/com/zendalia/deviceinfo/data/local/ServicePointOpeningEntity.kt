/*
 * Holds one claimed opening reminder per account, store and business key; shownAt defaults to
 * creation time in milliseconds.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Entity

@Entity(tableName = "service_point_opening_reminders", primaryKeys = ["accountId", "storeId", "businessKey"])
data class ServicePointOpeningEntity(val accountId: String, val storeId: String, val businessKey: String, val shownAt: Long = System.currentTimeMillis())
