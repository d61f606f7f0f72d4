/*
 * Serializable record for one date holding an arrival flag, a remark and three counters.
 */
package com.zendalia.deviceinfo.ui

import kotlinx.serialization.Serializable

/**
 * Every field except date has a default, so decoding can omit them; arrived stays null when unset.
 */
@Serializable
data class EmployeeAttendanceRecord(
  val date: String,
  val arrived: Boolean? = null,
  val remark: String = "",
  val deliveryCount: Int = 0,
  val purchaseCount: Int = 0,
  val newCustomerCount: Int = 0
)
