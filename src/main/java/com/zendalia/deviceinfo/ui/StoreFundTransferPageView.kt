/*
 * Builds a scrollable fund transfer form in code: a toolbar with a balances action and a refresh
 * action, a status line, a card for choosing the source and target fund categories, an amount
 * field and a remark field. Data arrives through bind, which stores the payload, hides the status
 * line and redraws both spinner rows so each shows its category's balance. invalidateSnapshot
 * reverts those rows to the unknown-balance text. Callers read from, to and the inputs, and use
 * setBusy and clearDraft around a submission. The two callback properties are plain fields that
 * callers assign after construction.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.Spinner
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.FundTransferContextPayload

import java.math.BigDecimal

class StoreFundTransferPageView(
    context: Context,
    onRetry: () -> Unit,
) : FocusedInputAwareScrollView(context) {
    /**
     * The spinner rows read this each time they are drawn. Null means no payload is loaded, and
     * the rows then show the unknown-balance text. Only bind and invalidateSnapshot change it.
     */
    var snapshot: FundTransferContextPayload? = null
        private set
    val fromInput = selector(R.string.fund_transfer_from)
    /**
     * Starts on the second category so that source and target differ by default, which needs at
     * least two FundCategory entries. clearDraft restores the same 0 and 1 pair.
     */
    val toInput = selector(R.string.fund_transfer_to).apply { setSelection(1) }
    val amountInput = input(R.string.fund_transfer_amount, true)
    val remarkInput = input(R.string.fund_transfer_remark, false)
    private val status = text(R.string.fund_transfer_loading)
    /**
     * The lambda reads onBalancesRequested at click time, so a handler assigned after construction
     * is still used. Retry, by contrast, keeps the onRetry passed to the constructor.
     */
    private val balancesButton = toolbarAction(
        R.string.fund_transfer_all_balances,
        R.drawable.ic_customer_filter_dropdown,
    ) { onBalancesRequested() }
    private val retry = toolbarAction(
        R.string.fund_transfer_refresh,
        R.drawable.ic_action_refresh,
        onRetry,
    )

    var onBalancesRequested: () -> Unit = {}
    var onSnapshotChanged: () -> Unit = {}
    /**
     * A spinner position maps back to a category because the adapter's items are built from
     * FundCategory.entries in the same order, so position 1 gives entries[1].
     */
    val from: FundCategory get() = FundCategory.entries[fromInput.selectedItemPosition]
    val to: FundCategory get() = FundCategory.entries[toInput.selectedItemPosition]

    init {
        isFillViewport = false
        isVerticalScrollBarEnabled = false
        setPadding(0, 0, 0, dp(8))
        val page = column()
        val toolbar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(balancesButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)))
            // A weighted zero-width spacer pushes the refresh action to the far end of the
            // toolbar.
            addView(
                Space(context),
                LinearLayout.LayoutParams(0, 1, 1f),
            )
            addView(retry, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)))
        }
        page.addView(toolbar)
        // Holds the loading text until bind hides it, and showFailure reuses it for error
        // messages.
        page.addView(status, spaced(4))

        val flowRail = FundTransferFlowRail(context)
        val routeCard = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(4), dp(10), dp(4))
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                12,
                R.color.page_section_divider,
            )
            // The rail sits beside the two route rows as a fixed strip 22 dp wide and 132 dp tall.
            addView(
                flowRail,
                LinearLayout.LayoutParams(dp(22), dp(132)),
            )
            addView(
                column().apply {
                    addView(routeRow(R.string.fund_transfer_out_label, fromInput))
                    addView(View(context).apply {
                        setBackgroundColor(context.getColor(R.color.page_section_divider))
                    }, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(1),
                    ))
                    addView(routeRow(R.string.fund_transfer_in_label, toInput))
                },
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                ),
            )
        }
        page.addView(routeCard, spaced(10))
        page.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), 0, dp(8), 0)
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.delivery_page_background,
                10,
            )
            addView(text(R.string.fund_transfer_amount_label, true))
            addView(
                textValue("¥").apply { textSize = 19f },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginStart = dp(12) },
            )
            addView(
                amountInput,
                LinearLayout.LayoutParams(0, dp(54), 1f),
            )
        }, spaced(10))
        // -1 is MATCH_PARENT, and the fixed 58 dp height holds the multi-line remark field.
        page.addView(remarkInput, LinearLayout.LayoutParams(-1, dp(58)).apply { topMargin = dp(10) })
        page.addView(text(R.string.fund_transfer_sheet_help).apply { textSize = 12f }, spaced(10))
        addView(page)
    }

    /**
     * Order matters here. snapshot is set before the spinners are redrawn so their rows pick up
     * the new balances, and onSnapshotChanged runs last so listeners see the new state.
     */
    fun bind(value: FundTransferContextPayload) {
        snapshot = value
        status.visibility = View.GONE
        updateSelectors()
        onSnapshotChanged()
    }
    /**
     * Only shows the message. Any loaded snapshot and its balances stay in place.
     */
    fun showFailure(message: String) { status.text = message; status.visibility = View.VISIBLE }
    /**
     * The rows fall back to the unknown-balance text, and listeners are notified after the redraw.
     */
    fun invalidateSnapshot() { snapshot = null; updateSelectors(); onSnapshotChanged() }
    /**
     * Disables and fades every control while a request runs. Because routeRow checks isEnabled, a
     * disabled spinner also ignores taps on its whole row.
     */
    fun setBusy(busy: Boolean) {
        listOf(fromInput, toInput, amountInput, remarkInput, retry, balancesButton).forEach {
            it.isEnabled = !busy
            it.alpha = if (busy) 0.55f else 1f
        }
    }
    /**
     * Resets the form for a new transfer without touching the snapshot. Clearing the error removes
     * any validation message left on the amount field.
     */
    fun clearDraft() {
        amountInput.text.clear()
        amountInput.error = null
        remarkInput.text.clear()
        fromInput.setSelection(0)
        toInput.setSelection(1)
    }

    // Redraws the spinner rows so they pick up the current balances.
    private fun updateSelectors() {
        // ArrayAdapter extends BaseAdapter, so the cast holds for the adapters built by selector.
        listOf(fromInput, toInput).forEach { spinner -> (spinner.adapter as BaseAdapter).notifyDataSetChanged() }
    }

    private fun selector(label: Int) = Spinner(context).apply {
        contentDescription = context.getString(label)
        // Only the closed spinner uses the custom row below. The dropdown list keeps the platform
        // layout and shows just the label strings passed here.
        adapter = object : ArrayAdapter<String>(
            context,
            android.R.layout.simple_spinner_item,
            FundCategory.entries.map { context.getString(it.labelRes) },
        ) {
            // Builds a fresh row on every call and ignores convertView, so each redraw reads the
            // current snapshot.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val category = FundCategory.entries[position]
                return LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        categoryIcon(category),
                        LinearLayout.LayoutParams(dp(28), dp(28)).apply { marginEnd = dp(10) },
                    )
                    addView(
                        column().apply {
                            addView(text(category.labelRes, true).apply { textSize = 17f })
                            addView(
                                textValue(
                                    snapshot?.let {
                                        // setScale(2) gives two decimals, so a balance of 5
                                        // appears as 5.00 and 12.5 as 12.50.
                                        context.getString(
                                            R.string.fund_transfer_balance_value,
                                            category.balance(it).setScale(2).toPlainString(),
                                        )
                                    } ?: context.getString(R.string.fund_transfer_balance_unknown),
                                ).apply { textSize = 12f },
                            )
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    addView(
                        ImageView(context).apply {
                            setImageResource(R.drawable.ic_navigation_chevron_right)
                            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        },
                        LinearLayout.LayoutParams(dp(18), dp(18)),
                    )
                }
            }
        }.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        background = null
        setPadding(dp(6), 0, 0, 0)
    }

    /**
     * The payment categories reuse the shared grid icons. Every other category gets a tinted glyph
     * on a rounded square, accent-coloured for CASH and grey otherwise.
     */
    private fun categoryIcon(category: FundCategory): View = when (category) {
        FundCategory.WECHAT -> createPaymentGridIcon(context, PaymentGridIcon.WECHAT)
        FundCategory.ALIPAY -> createPaymentGridIcon(context, PaymentGridIcon.ALIPAY)
        else -> ImageView(context).apply {
            setImageResource(
                if (category == FundCategory.CASH) R.drawable.ic_action_store_balance
                else R.drawable.ic_todo_money_bag,
            )
            // Using the card background colour as the tint makes the glyph contrast with the
            // filled square behind it.
            imageTintList = ColorStateList.valueOf(context.getColor(R.color.card_background))
            background = BusinessVisualStyle.createSurface(
                context,
                if (category == FundCategory.CASH) {
                    R.color.store_balance_shipment_accent
                } else {
                    R.color.secondary_text
                },
                7,
            )
            setPadding(dp(4), dp(4), dp(4), dp(4))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    private fun routeRow(label: Int, spinner: Spinner) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(text(label, true), LinearLayout.LayoutParams(dp(46), ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(spinner, LinearLayout.LayoutParams(0, dp(68), 1f))
        // Lets a tap on the label part of the row open the spinner too, unless setBusy has
        // disabled it.
        setOnClickListener { if (spinner.isEnabled) spinner.performClick() }
    }

    private fun input(label: Int, money: Boolean) = EditText(context).apply {
        setHint(if (money) R.string.fund_transfer_amount_hint else R.string.fund_transfer_remark_hint)
        contentDescription = context.getString(label)
        // The amount accepts only digits and a decimal point, while the remark is free multi-line
        // text.
        inputType = if (money) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        setSingleLine(money)
        // Caps the amount at 12 characters, enough for the nine integer digits, the point and the
        // two decimals that fundTransferValidation accepts. Remarks stop at 160.
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(if (money) 12 else 160))
        textSize = if (money) 23f else 14f
        if (money) {
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            // Next moves focus on from the amount, while the remark offers no editor action.
            imeOptions = EditorInfo.IME_ACTION_NEXT
        } else {
            gravity = Gravity.TOP or Gravity.START
            imeOptions = EditorInfo.IME_ACTION_NONE
        }
        setTextColor(context.getColor(R.color.primary_text))
        setHintTextColor(context.getColor(R.color.secondary_text))
        setPadding(dp(12), dp(8), dp(12), dp(8))
        background = BusinessVisualStyle.createSurface(context, R.color.delivery_page_background, 10)
    }

    /**
     * Builds full-width row params with a top margin in dp, 16 unless another gap is given.
     */
    private fun spaced(gap: Int = 16) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(gap) }

    private fun toolbarAction(label: Int, icon: Int, action: () -> Unit) = text(label, true).apply {
        gravity = Gravity.CENTER
        textSize = 13f
        setPadding(dp(10), 0, dp(10), 0)
        background = BusinessVisualStyle.createClickableSurface(
            context,
            R.color.delivery_page_background,
            10,
        )
        // The drawable is sized explicitly because compound drawables are drawn at their bounds. A
        // missing drawable leaves the label without an icon.
        val drawable = context.getDrawable(icon)?.apply {
            setBounds(0, 0, dp(16), dp(16))
            setTint(context.getColor(R.color.secondary_text))
        }
        setCompoundDrawablesRelative(null, null, drawable, null)
        compoundDrawablePadding = dp(6)
        setOnClickListener { action() }
    }

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Bold labels switch to the primary text colour, while plain ones keep textValue's secondary
     * colour.
     */
    private fun text(id: Int, bold: Boolean = false) = textValue(context.getString(id)).apply {
        if (bold) {
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }
    }
    private fun textValue(value: String) = TextView(context).apply {
        text = value
        textSize = 14f
        setTextColor(context.getColor(R.color.secondary_text))
        setLineSpacing(dp(3).toFloat(), 1f)
    }
}

/*
 * Checks a transfer draft against a loaded snapshot and returns the string resource of the first
 * problem found, or null when the transfer may proceed.
 */
fun fundTransferValidation(from: FundCategory, to: FundCategory, amount: String, snapshot: FundTransferContextPayload): Int? {
    if (from == to) return R.string.fund_transfer_same
    // Up to nine integer digits and at most two decimals.
    val value = amount.takeIf { it.matches(Regex("[0-9]{1,9}(\\.[0-9]{1,2})?")) }?.toBigDecimalOrNull()
    if (value == null || value <= BigDecimal.ZERO) return R.string.fund_transfer_invalid_amount
    if (value > from.balance(snapshot)) return R.string.fund_transfer_insufficient
    // Rejects transfers that would bring the target to one billion or more, so a target balance of
    // 999,999,990 plus 10 is refused.
    if (value + to.balance(snapshot) >= BigDecimal("1000000000")) return R.string.fund_transfer_exceeded
    return null
}
