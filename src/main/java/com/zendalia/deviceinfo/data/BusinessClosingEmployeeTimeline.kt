/*
 * Groups per-process closing data for one business date with its time zone and snapshot time.
 */
package com.zendalia.deviceinfo.data

import java.time.LocalDate

data class BusinessClosingEmployeeTimeline(
    val businessDate: LocalDate,
    val businessTimezone: String,
    val snapshotAt: String,
    val processes: List<BusinessClosingEmployeeProcess>,
)
