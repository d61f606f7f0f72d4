/*
 * What a passed check submits: prices, arrival flags by employee id, and business date.
 */
package com.zendalia.deviceinfo.ui

internal data class BusinessOpeningCheckSubmission(
    val prices: BusinessOpeningPriceValues,
    val employeeStatuses: Map<Long, Boolean>,
    val businessDate: String = ""
)
