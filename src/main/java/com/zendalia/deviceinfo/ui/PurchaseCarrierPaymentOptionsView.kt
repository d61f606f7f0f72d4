/*
 * Builds a hidden horizontal strip of equal-width action buttons, one per payment option entry,
 * for a single pending-payment customer. Amount and deposit buttons only forward to the caller's
 * callbacks, while cancel opens a confirmation panel built here. toggle shows or hides the strip
 * and keeps the external trigger's icon and accessibility text in step with it. At most one panel
 * is tracked in preview; it is cleared when the panel closes and dismissed when this view leaves
 * the window.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zendalia.deviceinfo.R

/**
 * 采购页待支付车号的操作选项条。
 */
@SuppressLint("ViewConstructor")
internal class PurchaseCarrierPaymentOptionsView(
    context: Context,
    private val customer: PurchasePendingPaymentCustomer,
    private val onDeposit: (Boolean) -> Unit = { },
    private val onModifyPayment: () -> Unit,
) : LinearLayout(context) {
    // Holds the currently open panel so a second tap cannot stack another one; null means no panel
    // is tracked.
    private var preview: ManagedDeliveryProfilePanels? = null

    init {
        orientation = HORIZONTAL
        tag = "purchase.carrier.options"
        // Starts collapsed; only toggle makes the strip visible.
        visibility = GONE
        setPadding(0, dp(7), 0, dp(4))
        // One button per enum entry in declaration order, so adding an entry adds a button and
        // also requires a branch in the click handler below.
        PurchaseCarrierPaymentOption.entries.forEach { option ->
            val action = TextView(context).apply {
                text = title(option)
                textSize = 12f
                gravity = Gravity.CENTER
                minHeight = dp(44)
                setPadding(dp(2), dp(5), dp(2), dp(5))
                setTextIsSelectable(false)
                isLongClickable = false
                isFocusable = true
                tag = "purchase.carrier.option.${option.key}"
                setTextColor(
                    context.getColor(
                        if (option == PurchaseCarrierPaymentOption.CANCEL) {
                            R.color.action_stop
                        } else {
                            R.color.accent
                        },
                    ),
                )
                background = BusinessVisualStyle.createSurface(
                    context,
                    R.color.delivery_page_background,
                    cornerRadiusDp = 6,
                )
                // Deposit uses one callback with a flag: false for adding, true for deducting.
                setOnClickListener {
                    when (option) {
                        PurchaseCarrierPaymentOption.AMOUNT -> onModifyPayment()
                        PurchaseCarrierPaymentOption.ADD_DEPOSIT -> onDeposit(false)
                        PurchaseCarrierPaymentOption.DEDUCT_DEPOSIT -> onDeposit(true)
                        PurchaseCarrierPaymentOption.CANCEL -> openPreview(option)
                    }
                }
            }
            addView(
                action,
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                    // childCount is read before addView, so the first button gets no start margin
                    // and each later one gets 6dp, e.g. four buttons give three gaps.
                    if (childCount > 0) marginStart = dp(6)
                },
            )
        }
    }

    fun toggle(more: TextView) {
        // Flips between VISIBLE and GONE; the checks below read the new state, so the icon and
        // description describe the result of this tap.
        visibility = if (visibility == VISIBLE) GONE else VISIBLE
        more.contentDescription = context.getString(
            if (visibility == VISIBLE) {
                R.string.purchase_carrier_options_expanded
            } else {
                R.string.purchase_carrier_options_collapsed
            },
        )
        val iconRes = if (visibility == VISIBLE) {
            R.drawable.ic_receivable_chevron_up
        } else {
            R.drawable.ic_receivable_layout_grid
        }
        // mutate gives this drawable its own state, so tinting it does not change other users of
        // the same resource.
        val icon = context.getDrawable(iconRes)?.mutate()
        icon?.setTint(context.getColor(R.color.secondary_text))
        icon?.setBounds(0, 0, dp(16), dp(16))
        more.setCompoundDrawablesRelative(icon, null, null, null)
    }

    private fun title(option: PurchaseCarrierPaymentOption): String =
        context.getString(
            if (option == PurchaseCarrierPaymentOption.CANCEL && customer.isReceiptPayment) {
                R.string.purchase_carrier_cancel_payment
            } else {
                option.title
            },
        )

    private fun openPreview(option: PurchaseCarrierPaymentOption) {
        // Ignores the call while a tracked panel is still showing.
        if (preview?.isShowing == true) return
        ManagedDeliveryProfilePanels(context) { }.also { panels ->
            preview = panels
            panels.alwaysShowSaveActions = true
            panels.primaryTitle = context.getString(R.string.purchase_carrier_preview_done)
            val content = LinearLayout(context).apply {
                orientation = VERTICAL
                tag = "purchase.carrier.preview"
            }
            val amountInput = EditText(context).apply {
                tag = "purchase.carrier.preview.amount"
                // Allows digits with a decimal point, capped at 12 characters by the filter below.
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                isSingleLine = true
                filters = arrayOf(InputFilter.LengthFilter(12))
                setSelectAllOnFocus(true)
                hint = context.getString(R.string.purchase_carrier_preview_amount_hint)
                setTextColor(context.getColor(R.color.primary_text))
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = createCustomerEditInputBackground(context, editable = true)
                // Only the amount option starts with the current prepayment amount filled in;
                // otherwise the field starts empty with a hint.
                if (option == PurchaseCarrierPaymentOption.AMOUNT) {
                    setText(customer.prepaymentAmount.toPurchaseMoneyText())
                }
            }
            // Cancel shows only a question naming the payment kind; the other options show the
            // original amount, a label and the input field.
            if (option == PurchaseCarrierPaymentOption.CANCEL) {
                content.addView(label(context.getString(
                    R.string.purchase_carrier_preview_cancel_question,
                    context.getString(
                        if (customer.isReceiptPayment) {
                            R.string.purchase_payment_receipt_short
                        } else {
                            R.string.purchase_pending_payment_badge
                        },
                    ),
                )))
            } else {
                content.addView(label(context.getString(
                    R.string.purchase_carrier_preview_original_amount,
                    customer.prepaymentAmount.toPurchaseMoneyText(),
                )))
                content.addView(label(context.getString(R.string.purchase_carrier_preview_amount_label)).apply {
                    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dp(14)
                    }
                })
                content.addView(amountInput, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(7)
                })
            }
            content.addView(label(context.getString(R.string.purchase_carrier_preview_note)).apply {
                textSize = 12f
                setTextColor(context.getColor(R.color.secondary_text))
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(14)
                }
            })
            // Clearing the reference on close lets the next tap open a new panel.
            panels.onClosed = { preview = null }
            panels.editor(
                title = title(option),
                name = customer.customerName,
                content = content,
                validate = validation@{
                    // Cancel has no input, so it always passes validation.
                    if (option == PurchaseCarrierPaymentOption.CANCEL) return@validation true
                    val value = amountInput.text.toString().trim()
                    // Requires whole digits with at most two decimals and a value above zero:
                    // "12.5" passes, "1.234" fails the pattern and "0.00" fails the comparison.
                    val valid = value.matches(Regex("\\d+(\\.\\d{1,2})?")) &&
                        (value.toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO) > java.math.BigDecimal.ZERO
                    if (!valid) {
                        panels.validationError(context.getString(R.string.purchase_carrier_preview_amount_error))
                        // Moves focus to the field so the user can correct it right away.
                        amountInput.requestFocus()
                    }
                    valid
                },
                completed = {
                    panels.finishSaving(Result.success(Unit))
                    Toast.makeText(
                        context,
                        context.getString(R.string.purchase_carrier_preview_result, title(option)),
                        Toast.LENGTH_LONG,
                    ).show()
                },
            )
            panels.setChanged(true)
        }
    }

    override fun onDetachedFromWindow() {
        // Dismisses any open panel before detaching so it does not outlive this view.
        preview?.dismiss()
        super.onDetachedFromWindow()
    }

    private fun label(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 14f
        setTextColor(context.getColor(R.color.primary_text))
    }

    // Converts density-independent pixels to pixels through the context's dp extension.
    private fun dp(value: Int): Int = context.dp(value)
}
