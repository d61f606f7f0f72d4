/*
 * Holds one employee's serialized work summary for a month and checks it against the caller's
 * expected account, store, employee and task types. validate returns nothing and throws on the
 * first mismatch or unparsable field.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.validateVolume
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class EmployeeWorkMonth(
    val userId: String,
    val storeId: String,
    val employeeId: String,
    val employeeName: String,
    val storeName: String,
    val month: String,
    val today: String,
    val businessTimezone: String,
    val taskTypes: List<String>,
    val workedDays: Int,
    val restDays: Int,
    val unrecordedDays: Int,
    val missingStopCount: Long,
    val days: List<EmployeeWorkDay>,
) {
    fun validate(account: String, store: String, employee: String, types: List<String>) {
        require(userId == account && storeId == store && employeeId == employee)
        require(employee.length > 0)
        require(taskTypes == types && taskTypes.distinct() == taskTypes)
        require(taskTypes.all { it == "DELIVERY" || it == "PURCHASE" })
        // The result is discarded; the call only makes an unknown zone id throw.
        ZoneId.of(businessTimezone)
        val todayDate = LocalDate.parse(today)
        val selected = YearMonth.parse(month)
        require(selected == YearMonth.from(todayDate) && missingStopCount >= 0L)
        // Days must run from the 1st through today's day in order, so if today is the 3rd there
        // are exactly three entries.
        require(days.map { LocalDate.parse(it.date) } == (1..todayDate.dayOfMonth).map(selected::atDay))
        // Each worked state (true, false, null) is counted into exactly one of the three totals.
        require(workedDays == days.count { it.worked == true })
        require(restDays == days.count { it.worked == false })
        require(unrecordedDays == days.count { it.worked == null })
        days.forEach { day ->
            day.delivery.validateVolume()
            day.purchase.validateVolume()
            // Task types not requested must carry only the default empty volume.
            if (!types.contains("DELIVERY")) require(day.delivery == EmployeeTaskVolume())
            if (!types.contains("PURCHASE")) require(day.purchase == EmployeeTaskVolume())
        }
    }
}
