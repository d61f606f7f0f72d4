/*
 * Converts store customer records and purchase work items into the models used by the purchase
 * prepayment and receipt screens, and builds the list of payment methods a user can pick. Method
 * strings from the data layer are matched against PurchasePrepaymentMethod, and their labels are
 * read from the Context's string resources. Both work-item mappers label the prepayment through
 * prepaymentMethodLabel. buildPurchasePaymentMethodOptions offers only the configured methods that
 * have the data they need.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.data.StorePendingPaymentReason
import com.zendalia.deviceinfo.data.StorePurchaseEmptyBoxReleaseWorkItem
import java.math.BigDecimal

/**
 * Combines the customer's own payment methods and the store's extra payment choices into one
 * configuration. Each method string must be accepted by PurchasePrepaymentMethod.valueOf. The id,
 * name and profile version come from the summary.
 */
internal fun StoreCustomerDetail.toPrepaymentConfiguration(): PurchasePrepaymentPaymentConfiguration {
    return PurchasePrepaymentPaymentConfiguration(
        customerId = summary.id,
        preferredMethod = preferredPaymentMethod,
        entries = paymentMethods.map {
            PurchasePrepaymentPaymentEntry(
                method = PurchasePrepaymentMethod.valueOf(it.method),
                payeeName = it.payeeName,
                qrPublicUrl = it.qrPublicUrl,
                paymentInformation = it.paymentInformation
            )
        },
        contactName = contactName,
        customerName = summary.name,
        additionalEntries = additionalPaymentMethods.map {
            PurchaseStorePaymentChoice(
                key = it.id,
                title = it.name,
                payeeName = it.payeeName,
                qrUrl = it.qrPublicUrl,
                information = it.paymentInformation
            )
        },
        profileVersion = summary.profileVersion,
        storePaymentDefaultKey = storePaymentDefaultKey
    )
}

internal fun StorePurchaseEmptyBoxReleaseWorkItem.toPendingReceiptCustomer(
    context: Context,
    customer: StoreCustomerSummary?
): PurchasePendingCustomer {
    return PurchasePendingCustomer(
        customerId = customerId,
        customerName = customerName,
        releaseId = id,
        taskKey = taskKey,
        taskVersion = taskVersion,
        priority = PurchaseCustomerPriority.NORMAL,
        estimatedBoxes = estimatedBoxes,
        debtAmount = customer?.amountBalance ?: BigDecimal.ZERO,
        emptyBoxes = customer?.emptyBoxBalance ?: 0L,
        releasedEmptyBoxes = emptyBoxes,
        prepayment = prepaymentMethod?.let {
            PurchaseReceiptPrepayment(
                amount = prepaymentAmount,
                method = prepaymentMethodLabel(context, it),
                methodCode = it,
                status = PurchaseReceiptPrepaymentStatus.valueOf(prepaymentStatus)
            )
        },
        navigationAvailable = customer?.hasLocation == true,
        deliveryRemark = remark.takeIf { it.isNotBlank() }
    )
}

internal fun StorePurchaseEmptyBoxReleaseWorkItem.toPendingPaymentCustomer(
    context: Context
): PurchasePendingPaymentCustomer {
    // requireNotNull throws IllegalArgumentException when the work item has no prepayment method,
    // so only items with a method can be mapped here.
    val method = requireNotNull(prepaymentMethod)
    // isReceiptPayment is true only when the pending reason is RECEIPT.
    return PurchasePendingPaymentCustomer(
        releaseId = id,
        taskKey = taskKey,
        taskVersion = taskVersion,
        customerId = customerId,
        customerName = customerName,
        paymentMethodCode = method,
        paymentMethod = prepaymentMethodLabel(context, prepaymentMethod),
        prepaymentAmount = prepaymentAmount,
        releasedEmptyBoxes = emptyBoxes,
        isReceiptPayment = paymentReason == StorePendingPaymentReason.RECEIPT,
        paymentVersion = paymentVersion,
        prepaymentPayer = prepaymentPayer
    )
}

fun buildPurchasePaymentMethodOptions(
    context: Context,
    customer: StoreCustomerDetail,
    allowCash: Boolean = true
): List<DeliveryPaymentMethodOption> = buildList {
    // Cash needs no configured details and always comes first when allowed. Passing allowCash as
    // false leaves only the configured methods.
    if (allowCash) {
        add(
            DeliveryPaymentMethodOption(
                key = PurchasePrepaymentMethod.CASH.value,
                name = context.getString(PurchasePrepaymentMethod.CASH.labelRes),
                type = PurchasePrepaymentMethod.CASH.value
            )
        )
    }
    // distinctBy runs after the filter, so it keeps the first usable entry for each method. For
    // example, a WeChat entry without a QR code followed by one with a QR code still yields a
    // single WeChat option.
    customer.paymentMethods
        .asSequence()
        // WeChat and Alipay need a QR code; OTHER needs payment details or a QR code.
        .filter { method ->
            when (method.method) {
                PurchasePrepaymentMethod.WECHAT.value,
                PurchasePrepaymentMethod.ALIPAY.value -> !method.qrPublicUrl.isBlank()
                PurchasePrepaymentMethod.OTHER.value -> !method.paymentInformation.isBlank() || !method.qrPublicUrl.isBlank()
                else -> false
            }
        }
        .distinctBy { it.method }
        .forEach {
            val method = PurchasePrepaymentMethod.valueOf(it.method)
            add(
                DeliveryPaymentMethodOption(
                    key = method.value,
                    name = context.getString(method.labelRes),
                    type = method.value
                )
            )
        }
}

/**
 * Any string that is not one of the four known method values, including null, gets the
 * purchase_prepayment_none label.
 */
fun prepaymentMethodLabel(context: Context, method: String?): String {
    return context.getString(
        when (method) {
            PurchasePrepaymentMethod.CASH.value -> R.string.purchase_prepayment_cash
            PurchasePrepaymentMethod.WECHAT.value -> R.string.purchase_prepayment_wechat
            PurchasePrepaymentMethod.ALIPAY.value -> R.string.purchase_prepayment_alipay
            PurchasePrepaymentMethod.OTHER.value -> R.string.purchase_prepayment_other
            else -> R.string.purchase_prepayment_none
        }
    )
}
