/*
 * Holds one employee's monthly attendance, delivery, purchase and new-customer counts.
 */
package com.zendalia.deviceinfo.ui

data class EmployeeMonthlyStatistics(
    val arrivedDays: Int,
    val deliveryCount: Long,
    val purchaseCount: Long,
    val newCustomerCount: Long
)
