/*
 * Helpers that turn stored inventory, price and employee data into the values the opening check
 * shows and compares, and find which attendance selections differ from what is recorded.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreInventoryValuesData
import com.zendalia.deviceinfo.data.TodayPriceData
import java.math.BigDecimal
import java.time.LocalDate

internal fun resolveBusinessOpeningInventoryValue(
    inventory: StoreInventoryValuesData,
    field: StoreInventoryField
): String {
    // The when has no else branch, so every StoreInventoryField needs its own branch here or this
    // will not compile.
    return when (field) {
        StoreInventoryField.CURRENT_BOXES -> inventory.currentBoxes
        StoreInventoryField.CURRENT_LOOSE_ITEMS -> inventory.currentLooseItems
        StoreInventoryField.CURRENT_EMPTY_BOXES -> inventory.currentEmptyBoxes
        StoreInventoryField.CASH_BALANCE -> inventory.cashBalance
        StoreInventoryField.WECHAT_BALANCE -> inventory.wechatBalance
        StoreInventoryField.ALIPAY_BALANCE -> inventory.alipayBalance
        StoreInventoryField.OTHER_BALANCE -> inventory.otherBalance
    }
}

internal fun calculateBusinessOpeningBalanceTotal(inventory: StoreInventoryValuesData): String {
    // Sums the four balances as BigDecimal, so a blank or non-numeric string throws
    // NumberFormatException; for example 10.50 + 2 + 0 + 0.5 gives 13.00, which becomes "13" after
    // stripTrailingZeros and toPlainString, with no exponent form.
    return listOf(
        inventory.cashBalance,
        inventory.wechatBalance,
        inventory.alipayBalance,
        inventory.otherBalance
    ).fold(BigDecimal.ZERO) { total, amount ->
        total + BigDecimal(amount)
    }.stripTrailingZeros().toPlainString()
}

internal fun resolveBusinessOpeningEmployees(
    state: JobEmployeeManagementState,
    date: String
): List<BusinessOpeningEmployeeAttendance> {
    // Keeps only enabled employees whose attendance is available; currentStatus comes from the
    // first record dated exactly date, and is null when there is none; sorting by id after name
    // keeps the order stable when names are equal.
    return state.employees
        .asSequence()
        .filter { employee -> employee.enabled && employee.attendanceAvailable }
        .map { employee ->
            BusinessOpeningEmployeeAttendance(
                employeeId = employee.id,
                employeeName = employee.name,
                employeePhone = employee.phone,
                currentStatus = employee.attendanceRecords
                    .firstOrNull { attendance -> attendance.date == date }
                    ?.arrived,
                carryoverTaskCount = employee.carryoverTaskCount,
                attendanceLocked = employee.attendanceLocked
            )
        }
        .sortedWith(compareBy(BusinessOpeningEmployeeAttendance::employeeName, BusinessOpeningEmployeeAttendance::employeeId))
        .toList()
}

internal fun matchesTodayPrice(
    current: TodayPriceData?,
    target: BusinessOpeningPriceValues
): Boolean {
    return current != null &&
        current.purchasePrice == target.purchasePrice &&
        current.deliveryPrice == target.deliveryPrice &&
        current.retailPrice == target.retailPrice
}

internal fun resolveBusinessOpeningDate(
    todayPrice: TodayPriceData?,
    fallbackDate: LocalDate = LocalDate.now()
): LocalDate {
    // LocalDate.parse expects ISO year-month-day text and throws otherwise; a missing price or
    // price date falls back to fallbackDate.
    return todayPrice?.priceDate
        ?.let { priceDate -> LocalDate.parse(priceDate) }
        ?: fallbackDate
}

// Only selections that differ from the employee's current status count as changes.
internal fun resolveAttendanceChanges(
    current: List<BusinessOpeningEmployeeAttendance>,
    selected: Map<Long, Boolean>
): List<Pair<Long, Boolean>> {
    // Employees with no entry in selected are skipped, and selected ids that are not in current
    // are ignored; any selection over a null status counts as a change.
    return current.mapNotNull { employee ->
        val selectedStatus = selected[employee.employeeId] ?: return@mapNotNull null
        val normalized = if (selectedStatus == employee.currentStatus) null else selectedStatus
        normalized?.let { employee.employeeId to it }
    }
}

internal fun hasSameEnabledEmployees(
    current: List<BusinessOpeningEmployeeAttendance>,
    selected: Map<Long, Boolean>
): Boolean {
    // Compares the two id sets, so order does not matter and the result is true only when both
    // hold exactly the same ids.
    return current.mapTo(LinkedHashSet()) { employee -> employee.employeeId } == selected.keys
}
