/*
 * Builds the notice view for a purchase closing review. It reads blocker counts from
 * stopBlockers() and separately totals open prepayment and open cash amounts from the review's
 * customers. Each nonzero count becomes a label and value row, and the rows go to
 * BusinessClosingNoticeView.renderRows with state, title and hint strings. The displayed amounts
 * are computed here, independently of the counts, so the two can disagree if their filters differ.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.PurchaseClosingReview
import com.zendalia.deviceinfo.data.stopBlockers
import java.math.BigDecimal

fun purchaseClosingNotice(
    context: Context,
    value: PurchaseClosingReview
): BusinessClosingNoticeView {
    val stopBlockers = value.stopBlockers()
    val openPendingStatuses = setOf("PROCESSING", "CASH_PENDING", "PENDING")
    // A prepayment counts when it is not CASH, or when it is CASH paid by STORE, and it is open
    // and positive. For example, a store-paid CASH prepayment of 50 in PENDING adds 50.
    val openPrepayments = value.payload.customers.filter { customer ->
        (customer.prepaymentMethod != "CASH" || customer.prepaymentPayer == "STORE") &&
            customer.prepaymentStatus in openPendingStatuses &&
            customer.prepaymentAmount.toBigDecimal() > BigDecimal.ZERO
    }
    val amount = openPrepayments.fold(BigDecimal.ZERO) { total, customer ->
        total + customer.prepaymentAmount.toBigDecimal()
    }
    // Sums the other side: cash prepayments not paid by STORE plus open cash payments. A customer
    // with a pending cash prepayment of 30 and a pending cash payment of 20 adds 50.
    val openCashAmount = value.payload.customers.fold(BigDecimal.ZERO) { total, customer ->
        val prepayment = if (
            customer.prepaymentMethod == "CASH" &&
            customer.prepaymentPayer != "STORE" &&
            customer.prepaymentStatus in openPendingStatuses
        ) customer.prepaymentAmount.toBigDecimal() else BigDecimal.ZERO
        val payment = if (
            customer.paymentMethod == "CASH" &&
            customer.paymentStatus in openPendingStatuses
        ) customer.paymentAmount.toBigDecimal() else BigDecimal.ZERO
        total + (prepayment + payment)
    }
    val items = buildList {
        // Rows are added only for counts above zero, so the list is empty when all four counts are
        // zero.
        if (stopBlockers.pendingReceipts > 0) {
            add(
                ClosingNoticeItem(
                    context.getString(R.string.task_closing_receipts),
                    context.getString(R.string.task_closing_count, stopBlockers.pendingReceipts)
                )
            )
        }
        // setScale(2) without a rounding mode pads the sum to two decimals, so 5 shows as 5.00. It
        // throws ArithmeticException if the sum has more decimal places.
        if (stopBlockers.pendingPrepayments > 0) {
            add(
                ClosingNoticeItem(
                    context.getString(R.string.task_closing_prepayment),
                    context.getString(
                        R.string.task_closing_count_amount,
                        stopBlockers.pendingPrepayments,
                        amount.setScale(2).toPlainString()
                    )
                )
            )
        }
        if (stopBlockers.pendingCash > 0) {
            add(
                ClosingNoticeItem(
                    context.getString(R.string.task_closing_cash_payment),
                    context.getString(
                        R.string.task_closing_count_amount,
                        stopBlockers.pendingCash,
                        openCashAmount.setScale(2).toPlainString()
                    )
                )
            )
        }
        // The conflicts row uses a different count string and shows no amount.
        if (stopBlockers.conflicts > 0) {
            add(
                ClosingNoticeItem(
                    context.getString(R.string.task_closing_conflicts),
                    context.getString(R.string.business_closing_notice_count, stopBlockers.conflicts)
                )
            )
        }
    }
    return BusinessClosingNoticeView(context).also { view ->
        view.renderRows(
            items,
            context.getString(R.string.task_closing_purchase_state),
            context.getString(R.string.task_closing_purchase_title),
            context.getString(R.string.task_closing_purchase_hint)
        )
    }
}
