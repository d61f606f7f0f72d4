/*
 * Turns network payloads about a store's completed processes and their ledgers into checked domain
 * data, and throws on any inconsistency instead of returning partial results. The two internal
 * mappers are the entry points: each checks the store id and timezone, hands each element to the
 * private summary or entry mapper, and then cross-checks totals and ordering across the whole
 * list. All money strings pass through completedAmount or completedDifference, which cap the scale
 * and strip trailing zeros. wrapCompletedProcessResponse turns any other exception from a block
 * into ApiResponseException.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.StoreCompletedProcessLedgerEntryPayload
import com.zendalia.deviceinfo.data.network.StoreCompletedProcessLedgerPayload
import com.zendalia.deviceinfo.data.network.StoreCompletedProcessListPayload
import com.zendalia.deviceinfo.data.network.StoreCompletedProcessSummaryPayload
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Fails with IllegalArgumentException if the payload belongs to another store; a bad date or zone
 * string throws from the java.time parsers.
 */
internal fun StoreCompletedProcessListPayload.toData(
    expectedStoreId: String
): StoreCompletedProcessListData {
    require(storeId == expectedStoreId)
    val date = LocalDate.parse(businessDate)
    val zone = ZoneId.of(businessTimezone)
    val data = processes.map { it.toData() }
    // Processes must be ordered newest first.
    data.zipWithNext().forEach { (current, next) ->
        require(current.completedAtEpochMillis >= next.completedAtEpochMillis)
    }
    // Each completion instant is converted into the business zone before its date is compared. A
    // process finishing at 23:30 UTC falls on the next day in a UTC+8 zone, so it is rejected
    // against the earlier business date.
    data.forEach { process ->
        require(
            Instant.ofEpochMilli(process.completedAtEpochMillis)
                .atZone(zone)
                .toLocalDate() == date
        )
    }
    return StoreCompletedProcessListData(storeId, date, zone, data)
}

/**
 * Builds on the summary mapper, then checks that the ledger entries add up to the totals stated in
 * the summary.
 */
internal fun StoreCompletedProcessLedgerPayload.toData(
    expectedStoreId: String,
    expectedTaskKey: String
): StoreCompletedProcessLedgerData {
    require(storeId == expectedStoreId)
    val zone = ZoneId.of(businessTimezone)
    val process = process.toData()
    require(process.taskKey == expectedTaskKey)
    // Entries are mapped against the already parsed summary, so each one can be checked against
    // the process type and completion time.
    val entryData = entries.map { it.toData(process) }
    require(entryData.size == process.ledgerEntryCount)
    // Income counts DELIVERY and INCOME entries, and expense counts PURCHASE and EXPENSE entries;
    // sumOf over no entries gives zero. For example, a 120.5 delivery plus a 30 income must match
    // an incomeAmount of 150.5.
    val ledgerIncomeAmount = entryData.filter {
        it.type == StoreCompletedLedgerEntryType.DELIVERY ||
            it.type == StoreCompletedLedgerEntryType.INCOME
    }.sumOf { it.amount }
    val ledgerExpenseAmount = entryData.filter {
        it.type == StoreCompletedLedgerEntryType.PURCHASE ||
            it.type == StoreCompletedLedgerEntryType.EXPENSE
    }.sumOf { it.amount }
    // The when is exhaustive, so a new process type will not compile until it is given a primary
    // entry type here.
    val primaryType = when (process.type) {
        StoreCompletedProcessType.DELIVERY -> StoreCompletedLedgerEntryType.DELIVERY
        StoreCompletedProcessType.PURCHASE -> StoreCompletedLedgerEntryType.PURCHASE
    }
    // Each primary entry counts as one completed customer, and its primaryQuantity adds to the box
    // count.
    val primaryEntries = entryData.filter { it.type == primaryType }
    // Only EXPENSE entries count as temporary expense, so purchases raise expenseAmount without
    // raising this figure.
    val temporaryExpenseAmount = entryData
        .filter { it.type == StoreCompletedLedgerEntryType.EXPENSE }
        .sumOf { it.amount }
    // compareTo compares values regardless of scale, so 150.5 and 150.50 are treated as equal.
    require(ledgerIncomeAmount.compareTo(process.incomeAmount) == 0)
    require(ledgerExpenseAmount.compareTo(process.expenseAmount) == 0)
    require(primaryEntries.sumOf { it.primaryQuantity } == process.businessBoxCount)
    require(primaryEntries.size == process.completedCustomerCount)
    require(temporaryExpenseAmount.compareTo(process.temporaryExpenseAmount) == 0)
    // Entries must be ordered newest first.
    entryData.zipWithNext().forEach { (current, next) ->
        require(current.occurredAtEpochMillis >= next.occurredAtEpochMillis)
    }
    return StoreCompletedProcessLedgerData(
        storeId = storeId,
        businessTimezone = zone,
        process = process,
        entries = entryData,
        deliveryPreparation = deliveryPreparation?.toData(process.taskKey)
    )
}

/**
 * Checks a single process summary on its own; cross-entry totals are left to the ledger mapper.
 */
private fun StoreCompletedProcessSummaryPayload.toData(): StoreCompletedProcessSummaryData {
    requireValidUUID(taskKey)
    requireValidUUID(processKey)
    val type = StoreCompletedProcessType.valueOf(taskType)
    // The length limit applies to the untrimmed name, and the stored value is trimmed.
    require(assignedEmployeeName.isNotBlank() && assignedEmployeeName.length <= 40)
    require(ledgerEntryCount >= 0)
    require(businessBoxCount >= 0)
    // This range is only meaningful because the line above has already rejected a negative
    // ledgerEntryCount.
    require(completedCustomerCount in 0..ledgerEntryCount)
    // The string must parse as an Instant, otherwise DateTimeParseException is thrown; the value
    // must also lie after the epoch.
    val completedAtMillis = Instant.parse(completedAt).toEpochMilli()
    require(completedAtMillis > 0L)
    val startedAtMillis = startedAt?.let { timestamp ->
        val value = Instant.parse(timestamp).toEpochMilli()
        require(value > 0L)
        value
    }
    if (startedAtMillis != null) require(startedAtMillis <= completedAtMillis)
    val expense = completedAmount(expenseAmount)
    val temporaryExpense = completedAmount(temporaryExpenseAmount)
    // The temporary expense is part of the total expense, so it can never exceed it.
    require(temporaryExpense <= expense)
    // Initial empty boxes and initial cash must be both present or both absent.
    require((initialEmptyBoxes == null) == (initialCashAmount == null))
    require((initialEmptyBoxes ?: 0) >= 0)
    return StoreCompletedProcessSummaryData(
        taskKey = taskKey,
        processKey = processKey,
        type = type,
        assignedEmployeeName = assignedEmployeeName.trim(),
        startedAtEpochMillis = startedAtMillis,
        completedAtEpochMillis = completedAtMillis,
        ledgerEntryCount = ledgerEntryCount,
        businessBoxCount = businessBoxCount,
        completedCustomerCount = completedCustomerCount,
        incomeAmount = completedAmount(incomeAmount),
        expenseAmount = expense,
        temporaryExpenseAmount = temporaryExpense,
        initialEmptyBoxes = initialEmptyBoxes,
        initialCashAmount = initialCashAmount?.let(::completedAmount)
    )
}

/**
 * Checks a single ledger entry against its process; the rules on quantities, unit price and
 * payment status depend on the entry type.
 */
private fun StoreCompletedProcessLedgerEntryPayload.toData(
    process: StoreCompletedProcessSummaryData
): StoreCompletedProcessLedgerEntryData {
    requireValidUUID(entryKey)
    val type = StoreCompletedLedgerEntryType.valueOf(entryType)
    // DELIVERY entries are allowed only in delivery processes and PURCHASE entries only in
    // purchase processes, while INCOME and EXPENSE entries are allowed in either.
    require(
        when (type) {
            StoreCompletedLedgerEntryType.DELIVERY -> process.type == StoreCompletedProcessType.DELIVERY
            StoreCompletedLedgerEntryType.PURCHASE -> process.type == StoreCompletedProcessType.PURCHASE
            StoreCompletedLedgerEntryType.INCOME,
            StoreCompletedLedgerEntryType.EXPENSE -> true
        }
    )
    require(subject.isNotBlank() && subject.length <= 100)
    require(primaryQuantity >= 0 && secondaryQuantity >= 0)
    require(paymentMethodName.isNotBlank() && paymentMethodName.length <= 40)
    require(paymentStatus.isNotBlank() && paymentStatus.length <= 16)
    require(operatorName.isNotBlank() && operatorName.length <= 40)
    require(remark.length <= 601)
    require(emptyBoxHandling == null || emptyBoxHandling in setOf("LEDGER", "IGNORE"))
    require(amountHandling == null || amountHandling in setOf("LEDGER", "BREAKAGE", "RETURN_REFUND", "OTHER"))
    val differenceAmount = completedDifference(amountDifference)
    // A non-zero box difference needs a handling value and a zero one forbids it: a difference of
    // 3 with null handling fails.
    require((emptyBoxDifference != 0L) == (emptyBoxHandling != null))
    // compareTo treats "0.00" as zero here, so it must come without any amount handling.
    require((differenceAmount.compareTo(BigDecimal.ZERO) != 0) == (amountHandling != null))
    // An empty-box remark is allowed only with IGNORE, and an amount remark only with the
    // non-LEDGER handlings.
    require(emptyBoxHandling == "IGNORE" || emptyBoxRemark.isEmpty())
    require(amountHandling in setOf("BREAKAGE", "RETURN_REFUND", "OTHER") || amountRemark.isEmpty())
    // The remarks must already be trimmed, because they are stored unchanged, unlike the trimmed
    // subject and names.
    require(
        emptyBoxRemark == emptyBoxRemark.trim() &&
            emptyBoxRemark.length <= 300
    )
    require(
        amountRemark == amountRemark.trim() &&
            amountRemark.length <= 300
    )
    // A blank unit price string becomes null instead of failing to parse.
    val unitPriceValue = unitPrice.takeIf(String::isNotBlank)?.let(::completedAmount)
    val amountValue = completedAmount(amount)
    val settlementAmountValue = completedAmount(settlementAmount)
    when (type) {
        StoreCompletedLedgerEntryType.DELIVERY -> {
            require(primaryQuantity > 0 && unitPriceValue == null)
            require(paymentStatus in setOf("PENDING", "SETTLED", "LEDGER"))
            require(amountValue.compareTo(settlementAmountValue) == 0)
        }
        StoreCompletedLedgerEntryType.PURCHASE -> {
            // A purchase may carry no difference handling, must have a unit price, and may have an
            // amount that differs from its settlement.
            require(
                emptyBoxHandling == null &&
                    emptyBoxRemark.isEmpty() &&
                    amountHandling == null &&
                    amountRemark.isEmpty()
            )
            require(unitPriceValue != null)
            require(paymentStatus in setOf("NONE", "SETTLED", "PENDING", "LEDGER"))
        }
        StoreCompletedLedgerEntryType.INCOME -> {
            require(
                emptyBoxHandling == null &&
                    emptyBoxRemark.isEmpty() &&
                    amountHandling == null &&
                    amountRemark.isEmpty()
            )
            require(
                primaryQuantity == 0 &&
                    secondaryQuantity == 0 &&
                    unitPriceValue == null
            )
            require(paymentStatus == "RECORDED")
            require(amountValue.compareTo(settlementAmountValue) == 0)
        }
        StoreCompletedLedgerEntryType.EXPENSE -> {
            require(
                emptyBoxHandling == null &&
                    emptyBoxRemark.isEmpty() &&
                    amountHandling == null &&
                    amountRemark.isEmpty()
            )
            require(
                primaryQuantity == 0 &&
                    secondaryQuantity == 0 &&
                    unitPriceValue == null
            )
            require(paymentStatus == "PAID")
            require(amountValue.compareTo(settlementAmountValue) == 0)
        }
    }
    // An entry cannot occur after its process completed, which the ordering checks in the ledger
    // mapper rely on.
    val occurredAtMillis = Instant.parse(occurredAt).toEpochMilli()
    require(occurredAtMillis > 0L)
    require(occurredAtMillis <= process.completedAtEpochMillis)
    return StoreCompletedProcessLedgerEntryData(
        entryKey = entryKey,
        type = type,
        subject = subject.trim(),
        primaryQuantity = primaryQuantity,
        secondaryQuantity = secondaryQuantity,
        unitPrice = unitPriceValue,
        amount = amountValue,
        settlementAmount = settlementAmountValue,
        paymentMethodName = paymentMethodName.trim(),
        paymentStatus = paymentStatus,
        operatorName = operatorName.trim(),
        remark = remark.trim(),
        emptyBoxDifference = emptyBoxDifference,
        amountDifference = differenceAmount,
        emptyBoxHandling = emptyBoxHandling,
        emptyBoxRemark = emptyBoxRemark,
        amountHandling = amountHandling,
        amountRemark = amountRemark,
        occurredAtEpochMillis = occurredAtMillis
    )
}

/**
 * Rejects negative values and values with more than two decimals, such as "12.345"; a malformed
 * string throws NumberFormatException, which is an IllegalArgumentException. Stripping trailing
 * zeros turns "12.50" into 12.5 and "100" into 1E+2, so results should be compared with compareTo
 * and not equals.
 */
private fun completedAmount(value: String): BigDecimal {
    val amount = BigDecimal(value)
    require(amount.signum() >= 0 && amount.scale() <= 2)
    return amount.stripTrailingZeros()
}

/**
 * Unlike completedAmount, this allows negative values but limits the integer digits to 16. For
 * "-12.34", the precision is 4 and the scale is 2, which leaves 2 integer digits.
 */
private fun completedDifference(value: String): BigDecimal {
    val amount = BigDecimal(value)
    require(amount.scale() <= 2 && amount.precision() - amount.scale() <= 16)
    return amount.stripTrailingZeros()
}

internal fun requireValidUUID(value: String) {
    // UUID.fromString also accepts shortened groups such as "1-1-1-1-1", so the round trip through
    // toString rejects anything that is not in canonical form, whatever its letter case.
    require(UUID.fromString(value).toString().equals(value, ignoreCase = true))
}

/**
 * An existing ApiResponseException is rethrown as is, so it is not wrapped twice; require failures
 * and parse errors are wrapped into one.
 */
private fun <T> wrapCompletedProcessResponse(block: () -> T): T = try {
    block()
} catch (error: ApiResponseException) {
    throw error
} catch (error: Exception) {
    throw ApiResponseException(error)
}
