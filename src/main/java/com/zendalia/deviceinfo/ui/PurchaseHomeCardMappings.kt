/*
 * Turns purchase cards from the network and stored purchase records into the models and views used
 * on the purchase home page. Pending and payment cards become customer models, and their decimal
 * strings are parsed into BigDecimal. Completed page data becomes a list of item views. Stored
 * receipts and cancellations are flattened back into card shapes, with their decimals written out
 * as plain strings.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.View
import com.zendalia.deviceinfo.data.PurchaseHomePageData
import com.zendalia.deviceinfo.data.StorePurchaseCancellation
import com.zendalia.deviceinfo.data.StorePurchaseReceipt
import com.zendalia.deviceinfo.data.network.PurchaseBalanceCard
import com.zendalia.deviceinfo.data.network.PurchaseCancellationCard
import com.zendalia.deviceinfo.data.network.PurchasePaymentCard
import com.zendalia.deviceinfo.data.network.PurchasePendingCard
import com.zendalia.deviceinfo.data.network.PurchaseReceiptCard
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId

/**
 * Maps a pending card to the home customer model. Priority is always NORMAL, and a blank remark
 * becomes null.
 */
internal fun PurchasePendingCard.toHomePendingCustomer(
    context: Context,
): PurchasePendingCustomer {
    // A prepayment is built only when a method is present. In that case the amount and status must
    // both be non-null, or requireNotNull throws. The status must also match a
    // PurchaseReceiptPrepaymentStatus name exactly, or valueOf throws. amountBalance must be a
    // decimal string, or the BigDecimal constructor throws.
    return PurchasePendingCustomer(
        customerId = customerId,
        customerName = customerName,
        releaseId = releaseId,
        taskKey = taskKey,
        taskVersion = taskVersion,
        canCancel = canCancel,
        priority = PurchaseCustomerPriority.NORMAL,
        estimatedBoxes = estimatedBoxes,
        debtAmount = BigDecimal(amountBalance),
        emptyBoxes = emptyBoxes,
        navigationAvailable = hasLocation,
        prepayment = prepaymentMethod?.let { method ->
            PurchaseReceiptPrepayment(
                amount = BigDecimal(requireNotNull(prepaymentAmount)),
                method = prepaymentMethodLabel(context, method),
                methodCode = method,
                status = PurchaseReceiptPrepaymentStatus.valueOf(requireNotNull(prepaymentStatus)),
            )
        },
        deliveryRemark = remark.takeUnless { it.isBlank() },
        releasedEmptyBoxes = releasedEmptyBoxes,
    )
}

/**
 * Maps a payment card to a pending-payment model. isReceiptPayment is true only when
 * paymentReason is exactly "RECEIPT".
 */
internal fun PurchasePaymentCard.toHomePaymentCustomer(
    context: Context,
): PurchasePendingPaymentCustomer {
    return PurchasePendingPaymentCustomer(
        releaseId = id,
        taskKey = taskKey,
        taskVersion = taskVersion,
        customerId = customerId,
        customerName = customerName,
        paymentMethodCode = paymentMethod,
        paymentMethod = when {
            // A store transfer always gets this fixed label, whatever paymentMethod holds. Every
            // other card takes its label from prepaymentMethodLabel.
            storeTransfer -> "店铺转账"
            else -> prepaymentMethodLabel(context, paymentMethod)
        },
        prepaymentAmount = BigDecimal(paymentAmount),
        releasedEmptyBoxes = releasedEmptyBoxes,
        isReceiptPayment = paymentReason == "RECEIPT",
        paymentVersion = paymentVersion,
        prepaymentPayer = prepaymentPayer,
        returnedForModification = returnedForModification,
        returnReason = returnReason,
        paymentInformationViewed = paymentInformationViewed,
    )
}

/**
 * Builds the completed views in a fixed order: all cancellations, then all receipts, then all
 * balances. The order within each list is kept, but records of different kinds are not interleaved
 * by time.
 */
internal fun createPurchaseHomeCompletedCards(
    context: Context,
    page: PurchaseHomePageData,
    onReceipt: (PurchaseReceiptCard) -> Unit,
    onCustomerProfile: ((String) -> Unit)? = null,
): List<View> {
    return page.cancellations.map { cancellation ->
        PurchaseCompletedCancellationItem(context).apply {
            // When onCustomerProfile is null, the item gets a null callback. Otherwise the
            // callback is wrapped so it passes this record's customerId.
            bindSummary(
                record = cancellation,
                onCustomerProfile = onCustomerProfile?.let { open ->
                    { open(cancellation.customerId) }
                },
            )
        }
    } + page.receipts.map { receipt ->
        PurchaseCompletedReceiptItem(context).apply {
            bindSummary(
                record = receipt,
                onCustomerClick = onCustomerProfile?.let { open ->
                    { open(receipt.customerId) }
                },
            ) {
                // Tapping the receipt summary passes the whole receipt card to onReceipt.
                onReceipt(receipt)
            }
        }
    } + page.balances.map { balance ->
        CompletedTemporaryBalanceItem(context).apply {
            bind(balance.toCompletedBalance())
        }
    }
}

/**
 * createdAt must be an ISO-8601 instant, or Instant.parse throws. The one parsed instant feeds
 * both the display text and the sort key. The text uses the device's default zone, while the
 * epoch-millis sort key does not depend on the zone.
 */
internal fun PurchaseBalanceCard.toCompletedBalance(): CompletedTemporaryBalanceRecord {
    val timestamp = Instant.parse(createdAt)
    // Any type other than exactly "INCOME" is treated as EXPENSE.
    return CompletedTemporaryBalanceRecord(
        recordId = id,
        type = if (type == "INCOME") CompletedBalanceType.INCOME else CompletedBalanceType.EXPENSE,
        purpose = purpose,
        amount = BigDecimal(amount),
        remark = remark.takeUnless { it.isBlank() },
        completedAt = PURCHASE_PAGE_COMPLETED_TIME_FORMAT.format(timestamp.atZone(ZoneId.systemDefault())),
        completedAtEpochMillis = timestamp.toEpochMilli(),
    )
}

/**
 * totalPaymentAmount is the applied prepayment plus the payment amount. For example, 100.50 plus 20 gives
 * "120.50". toPlainString keeps the result out of exponent form.
 */
internal fun StorePurchaseReceipt.toCardSummary(): PurchaseReceiptCard {
    return PurchaseReceiptCard(
        id = id,
        taskKey = taskKey,
        customerName = customerName,
        releasedEmptyBoxes = releasedEmptyBoxes,
        receivedBoxes = receivedBoxes,
        totalPaymentAmount = prepaymentDetail.appliedAmount.add(paymentDetail.amount).toPlainString(),
        paymentStatus = paymentDetail.status,
        emptyBoxDifference = emptyBoxDifference,
        amountDifference = amountDifference.toPlainString(),
        emptyBoxHandling = emptyBoxHandling,
        amountHandling = amountHandling,
        emptyBoxRemark = emptyBoxRemark,
        amountRemark = amountRemark,
        customerId = customerId,
        customerHasLocation = customerHasLocation,
    )
}

/**
 * source carries the source enum's name. A null refundedPrepaymentAmount stays null instead
 * of becoming a string.
 */
internal fun StorePurchaseCancellation.toCardSummary(): PurchaseCancellationCard {
    return PurchaseCancellationCard(
        id = id,
        customerName = customerName,
        source = source.name,
        estimatedBoxes = estimatedBoxes,
        releasedEmptyBoxes = releasedEmptyBoxes,
        prepaymentAmount = prepaymentAmount.toPlainString(),
        amountLedgerDelta = amountLedgerDelta.toPlainString(),
        emptyBoxLedgerDelta = emptyBoxLedgerDelta,
        createdAt = createdAt,
        customerId = customerId,
        returnedEmptyBoxes = returnedEmptyBoxes,
        refundedPrepaymentAmount = refundedPrepaymentAmount?.toPlainString(),
        emptyBoxHandling = emptyBoxHandling,
        amountHandling = amountHandling,
        remark = remark,
    )
}
