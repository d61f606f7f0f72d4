/*
 * Checks a purchase closing preview payload for internal consistency and returns the task as
 * StoreTaskData only if every check passes. Each require throws IllegalArgumentException on the
 * first broken rule, and the parse calls throw on malformed text. Customer rows are regrouped by
 * payment method and kind into paid, pending and ledger totals through addPaymentAmount. Those
 * totals are then matched against each payment row and against the payload-wide totals.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PurchaseClosingPreviewPayload
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId

internal fun PurchaseClosingPreviewPayload.validatePurchaseClosing(
    accountId: String,
    storeId: String,
    taskKey: String
): StoreTaskData {
    // Rejects a payload whose task has another key, store or assigned user, or is not a purchase
    // task.
    require(
        task.taskKey == taskKey &&
            task.storeId == storeId &&
            task.assignedUserId == accountId &&
            task.taskType == "PURCHASE"
    )
    // contentVersion must be exactly 64 lowercase hex characters.
    require(contentVersion.matches(Regex("[0-9a-f]{64}")))
    // Parsed only so malformed timestamps or zone IDs fail here; the results are discarded.
    Instant.parse(snapshotAt)
    ZoneId.of(businessTimezone)
    require(listOf(initialEmptyBoxes, completedOrders, completedCustomers, receivedBoxes, returnedEmptyBoxes, blockers.pendingReceipts, blockers.pendingCashPrepayments, blockers.conflicts).all { it >= 0 })
    // Several orders can share one customer, so distinct customers can never outnumber orders.
    require(completedCustomers <= completedOrders)
    parseAmount(initialCashAmount)
    val paid = parseAmount(paidAmount)
    val pending = parseAmount(pendingAmount)
    val ledger = parseAmount(ledgerAmount)
    val receivedCustomers = customers.filter { it.status == "RECEIVED" }
    // Each received row is one order, and its distinct customer IDs give completedCustomers: three
    // received rows for two IDs need completedOrders 3 and completedCustomers 2.
    require(receivedCustomers.size == completedOrders)
    require(receivedCustomers.map { it.customerId }.distinct().size == completedCustomers)
    require(receivedCustomers.sumOf { it.receivedBoxes } == receivedBoxes)
    // Cancelled customers still count toward returned empty boxes; pending ones do not.
    require(customers.filter { it.status == "RECEIVED" || it.status == "CANCELLED" }.sumOf { it.returnedEmptyBoxes } == returnedEmptyBoxes)
    require(customers.map { it.key }.distinct().size == customers.size)
    // Keyed by method to kind; the linked map keeps first-seen order.
    val accounts = linkedMapOf<Pair<String, String>, MutableList<BigDecimal>>()
    customers.forEach { customer ->
        require(customer.status in setOf("PENDING_RECEIPT", "RECEIVED", "CANCELLED"))
        require(customer.customerName.isNotBlank())
        require(listOf(customer.releasedEmptyBoxes, customer.receivedBoxes, customer.returnedEmptyBoxes).all { it >= 0 })
        Instant.parse(customer.createdAt)
        BigDecimal(customer.amountLedgerDelta)
        BigDecimal(customer.amountDifference)
        val prepayment = parseAmount(customer.prepaymentAmount)
        // The prepayment counts net of refunds: 50.00 prepaid with 20.00 refunded adds 30.00.
        val refunded = customer.refundedPrepaymentAmount?.let(::parseAmount) ?: BigDecimal.ZERO
        require(refunded <= prepayment)
        addPaymentAmount(accounts, customer.prepaymentMethod, "PREPAYMENT", customer.prepaymentStatus, prepayment - refunded)
        addPaymentAmount(accounts, customer.paymentMethod, "RECEIPT", customer.paymentStatus, parseAmount(customer.paymentAmount))
    }
    // Payment rows must cover exactly the accumulated keys, with no duplicate method and kind.
    require(payments.map { it.method to it.kind }.toSet() == accounts.keys && payments.size == accounts.size)
    payments.forEach { payment ->
        val expected = requireNotNull(accounts[payment.method to payment.kind])
        // compareTo ignores scale, so 10.0 and 10.00 match where equals would not.
        require(expected.zip(listOf(parseAmount(payment.paidAmount), parseAmount(payment.pendingAmount), parseAmount(payment.ledgerAmount))).all { (left, right) -> left.compareTo(right) == 0 })
    }
    require(payments.sumOf { parseAmount(it.paidAmount) }.compareTo(paid) == 0)
    require(payments.sumOf { parseAmount(it.pendingAmount) }.compareTo(pending) == 0)
    require(payments.sumOf { parseAmount(it.ledgerAmount) }.compareTo(ledger) == 0)
    require(temporaryBalances.map { it.id }.distinct().size == temporaryBalances.size)
    temporaryBalances.forEach { balance ->
        require(balance.taskKey == taskKey && balance.type in setOf("INCOME", "EXPENSE"))
        parseAmount(balance.amount)
        Instant.parse(balance.createdAt)
    }
    require(temporaryBalances.filter { it.type == "INCOME" }.sumOf { parseAmount(it.amount) }.compareTo(parseAmount(temporaryIncome)) == 0)
    require(temporaryBalances.filter { it.type == "EXPENSE" }.sumOf { parseAmount(it.amount) }.compareTo(parseAmount(temporaryExpense)) == 0)
    adjustments.forEach { adjustment ->
        require(adjustment.taskKey == taskKey)
        Instant.parse(adjustment.createdAt)
    }
    return task.toCache(accountId, storeId, task.businessProcessKey).toData()
}

/**
 * Accepts only non-negative amounts with at most two decimals, so "1.5" passes while "1.005" and
 * "-1" fail.
 */
private fun parseAmount(value: String): BigDecimal {
    val amount = BigDecimal(value)
    require(amount >= BigDecimal.ZERO && amount.scale() <= 2)
    return amount
}

/**
 * Adds an amount to the paid, pending or ledger slot chosen by status; FAILED and NONE add
 * nothing, and unknown statuses throw.
 */
private fun addPaymentAmount(
    accounts: MutableMap<Pair<String, String>, MutableList<BigDecimal>>,
    method: String,
    kind: String,
    status: String,
    amount: BigDecimal
) {
    // Slots per method and kind: 0 = paid, 1 = pending, 2 = ledger
    val slot = when (status) {
        "SUCCEEDED", "SETTLED" -> 0
        "CASH_PENDING", "PROCESSING", "PENDING" -> 1
        "LEDGER" -> 2
        "FAILED", "NONE" -> return
        else -> error("未知付款状态")
    }
    // The method is checked only after the status filter, so FAILED and NONE rows skip this check.
    require(method in setOf("CASH", "WECHAT", "ALIPAY", "OTHER"))
    // The first time a method and kind appear, a zeroed three-slot list is created.
    val values = accounts.getOrPut(method to kind) { MutableList(3) { BigDecimal.ZERO } }
    values[slot] = values[slot].add(amount)
}
