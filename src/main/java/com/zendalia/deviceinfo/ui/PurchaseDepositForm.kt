/*
 * Builds the form block for adding to or deducting from a deposit against a payable amount. The
 * allowed maximum is computed once at construction. An EditText is paired with a
 * DeliveryNumberDrawer keypad. Every text change clears the error, rewrites the live summary and
 * refreshes the drawer. Properties initialise in declaration order, so `input` exists before
 * `root` and `drawer` use it, and `init` fills the summary last. validate() is the gate before an
 * amount is used.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.math.BigDecimal

internal class PurchaseDepositForm(
    private val context: Context,
    private val payable: BigDecimal,
    private val deposit: BigDecimal,
    cash: BigDecimal,
    private val deduct: Boolean,
    private val enabled: Boolean,
    private val resize: () -> Unit
) {
    private val title = if (deduct) "扣除押金" else "添加押金"
    /**
     * In deduct mode: deposit 50, cash 120 and payable 100 give cash−payable = 20, so the maximum
     * is 20. In add mode: payable 30 and deposit 999999990 leave room 9.99, so the maximum is
     * 9.99. The result is never negative.
     */
    val maximum: BigDecimal = (
        if (deduct) {
            deposit
                .coerceAtLeast(BigDecimal.ZERO)
                .coerceAtMost(cash.subtract(payable).coerceAtLeast(BigDecimal.ZERO))
                .coerceAtMost(BigDecimal("999999999.99").subtract(payable))
        } else {
            payable.coerceAtMost(BigDecimal("999999999.99").subtract(deposit))
        }
        ).coerceAtLeast(BigDecimal.ZERO)

    val input = EditText(context).apply {
        tag = "purchase.deposit.amount"
        // There is no signed flag, so the keyboard offers no minus sign.
        inputType =
            InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_FLAG_DECIMAL
        isSingleLine = true
        // Twelve characters fit nine integer digits, the point and two decimals.
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(12))
        // 获得焦点时全选已有金额
        setSelectAllOnFocus(true)
        hint = "请输入本次金额"
        textSize = 22f
        background = createCustomerEditInputBackground(context, true)
        setTextColor(context.getColor(R.color.primary_text))
        setPadding(context.dp(12), 0, context.dp(12), 0)
    }

    private val summary = TextView(context).apply {
        tag = "purchase.deposit.summary"
        textSize = 14f
        setTextColor(context.getColor(R.color.secondary_text))
    }

    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context).apply {
            text = context.getString(R.string.purchase_deposit_field_label, title)
            setTextColor(context.getColor(R.color.primary_text))
        })
        addView(input, LinearLayout.LayoutParams(-1, context.dp(54)).apply { topMargin = context.dp(7) })
        addView(summary, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(12) })
    }
    val drawer = DeliveryNumberDrawer(
        context,
        listOf(input),
        { "本次$title" },
        {
            // The accent surface is used only when the callback argument is non-null and the form
            // is enabled; otherwise the plain card surface is used.
            input.background = BusinessVisualStyle.createSurface(
                context,
                if (it != null && enabled) R.color.delivery_remark_info_background else R.color.card_background,
                10,
                if (it != null && enabled) R.color.accent else R.color.page_section_divider
            )
        },
        resize,
        emptySet(),
        { "元" }
    ).apply {
        // The keypad follows `enabled`, which also decides whether a failed validate() reopens it.
        setBuiltInKeyboardEnabled(enabled)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Clears the previous warning as soon as the user edits the value.
                input.error = null
                refreshSummary()
                refresh()
            }
        })
    }

    /**
     * Runs after every property initialiser, so the first summary already shows the computed
     * maximum.
     */
    init {
        refreshSummary()
    }

    /**
     * Values like "12.345" or ".5" fail the pattern. A zero value passes the pattern but fails the
     * > 0 check. With maximum 20, "20.00" passes and "20.01" fails.
     */
    fun validate(): Boolean {
        val value = input.text.toString().trim()
        val amount = value
            .takeIf { Regex("^[0-9]{1,9}(\\.[0-9]{1,2})?$").matches(it) }
            ?.toBigDecimalOrNull()
        if (amount != null && amount > BigDecimal.ZERO && amount <= maximum) return true
        showPurchaseInputWarning(
            input,
            "请输入大于0且不超过 ¥${maximum.toPurchaseMoneyText()} 的金额，最多两位小数",
            { if (enabled) drawer.open(input) },
            resize
        )
        return false
    }

    fun refreshSummary() {
        // A blank or unparseable value counts as zero here, without the validate() pattern.
        val amount = input.text.toString().toBigDecimalOrNull() ?: BigDecimal.ZERO
        // Deduct mode with payable 100, deposit 50 and amount 20 shows payable 120 and deposit 30.
        // Add mode with amount 10 shows payable 90 and deposit 60.
        val delta = if (deduct) amount.negate() else amount
        // Out-of-range amounts show "—" instead of projected totals.
        val valid = amount >= BigDecimal.ZERO && amount <= maximum
        summary.text = context.getString(
            R.string.purchase_deposit_live_summary,
            payable.toPurchaseMoneyText(),
            if (valid) "¥" + payable.subtract(delta).toPurchaseMoneyText() else "—",
            deposit.toPurchaseMoneyText(),
            if (valid) "¥" + deposit.add(delta).toPurchaseMoneyText() else "—",
            title,
            maximum.toPurchaseMoneyText(),
            if (deduct) "（受可用随车现金限制）" else ""
        )
    }
}
