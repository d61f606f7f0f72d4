/*
 * Holds one load's results: inventory and today's price may be null, while the employee attendance
 * list and the date are always present.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreInventoryValuesData
import com.zendalia.deviceinfo.data.TodayPriceData
import com.zendalia.deviceinfo.ui.BusinessOpeningEmployeeAttendance
import java.time.LocalDate

internal data class BusinessOpeningLoadedData(
    val inventory: StoreInventoryValuesData?,
    val todayPrice: TodayPriceData?,
    val employees: List<BusinessOpeningEmployeeAttendance>,
    val date: LocalDate
)
