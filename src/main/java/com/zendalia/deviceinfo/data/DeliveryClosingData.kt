/*
 * Holds one snapshot of a delivery task's closing accounts: initial loading, box, order and
 * customer counts, money totals, payments, replenishments, customers, and optional employee
 * handover and receipts. Its one method compares two snapshots while ignoring fields that can
 * change when the accounts do not.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EmployeeTripReceiptPayload
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId

/**
 * The generated equals compares every field. Lists are compared element by element in order, and
 * BigDecimal equals also checks scale, so 1.0 and 1.00 count as different.
 */
data class DeliveryClosingData(
    val task: StoreTaskData,
    val initialLoading: DeliveryClosingPreparationData,
    val snapshotAt: Instant,
    val timezone: ZoneId,
    val deliveredBoxes: Long,
    val completedOrders: Long,
    val completedCustomers: Long,
    val returnedEmptyBoxes: Long,
    val orderAmount: BigDecimal,
    val receivedAmount: BigDecimal,
    val pendingAmount: BigDecimal,
    val ledgerAmount: BigDecimal,
    val pendingOrders: Long,
    val temporaryIncome: BigDecimal,
    val temporaryExpense: BigDecimal,
    val temporaryBalances: List<StoreTaskTemporaryBalanceData>,
    val nonCashReceivedAmount: BigDecimal,
    val nonCashPendingAmount: BigDecimal,
    val payments: List<DeliveryClosingPaymentData>,
    val replenishments: List<DeliveryClosingReplenishmentData>,
    val customers: List<DeliveryClosingCustomerData>,
    val employeeHandover: DeliveryEmployeeHandoverData? = null,
    val employeeReceipts: List<EmployeeTripReceiptPayload> = emptyList()
) {
    /** Compares the accounts, ignoring location tracking fields, the task's update time and the snapshot time. */
    fun sameAccounts(other: DeliveryClosingData): Boolean {
        // The other snapshot's ignored fields are overwritten with this snapshot's values, so the
        // data-class equals only decides on the remaining fields. For example, two snapshots that
        // differ only in snapshotAt and latestLatitude return true.
        return this == other.copy(
            task = other.task.copy(
                latestLatitude = task.latestLatitude,
                latestLongitude = task.latestLongitude,
                latestAccuracyMeters = task.latestAccuracyMeters,
                locationCapturedAt = task.locationCapturedAt,
                locationSyncedAt = task.locationSyncedAt,
                locationLastSequence = task.locationLastSequence,
                trackingStatus = task.trackingStatus,
                travelledDistanceMeters = task.travelledDistanceMeters,
                updatedAt = task.updatedAt
            ),
            snapshotAt = snapshotAt
        )
    }
}
