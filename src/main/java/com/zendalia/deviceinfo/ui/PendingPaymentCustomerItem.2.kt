/*
 * Turns a pending-payment customer's payment method type into how its card looks and behaves. It
 * picks value colours, the fixed order of bottom-bar actions and the icon for each action.
 * resolvePaymentDetailsType decides which kind of details the VIEW_PAYMENT action opens, and that
 * choice also selects that action's icon. The store-collection list starts from visibleCardActions
 * and can only remove an entry from it.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.zendalia.deviceinfo.R

/**
 * The match is exact and case-sensitive, so a type such as "cash" still shows VIEW_PAYMENT.
 */
private const val CASH_PAYMENT_METHOD_TYPE = "CASH"

// 这些支付方式的“查看”入口走支付码流程。
private val PAYMENT_CODE_METHOD_TYPES = setOf("WECHAT", "ALIPAY", "CUSTOM_QR")

/** 配送卡统计的可点击值承载强调色；展示值使用弱色明示不可下钻。 */
@ColorRes
internal fun resolveDeliveryCardStatisticValueColor(clickable: Boolean): Int {
    return if (clickable) R.color.accent else R.color.delivery_non_action_statistic_value
}

/** 应收收款卡的支付方式值始终使用强调色。 */
@ColorRes
internal fun resolvePendingPaymentMethodValueColor(@Suppress("UNUSED_PARAMETER") paymentMethodType: String): Int {
    return R.color.accent
}

/** 根据真实支付方式把“查看”入口归一为取码或查看支付信息；未配置和现金只需要后者。 */
internal fun PendingPaymentCustomer.resolvePaymentDetailsType(): PendingPaymentDetailsType {
    // Any type outside the set, including blank or unknown strings and "CASH", falls to
    // PAYMENT_INFORMATION.
    return if (paymentMethodType in PAYMENT_CODE_METHOD_TYPES) PendingPaymentDetailsType.PAYMENT_CODE
    else PendingPaymentDetailsType.PAYMENT_INFORMATION
}

/** 固定卡片操作的视觉顺序；现金支付不显示查看支付入口。 */
internal fun PendingPaymentCustomer.visibleCardActions(): List<PendingPaymentCustomerAction> {
    return buildList {
        add(PendingPaymentCustomerAction.RECORD_LEDGER)
        add(PendingPaymentCustomerAction.VIEW_ACCOUNT)
        // For example, "WECHAT" yields ledger, account, payment and confirm, while "CASH" yields
        // only ledger, account and confirm.
        if (paymentMethodType != CASH_PAYMENT_METHOD_TYPE) add(PendingPaymentCustomerAction.VIEW_PAYMENT)
        add(PendingPaymentCustomerAction.CONFIRM_PAYMENT)
    }
}

/** 门店客户页不允许查看支付详情时，移除对应的卡片按钮。 */
internal fun PendingPaymentCustomer.visibleStoreCollectionActions(
    allowPaymentDetails: Boolean,
): List<PendingPaymentCustomerAction> = visibleCardActions()
    .filterNot { !allowPaymentDetails && it == PendingPaymentCustomerAction.VIEW_PAYMENT }

/** 把卡片操作映射为图标；其余操作不得出现在卡片底部操作栏。 */
@DrawableRes
internal fun resolvePendingPaymentActionIcon(
    action: PendingPaymentCustomerAction,
    detailsType: PendingPaymentDetailsType,
): Int = when (action) {
    PendingPaymentCustomerAction.RECORD_LEDGER -> R.drawable.ic_ledger_add
    PendingPaymentCustomerAction.VIEW_ACCOUNT -> R.drawable.ic_customer_record
    PendingPaymentCustomerAction.VIEW_PAYMENT -> when (detailsType) {
        PendingPaymentDetailsType.PAYMENT_CODE -> R.drawable.ic_payment_qr_code
        PendingPaymentDetailsType.PAYMENT_INFORMATION -> R.drawable.ic_customer_view
    }
    // Any action without its own branch throws IllegalStateException through error().
    PendingPaymentCustomerAction.CONFIRM_PAYMENT -> R.drawable.ic_closing_completed
    else ->
        error("菜单操作不得显示在卡片底部操作栏")
}
