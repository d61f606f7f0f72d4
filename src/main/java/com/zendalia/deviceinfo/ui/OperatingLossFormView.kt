/*
 * Builds a scrollable form for recording an operating loss: loss-kind buttons, a quantity field
 * above the current stock, reason chips, an occurrence time, either a reference amount or a funds
 * account, and a remark with a photo button. The selection state lives in kind, category, reason
 * and occurredAt, and only the form's own click handlers and pickers change it. Each such change
 * calls render to restyle the views and then onChanged so the owner can react, while text edits
 * only call onChanged. The owner passes stock figures in through bind, reads the fields, valueKey
 * and impact when submitting, and wraps the request with setBusy, showError and clearDraft.
 */
package com.zendalia.deviceinfo.ui

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.LossKind
import com.zendalia.deviceinfo.data.network.OperatingLossContext
import com.zendalia.deviceinfo.data.network.lossAccounts
import com.zendalia.deviceinfo.data.network.lossReasons
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

internal class OperatingLossFormView(context: Context, onPhoto: () -> Unit) : FocusedInputAwareScrollView(context) {
    private val blue get() = context.getColor(R.color.accent)
    private val navy get() = context.getColor(R.color.delivery_control_navy)

    var kind = LossKind.LOOSE; private set
    var category = "CASH"; private set
    var reason = "BROKEN"; private set
    /**
     * Truncated to whole seconds, and clearDraft resets it the same way; times picked later have
     * zero seconds because only hour and minute are chosen.
     */
    var occurredAt = Instant.now().truncatedTo(ChronoUnit.SECONDS); private set
    /**
     * Null until bind is called, so render shows "—" for stock and uses the fallback zone.
     */
    var snapshot: OperatingLossContext? = null; private set
    /**
     * Called after every state change and on every keystroke in the three text fields; the owner
     * replaces it to react to edits.
     */
    var onChanged: () -> Unit = {}

    val quantity = input("请输入", decimal = true).apply { textSize = 30f; setPadding(0, 0, 0, 0) }
    val reference = input("选填，仅作参考", decimal = true).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    /**
     * Overrides the single-line number setup from input with multi-line text, two to four lines
     * and a 320-character limit.
     */
    val remark = input("可补充损耗情况，方便日后核对", decimal = false).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 2; maxLines = 4; gravity = Gravity.TOP; filters = arrayOf(InputFilter.LengthFilter(320))
    }

    val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val types = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val reasonRow = LinearLayout(context)
    private val quantityLabel = label(14f, bold = true)
    private val unit = label(16f)
    private val stock = label(12f)
    private val noteTitle = label(14f, bold = true)
    private val dateButton = button("") { pickDate() }
    private val accountButton = button("现金  ›") {
        // Keys and values of the same map iterate in the same order, so the picked row index maps
        // back to the matching account key.
        AlertDialog.Builder(context).setTitle("资金账户").setItems(lossAccounts.values.toTypedArray()) { _, index ->
            category = lossAccounts.keys.elementAt(index); render(); onChanged()
        }.show()
    }
    private val referenceRow = row("参考损失金额", reference)
    private val accountRow = row("资金账户", accountButton)
    val photo = button("＋ 添加照片", onPhoto)
    val error = label(12f).apply { setTextColor(Color.rgb(181, 51, 51)); visibility = GONE }

    init {
        isFillViewport = false; addView(body)
        body.addView(types, LinearLayout.LayoutParams(-1, dp(context, 68)))
        // Indexed in parallel with LossKind.entries, so there must be at least as many icons as
        // kinds or icons[index] throws.
        val icons = listOf(R.drawable.ic_statistics_remaining_boxes, R.drawable.ic_inventory_loose_items,
            R.drawable.ic_empty_package_box, R.drawable.ic_action_store_balance)
        LossKind.entries.forEachIndexed { index, item ->
            types.addView(button(item.label) {
                // Switching kind resets reason to the first reason for the new kind and clears the
                // quantity, because the old number used the old unit.
                kind = item; reason = lossReasons(item).first().first; quantity.setText(""); render(); onChanged()
            }.apply {
                // The tag holds the LossKind so render can match each button to the current kind.
                textSize = 13f; tag = item
                compoundDrawablePadding = dp(context, 4)
                // mutate gives each button its own drawable state, so tinting one button in render
                // does not recolor the shared icon elsewhere.
                setCompoundDrawables(null, context.getDrawable(icons[index])!!.mutate().apply { setBounds(0, 0, dp(context, 19), dp(context, 19)) }, null, null)
            }, LinearLayout.LayoutParams(0, -1, 1f).apply { if (index > 0) marginStart = dp(context, 7) })
        }
        body.addView(quantityLabel, spaced(12))
        body.addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; background = shape(Color.WHITE, 10, true); clipToOutline = true }.apply {
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8))
                addView(quantity, LinearLayout.LayoutParams(0, dp(context, 45), 1f)); addView(unit)
            })
            addView(stock.apply { setPadding(dp(context, 14), dp(context, 9), dp(context, 14), dp(context, 9)); setBackgroundColor(Color.rgb(243, 247, 251)) }, LinearLayout.LayoutParams(-1, -2))
        }, spaced(7))
        body.addView(label(14f, bold = true).apply { text = "折损原因" }, spaced(13))
        body.addView(reasonRow, spaced(7))
        body.addView(row("发生时间", dateButton), spaced(8))
        body.addView(referenceRow); body.addView(accountRow)
        body.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(noteTitle, LinearLayout.LayoutParams(0, -2, 1f)); addView(photo, LinearLayout.LayoutParams(-2, dp(context, 38)))
        }, spaced(6))
        body.addView(remark, LinearLayout.LayoutParams(-1, -2)); body.addView(error, spaced(5))
        // Only onTextChanged does anything: every edit in the three fields notifies the owner, but
        // it does not re-render.
        val update = object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}; override fun afterTextChanged(s: Editable?) {}; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onChanged() }
        quantity.addTextChangedListener(update); reference.addTextChangedListener(update); remark.addTextChangedListener(update)
        render()
    }

    /**
     * Replaces the stock snapshot, which drives both the displayed stock and the zone used for the
     * date.
     */
    fun bind(value: OperatingLossContext?) { snapshot = value; render() }
    /**
     * Non-funds kinds use their own key; funds map the account to a balance key, e.g. category
     * "ALIPAY" gives "alipayBalance", and any unknown category falls back to "cashBalance".
     */
    fun valueKey() = if (kind != LossKind.FUNDS) kind.key else when (category) {
        "WECHAT" -> "wechatBalance"; "ALIPAY" -> "alipayBalance"; "OTHER" -> "otherBalance"; else -> "cashBalance"
    }
    fun impact(): String {
        val target = if (kind == LossKind.FUNDS) "${lossAccounts[category]}余额" else "店铺${when (kind) { LossKind.BOXES -> "整箱"; LossKind.LOOSE -> "散货"; else -> "空箱" }}"
        // A blank quantity shows "—"; e.g. kind LOOSE with quantity "12" reads as the loose stock
        // dropping by 12 in that kind's unit.
        return "登记后，${target}将减少 ${quantity.text.ifBlank { "—" }} ${kind.unit}"
    }
    /**
     * Disables or re-enables every view under body recursively, so buttons, chips and fields all
     * stop taking input while busy.
     */
    fun setBusy(value: Boolean) = enableTree(body, !value)
    fun clearDraft() {
        // Keeps kind, category and reason; only the text fields and time are reset. Each setText
        // goes through the text watcher.
        quantity.setText(""); reference.setText(""); remark.setText(""); occurredAt = Instant.now().truncatedTo(ChronoUnit.SECONDS); render()
    }
    /**
     * An empty message hides the error line, so passing "" clears it.
     */
    fun showError(message: String) { error.text = message; error.visibility = if (message.isEmpty()) GONE else VISIBLE; ensureFocusedInputVisible() }

    private fun render() {
        // Falls back to Shanghai time when the business timezone is missing or invalid.
        val zone = runCatching { ZoneId.of(snapshot?.businessTimezone ?: "Asia/Shanghai") }
            .getOrDefault(ZoneId.of("Asia/Shanghai"))
        dateButton.text = DateTimeFormatter.ofPattern("MM-dd HH:mm  ›").withZone(zone).format(occurredAt)
        quantityLabel.text = kind.quantityLabel; unit.text = kind.unit
        val target = if (kind == LossKind.FUNDS) "${lossAccounts[category]}余额" else "店铺${when (kind) { LossKind.BOXES -> "整箱"; LossKind.LOOSE -> "散货"; else -> "空箱" }}"
        // Looks up the stock with the same key valueKey gives the owner, showing "—" when there is
        // no snapshot or no entry.
        stock.text = "当前$target    ${snapshot?.values?.get(valueKey()) ?: "—"} ${kind.unit}"
        // Every child of types is a kind button built in init, so the TextView cast holds; a
        // button is active when its tag equals kind.
        for (index in 0 until types.childCount) (types.getChildAt(index) as TextView).apply {
            val active = tag == kind; background = shape(if (active) blue else Color.WHITE, 8, true)
            setTextColor(if (active) Color.WHITE else navy); compoundDrawables.forEach { it?.setTint(if (active) Color.WHITE else blue) }
            isSelected = active
        }
        // The reason chips are rebuilt on each render because their styling depends on reason and
        // their set depends on kind.
        reasonRow.removeAllViews()
        lossReasons(kind).forEachIndexed { index, (value, label) ->
            reasonRow.addView(button(label) { reason = value; render(); onChanged() }.apply {
                textSize = 13f; setTextColor(if (reason == value) blue else context.getColor(R.color.secondary_text)); isSelected = reason == value
                background = shape(if (reason == value) Color.rgb(234, 243, 255) else Color.WHITE, 6, true).apply { setStroke(dp(context, 1), if (reason == value) blue else Color.rgb(216, 228, 239)) }
            }, LinearLayout.LayoutParams(0, dp(context, 38), 1f).apply { if (index > 0) marginStart = dp(context, 7) })
        }
        // Funds losses show the account picker instead of the reference amount; the other kinds
        // show the reference amount only.
        referenceRow.visibility = if (kind == LossKind.FUNDS) GONE else VISIBLE
        accountRow.visibility = if (kind == LossKind.FUNDS) VISIBLE else GONE
        accountButton.text = "${lossAccounts[category]}  ›"
        // Only the label marks the remark as required for reason "OTHER"; render itself does not
        // enforce it.
        noteTitle.text = "备注  ${if (reason == "OTHER") "必填" else "选填"}"
    }

    private fun pickDate() {
        val zone = runCatching { ZoneId.of(snapshot?.businessTimezone ?: "Asia/Shanghai") }
            .getOrDefault(ZoneId.of("Asia/Shanghai"))
        val current = occurredAt.atZone(zone)
        // Chains a time picker after the date picker. The date picker's month is zero-based, so
        // picked month index 2 becomes month 3 and the current monthValue is passed minus one.
        DatePickerDialog(context, { _, y, m, d ->
            TimePickerDialog(context, { _, h, min ->
                occurredAt = LocalDateTime.of(y, m + 1, d, h, min).atZone(zone).toInstant(); render(); onChanged()
            }, current.hour, current.minute, true).showWithOutsideInputKeyboardDismissal()
        }, current.year, current.monthValue - 1, current.dayOfMonth).apply {
            // Stops dates after today from being chosen.
            datePicker.maxDate = System.currentTimeMillis()
        }.showWithOutsideInputKeyboardDismissal()
    }

    /**
     * A fixed 112dp title on the left, with the control filling the remaining width at 48dp high.
     */
    private fun row(title: String, control: View) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(context, 50)
        addView(label(14f).apply { text = title }, LinearLayout.LayoutParams(dp(context, 112), -2))
        addView(control, LinearLayout.LayoutParams(0, dp(context, 48), 1f))
    }
    /**
     * Width -1 and height -2 mean match parent and wrap content; top is a margin in dp.
     */
    private fun spaced(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, top) }
    private fun label(size: Float, bold: Boolean = false) = TextView(context).apply { textSize = size; setTextColor(navy); if (bold) setTypeface(typeface, Typeface.BOLD) }
    /**
     * Clickable TextView styled as a text button; disabling it through enableTree stops its
     * clicks.
     */
    private fun button(text: String, action: () -> Unit) = TextView(context).apply { this.text = text; textSize = 14f; setTextColor(blue); gravity = Gravity.CENTER; minimumHeight = dp(context, 38); isClickable = true; setOnClickListener { action() } }
    /**
     * Number fields are single-line, decimal-capable and limited to 12 characters; text fields are
     * limited to 320.
     */
    private fun input(hintText: String, decimal: Boolean) = EditText(context).apply {
        hint = hintText; textSize = 14f; setTextColor(navy); setHintTextColor(context.getColor(R.color.secondary_text)); background = null; setPadding(0, dp(context, 5), 0, dp(context, 5)); isSingleLine = decimal
        inputType = if (decimal) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_CLASS_TEXT
        filters = arrayOf(InputFilter.LengthFilter(if (decimal) 12 else 320))
    }
    private fun shape(color: Int, r: Int, border: Boolean) = GradientDrawable().apply { setColor(color); cornerRadius = dp(context, r).toFloat(); if (border) setStroke(dp(context, 1), Color.rgb(216, 228, 239)) }
    /**
     * Recurses depth-first so nested rows and their children get the same enabled state.
     */
    private fun enableTree(view: View, enabled: Boolean) { view.isEnabled = enabled; if (view is ViewGroup) for (index in 0 until view.childCount) enableTree(view.getChildAt(index), enabled) }
}
