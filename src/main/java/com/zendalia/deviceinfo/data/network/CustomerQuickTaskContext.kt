/*
 * Holds one quick customer task's context as a serializable value; only store, user, customer
 * type, action and business date are required.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to the defaults below: empty, zero, one box, false, or null.
 */
@Serializable
data class CustomerQuickTaskContext(
    val storeId: String,
    val userId: String,
    val customerType: String,
    val action: String,
    val businessDate: String,
    val customerId: String = "",
    val name: String = "",
    val profileVersion: Long = 0,
    val taskKey: String = "",
    val taskVersion: Long = 0,
    val scheduledDate: String = "",
    val estimatedBoxes: Int = 1,
    val doneToday: Boolean = false,
    val assignedEmployeeName: String = "",
    val lastCompletedDate: String? = null
)
