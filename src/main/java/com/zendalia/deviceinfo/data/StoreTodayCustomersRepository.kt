/*
 * Fetches one page of today's customers and returns it only after validateTodayCustomers accepts
 * it.
 */
@file:JvmName("StoreTodayCustomersRepositoryKt")

package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreTodayCustomerPayload
import com.zendalia.deviceinfo.data.network.StoreTodayCustomersPayload
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class StoreTodayCustomersRepository(
    private val api: EggApiClient
) {
    /**
     * The store is not sent to the API; it is only checked against the reply's storeId.
     */
    suspend fun page(store: String, kind: String, cursor: String): StoreTodayCustomersPayload =
        api.storeTodayCustomers(kind, cursor).also { validateTodayCustomers(it, store, kind) }
}

/*
 * Checks a today's-customers page and throws on any mismatch. Store and kind must match the
 * request, and counts must be consistent. Records must be unique, well-formed and completed on the
 * business date, and sorted newest first.
 */
fun validateTodayCustomers(data: StoreTodayCustomersPayload, store: String, kind: String) {
    require(data.storeId == store && data.kind == kind && kind in setOf("ALL", "DELIVERY", "PURCHASE"))
    val businessDate = LocalDate.parse(data.businessDate)
    val zone = ZoneId.of(data.businessTimezone)
    // customerCount may not exceed deliveries plus purchases, and that sum is taken as Long so it
    // cannot wrap.
    require(
        data.deliveryCount >= 0 && data.purchaseCount >= 0 && data.customerCount >= 0 &&
            data.customerCount <= data.deliveryCount.toLong() + data.purchaseCount &&
            data.records.size <= 50
    )
    require(data.records.map(StoreTodayCustomerPayload::id).distinct().size == data.records.size)
    data.records.forEach { record ->
        require(record.kind in setOf("DELIVERY", "PURCHASE") && (kind == "ALL" || record.kind == kind))
        require(Regex("[DP]:[1-9][0-9]*").matches(record.id) && record.customerId.toLong() > 0)
        require(record.customerName.isNotBlank() && record.operatorName.isNotBlank())
        require(record.boxes >= 0 && record.emptyBoxes >= 0 && BigDecimal(record.amount).signum() >= 0)
        require(BigDecimal(record.amount).scale() <= 2)
        // Each instant is moved into the payload's timezone before its date is compared, so 23:30Z
        // falls on the next day in UTC+2.
        require(Instant.parse(record.completedAt).atZone(zone).toLocalDate() == businessDate)
    }
    data.records.zipWithNext { previous, next ->
        val left = Instant.parse(previous.completedAt)
        val right = Instant.parse(next.completedAt)
        // Ties on completedAt are broken by id compared as strings in descending order, so D:9
        // precedes D:10.
        require(left > right || left == right && previous.id > next.id)
    }
    // A non-blank nextCursor is allowed only when the page has records.
    require(data.nextCursor.isBlank() || data.records.isNotEmpty())
}
