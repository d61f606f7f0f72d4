/*
 * Holds four counts that block closing a purchase.
 */
@file:JvmName("PurchaseClosingStopBlockersKt")

package com.zendalia.deviceinfo.data

import java.math.BigDecimal

data class PurchaseClosingStopBlockers(
    val pendingReceipts: Int,
    val pendingPrepayments: Int,
    val pendingCash: Int,
    val conflicts: Int,
) {
    /**
     * True only when all four counts are zero.
     */
    val clear: Boolean
        get() = pendingReceipts == 0 &&
            pendingPrepayments == 0 &&
            pendingCash == 0 &&
            conflicts == 0
}

/*
 * Builds PurchaseClosingStopBlockers from a PurchaseClosingReview by merging the totals in
 * payload.blockers with counts recomputed from each customer's prepayment and payment fields,
 * taking the larger where both exist.
 */
fun PurchaseClosingReview.stopBlockers(): PurchaseClosingStopBlockers {
    val customers = payload.customers
    // Statuses counted as still open for both prepayments and cash payments; any other status is
    // ignored.
    val prepaymentStatuses = setOf("PROCESSING", "CASH_PENDING", "PENDING")
    // Cash prepayments still owed by the customer (not paid by the store)
    val cashPendingPrepayments = customers.count { customer ->
        customer.prepaymentMethod == "CASH" &&
            customer.prepaymentPayer != "STORE" &&
            customer.prepaymentStatus in prepaymentStatuses &&
            BigDecimal(customer.prepaymentAmount).signum() > 0
    }
    // A customer cash prepayment counts toward pendingCash, never pendingPrepayments, and one
    // customer can add two to pendingCash; e.g. one open cash prepayment plus one open cash
    // payment gives 2 unless blockers report more; BigDecimal throws if an amount string is not a
    // number.
    return PurchaseClosingStopBlockers(
        pendingReceipts = maxOf(
            payload.blockers.pendingReceipts,
            customers.count { customer -> customer.status == "PENDING_RECEIPT" },
        ),
        // Open prepayments that are not customer cash prepayments
        pendingPrepayments = customers.count { customer ->
            !(customer.prepaymentMethod == "CASH" && customer.prepaymentPayer != "STORE") &&
                customer.prepaymentStatus in prepaymentStatuses &&
                BigDecimal(customer.prepaymentAmount).signum() > 0
        },
        pendingCash = maxOf(
            payload.blockers.pendingCashPrepayments,
            cashPendingPrepayments + customers.count { customer ->
                customer.paymentMethod == "CASH" &&
                    customer.paymentStatus in prepaymentStatuses &&
                    BigDecimal(customer.paymentAmount).signum() > 0
            },
        ),
        conflicts = payload.blockers.conflicts,
    )
}
