/*
 * Decides which actions a pending-payment customer row may offer, based on its payment state and
 * method, and builds that row: the name with a badge for a receipt payment or a prepayment, the
 * method chip, the amount and released boxes, who pays, the reason a receipt came back for
 * modification, and a row of the actions this payment allows. A receipt paid in cash from the run
 * also gets a More toggle over the carrier options strip (change the amount, add or deduct a
 * deposit). Every action goes out through the onAction of the last bind, which rebuilds all
 * children.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

private const val PURCHASE_PREPAYMENT_METHOD_CASH = "CASH"

internal val PURCHASE_PREPAYMENT_METHOD_CODES = setOf("CASH", "WECHAT", "ALIPAY", "OTHER")

internal fun PurchasePendingPaymentCustomer.availableActions(): List<PurchasePendingPaymentCustomerAction> = buildList {
    // Cancel appears only for non-receipt payments whose payment information has not yet been
    // viewed.
    if (!isReceiptPayment && !paymentInformationViewed) {
        add(PurchasePendingPaymentCustomerAction.CANCEL_PAYMENT)
    }
    // Cash payments can be confirmed here unless the store pays the prepayment itself.
    if (paymentMethodCode == PURCHASE_PREPAYMENT_METHOD_CASH && prepaymentPayer != "STORE") {
        add(PurchasePendingPaymentCustomerAction.CONFIRM_PAYMENT)
    }
}

internal class PurchasePendingPaymentCustomerItem(context: Context) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        setPadding(dp(14), dp(12), dp(14), dp(10))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 8, R.color.delivery_card_border)
    }

    fun bind(
        customer: PurchasePendingPaymentCustomer,
        onAction: (PurchasePendingPaymentCustomerAction, PurchasePendingPaymentCustomer) -> Unit,
    ) {
        removeAllViews()
        addView(header(customer), matchWidthWrapHeightParams())
        addView(amountRow(customer, onAction), matchWidthWrapHeightParams().withTopMargin(dp(9)))
        addView(note(
            context.getString(
                R.string.purchase_closing_payer,
                context.getString(
                    if (customer.prepaymentPayer == "STORE") R.string.purchase_prepayment_payer_store
                    else R.string.purchase_prepayment_payer_carrier,
                ),
            ) + " · 已放空箱 ${customer.releasedEmptyBoxes} 个",
            R.color.secondary_text,
        ), matchWidthWrapHeightParams().withTopMargin(dp(5)))
        if (customer.returnedForModification) {
            addView(note(
                "${context.getString(R.string.store_payable_return_modify)}：${customer.returnReason.ifBlank { "--" }}",
                R.color.message_warning,
            ), matchWidthWrapHeightParams().withTopMargin(dp(5)))
        }
        addView(View(context).apply { setBackgroundColor(context.getColor(R.color.purchase_payable_rule)) },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).withTopMargin(dp(9)))
        val actions = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        addView(actions, matchWidthWrapHeightParams().withTopMargin(dp(4)))
        fun action(labelRes: Int?, label: String, key: PurchasePendingPaymentCustomerAction, colorRes: Int = R.color.purchase_payable_action) {
            actions.addView(button(labelRes?.let(context::getString) ?: label, colorRes) { onAction(key, customer) },
                LayoutParams(0, dp(40), 1f))
        }
        action(R.string.purchase_payment_method_change_title, "", PurchasePendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD)
        if (customer.returnedForModification) {
            action(R.string.store_payable_return_modify, "", PurchasePendingPaymentCustomerAction.MODIFY_RETURNED)
        }
        if (customer.prepaymentPayer == "STORE") {
            action(null, "查看付款", PurchasePendingPaymentCustomerAction.VIEW_PAYMENT)
        }
        customer.availableActions().forEach { key ->
            when (key) {
                PurchasePendingPaymentCustomerAction.CANCEL_PAYMENT ->
                    action(R.string.store_payable_cancel_payment, "", key, R.color.action_stop)
                else -> action(
                    if (customer.isReceiptPayment) null else R.string.store_payable_confirm_prepayment,
                    "确认付款",
                    key,
                )
            }
        }
        // The carrier options change a receipt paid in cash from the run; any other payment has none.
        if (customer.isReceiptPayment && customer.prepaymentPayer == "CARRIER" && customer.paymentMethodCode == "CASH") {
            val options = PurchaseCarrierPaymentOptionsView(
                context,
                customer,
                onDeposit = { deduct ->
                    onAction(
                        if (deduct) PurchasePendingPaymentCustomerAction.DEDUCT_DEPOSIT
                        else PurchasePendingPaymentCustomerAction.ADD_DEPOSIT,
                        customer,
                    )
                },
                onModifyPayment = { onAction(PurchasePendingPaymentCustomerAction.MODIFY_PAYMENT, customer) },
            )
            lateinit var more: TextView
            more = button(context.getString(R.string.store_payable_more), R.color.secondary_text) { options.toggle(more) }.apply {
                contentDescription = context.getString(R.string.purchase_carrier_options_collapsed)
            }
            actions.addView(more, LayoutParams(LayoutParams.WRAP_CONTENT, dp(40)))
            addView(options, matchWidthWrapHeightParams())
        }
        contentDescription = "${customer.customerName}，${customer.paymentMethod}，" +
            "${customer.prepaymentAmount.toPurchaseMoneyText()} 元，已放空箱 ${customer.releasedEmptyBoxes} 个"
    }

    private fun header(customer: PurchasePendingPaymentCustomer) = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(TextView(context).apply {
            text = customer.customerName
            textSize = 17f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(chip(
            context.getString(
                if (customer.isReceiptPayment) R.string.purchase_payment_receipt_short
                else R.string.purchase_pending_payment_badge,
            ),
            R.color.purchase_payable_other_ink,
            R.color.purchase_payable_other_fill,
        ))
    }

    // The method chip opens the method change, like the action of the same name.
    private fun amountRow(
        customer: PurchasePendingPaymentCustomer,
        onAction: (PurchasePendingPaymentCustomerAction, PurchasePendingPaymentCustomer) -> Unit,
    ) = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val (ink, fill) = when (customer.paymentMethodCode) {
            "CASH" -> R.color.purchase_payable_cash_ink to R.color.purchase_payable_cash_fill
            "WECHAT" -> R.color.purchase_payable_wechat_ink to R.color.purchase_payable_cash_fill
            else -> R.color.purchase_payable_other_ink to R.color.purchase_payable_other_fill
        }
        addView(chip(customer.paymentMethod, ink, fill).apply {
            setOnClickListener { onAction(PurchasePendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD, customer) }
        })
        addView(TextView(context).apply {
            text = context.getString(R.string.completed_balance_amount_value, customer.prepaymentAmount.toPurchaseMoneyText())
            textSize = 20f
            gravity = Gravity.END
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun chip(value: String, inkRes: Int, fillRes: Int) = TextView(context).apply {
        text = value
        textSize = 12f
        setPadding(dp(9), dp(3), dp(9), dp(3))
        setTextColor(context.getColor(inkRes))
        background = BusinessVisualStyle.createSurface(context, fillRes, 10)
    }

    private fun note(value: String, colorRes: Int) = TextView(context).apply {
        text = value
        textSize = 12f
        setTextColor(context.getColor(colorRes))
    }

    private fun button(label: String, colorRes: Int, onClick: () -> Unit) = TextView(context).apply {
        text = label
        textSize = 13f
        gravity = Gravity.CENTER
        setPadding(dp(6), 0, dp(6), 0)
        setTextColor(context.getColor(colorRes))
        background = resolveBorderlessSelectableBackground(context)
        setOnClickListener { onClick() }
    }
}
