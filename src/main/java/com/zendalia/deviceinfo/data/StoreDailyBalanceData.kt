/*
 * Bundles one store's daily summary and records for a single business date and time zone.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.StoreDailyBalancePayload
import com.zendalia.deviceinfo.data.network.StoreDailyBalanceRecordPayload
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class StoreDailyBalanceData(
    val storeId: String,
    val businessDate: LocalDate,
    val businessTimezone: ZoneId,
    val summary: StoreDailyBalanceSummaryData,
    val records: List<StoreDailyBalanceRecordData>
)

/*
 * Converts a store daily balance payload from the network into checked domain data and rejects
 * anything inconsistent. toStoreDailyBalanceData checks the store id, parses the date and
 * timezone, and parses the summary amounts through toDailyBalanceDecimal before checking their
 * totals. It then maps each record through toDailyBalanceRecordData, which applies the rules for
 * that record's type and confirms the record falls on the business date. wrapDailyBalanceResponse
 * rethrows every failure as an ApiResponseException, so callers deal with one exception type.
 */
private const val DAILY_BALANCE_STATUS_RECEIVED = "RECEIVED"
private const val DAILY_BALANCE_STATUS_PENDING = "PENDING"
private const val DAILY_BALANCE_STATUS_RECORDED = "RECORDED"
private const val DAILY_BALANCE_STATUS_PAID = "PAID"
private const val DAILY_BALANCE_STATUS_TRANSFERRED = "TRANSFERRED"
/**
 * A transfer's source and destination must each be one of these categories, and the two must
 * differ.
 */
private val DAILY_BALANCE_FUND_CATEGORIES = setOf("CASH", "WECHAT", "ALIPAY", "OTHER")

fun StoreDailyBalancePayload.toStoreDailyBalanceData(
    activeStoreId: String
): StoreDailyBalanceData = wrapDailyBalanceResponse {
    // require throws IllegalArgumentException, and the wrapper turns it into an
    // ApiResponseException, so a payload for another store is refused rather than shown.
    require(storeId == activeStoreId) { "store daily balance store mismatch" }
    val date = LocalDate.parse(businessDate)
    val timezone = ZoneId.of(businessTimezone)
    val summaryData = StoreDailyBalanceSummaryData(
        retailIncome = toDailyBalanceDecimal(summary.retailIncome, allowZero = true),
        shipmentReceivable = toDailyBalanceDecimal(summary.shipmentReceivable, allowZero = true),
        otherIncome = toDailyBalanceDecimal(summary.otherIncome, allowZero = true),
        expense = toDailyBalanceDecimal(summary.expense, allowZero = true),
        storeIncomeTotal = toDailyBalanceDecimal(summary.storeIncomeTotal, allowZero = true),
        storeExpenseTotal = toDailyBalanceDecimal(summary.storeExpenseTotal, allowZero = true)
    )
    // compareTo ignores scale, so "10.5" and "10.50" count as equal where equals would not.
    // shipmentReceivable is not part of the income total.
    require(
        summaryData.storeIncomeTotal.compareTo(
            summaryData.retailIncome.add(summaryData.otherIncome)
        ) == 0
    ) {
        "store daily balance income total mismatch"
    }
    require(summaryData.storeExpenseTotal.compareTo(summaryData.expense) == 0) {
        "store daily balance expense total mismatch"
    }
    val parsedRecords = records.map { it.toDailyBalanceRecordData(date, timezone) }
    // Uniqueness is checked on the (type, id) pair, so the same id may appear once under each
    // different type.
    require(parsedRecords.map { it.type to it.id }.distinct().size == parsedRecords.size) {
        "duplicate store daily balance record"
    }
    StoreDailyBalanceData(
        storeId = storeId,
        businessDate = date,
        businessTimezone = timezone,
        summary = summaryData,
        records = parsedRecords.sortedWith(
            compareByDescending<StoreDailyBalanceRecordData> { it.occurredAtEpochMillis }
                .thenByDescending { it.id }
        )
    )
}

private fun StoreDailyBalanceRecordPayload.toDailyBalanceRecordData(
    businessDate: LocalDate,
    businessTimezone: ZoneId
): StoreDailyBalanceRecordData {
    // valueOf throws on an unknown kind, which the wrapper reports as an ApiResponseException.
    val recordType = StoreDailyBalanceRecordType.valueOf(kind)
    // A blank quantity or unit price means the value is absent and becomes null. A quantity that
    // is present must be positive, while a unit price may be zero.
    val parsedQuantity = quantity.takeIf { it.isNotBlank() }
        ?.let { toDailyBalanceDecimal(it, allowZero = false) }
    val parsedUnitPrice = unitPrice.takeIf { it.isNotBlank() }
        ?.let { toDailyBalanceDecimal(it, allowZero = true) }
    val parsedAmount = toDailyBalanceDecimal(amount, allowZero = true)
    // toLong throws NumberFormatException on a non-numeric id, and the wrapper then reports it as
    // a response error.
    require(id.toLong() > 0L)
    require(paymentMethodName.isNotBlank() && paymentMethodName.length <= 50)
    require(operatorName.isNotBlank() && operatorName.length <= 50)
    require(remark.length <= 300)
    require(openedBoxes in 0L..9_999_999L)
    // Only TRANSFER records may fill transferFrom or transferTo, and all other types must leave
    // both empty.
    require(recordType == StoreDailyBalanceRecordType.TRANSFER ||
        (transferFrom.isEmpty() && transferTo.isEmpty()))
    when (recordType) {
        StoreDailyBalanceRecordType.RETAIL -> {
            // Retail records carry no subject.
            require(subject.isBlank())
            require(parsedQuantity != null && parsedUnitPrice != null)
            require(status == DAILY_BALANCE_STATUS_RECEIVED)
        }
        StoreDailyBalanceRecordType.SHIPMENT -> {
            require(subject.isNotBlank() && subject.length <= 100)
            require(openedBoxes == 0L)
            // The shipment quantity must be whole. "3.00" strips to scale 0 and passes, "300"
            // strips to 3E+2 with scale -2 and passes, and "2.5" keeps scale 1 and fails.
            require(parsedQuantity != null && parsedQuantity.stripTrailingZeros().scale() <= 0)
            require(parsedUnitPrice != null && status == DAILY_BALANCE_STATUS_PENDING)
        }
        StoreDailyBalanceRecordType.INCOME,
        StoreDailyBalanceRecordType.EXPENSE -> {
            require(subject.isNotBlank() && subject.length <= 100)
            require(openedBoxes == 0L)
            require(parsedQuantity == null && parsedUnitPrice == null && parsedAmount.signum() > 0)
            val expectedStatus = if (recordType == StoreDailyBalanceRecordType.INCOME) {
                DAILY_BALANCE_STATUS_RECORDED
            } else {
                DAILY_BALANCE_STATUS_PAID
            }
            require(status == expectedStatus)
        }
        StoreDailyBalanceRecordType.TRANSFER -> {
            require(subject.isNotBlank() && subject.length <= 100)
            require(openedBoxes == 0L && parsedQuantity == null && parsedUnitPrice == null)
            require(
                parsedAmount.signum() > 0 &&
                    status == DAILY_BALANCE_STATUS_TRANSFERRED &&
                    transferFrom in DAILY_BALANCE_FUND_CATEGORIES &&
                    transferTo in DAILY_BALANCE_FUND_CATEGORIES &&
                    transferFrom != transferTo
            )
        }
    }
    val occurredAt = Instant.parse(occurredAt)
    // The instant is converted to a calendar date in the business timezone, not UTC. An instant
    // late in the UTC day can land on the next local date in a zone ahead of UTC, and it is then
    // rejected.
    require(occurredAt.atZone(businessTimezone).toLocalDate() == businessDate)
    return StoreDailyBalanceRecordData(
        id = id.toLong(),
        type = recordType,
        subject = subject.trim(),
        quantity = parsedQuantity,
        unitPrice = parsedUnitPrice,
        amount = parsedAmount,
        openedBoxes = openedBoxes,
        paymentMethodName = paymentMethodName.trim(),
        status = status,
        operatorName = operatorName.trim(),
        remark = remark.trim(),
        occurredAtEpochMillis = occurredAt.toEpochMilli().also { require(it > 0) },
        transferFrom = transferFrom,
        transferTo = transferTo
    )
}

/**
 * allowZero chooses between non-negative and strictly positive, and negative values always fail.
 * For example, "12.50" has scale 2, passes, and returns 12.5, while "1.234" fails the
 * two-fraction-digit limit.
 */
private fun toDailyBalanceDecimal(value: String, allowZero: Boolean): BigDecimal {
    val parsed = BigDecimal(value)
    require(parsed.scale() <= 2)
    require(if (allowZero) parsed.signum() >= 0 else parsed.signum() > 0)
    return parsed.stripTrailingZeros()
}

private inline fun <T> wrapDailyBalanceResponse(block: () -> T): T =
    try { block() } catch (error: ApiResponseException) { throw error } catch (error: Exception) {
        throw ApiResponseException(error)
    }
