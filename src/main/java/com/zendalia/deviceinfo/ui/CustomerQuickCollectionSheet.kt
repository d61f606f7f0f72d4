/*
 * Shows a bottom-sheet dialog that records a payment from a customer against their total debt and
 * hands a CustomerQuickCollectionRequest to the submit callback. Each edit of the amount and each
 * tap on a tag runs refresh(). refresh() works out the balance as total debt minus the amount,
 * then sets visibility, colours, enablement and button text from that balance and the busy and
 * unknown flags. confirmCollection checks the input and builds the request, going through the
 * combined-collection selector when needed. send() stores the request as frozen and marks the
 * sheet busy until the caller dismisses it or calls resultUnknown, and after that confirm
 * resubmits the frozen request unchanged. All layout updates go through resizeLater, which keeps
 * at most one pending resize task on root.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.CustomerQuickCollectionRequest
import java.math.BigDecimal
import java.util.UUID
import kotlin.math.abs

/**
 * A sheet for one customer's debt. onBottomSafeAreaVisibilityChanged receives true from showSheet
 * and false on dismiss. employee hides difference handling and requires an amount above zero.
 * names overrides or adds display labels for payment-method keys. submit receives each request,
 * including unchanged resubmissions after resultUnknown.
 */
class CustomerQuickCollectionSheet(
    context: Context,
    private val customer: CustomerSummary,
    private val storeID: String,
    private val accountID: String,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit = {},
    private val useBuiltInKeyboard: Boolean = true,
    private val paymentMethods: List<String> = listOf("CASH", "WECHAT", "ALIPAY"),
    private val employee: Boolean = false,
    private val names: Map<String, String> = emptyMap(),
    private val submit: (CustomerQuickCollectionRequest) -> Unit,
) : Dialog(context) {
    // The amount text is the only input to received(); it starts filled with the total debt at two
    // decimals, so the sheet opens as an exact settlement.
    private val amount = EditText(context)
    private val note = EditText(context)
    private val form = column()
    private val handlingArea = column().apply { tag = "settlement.handling.area" }
    private val noteArea = column()
    // Shows the signed balance after this payment, or a dash when the amount text is not a valid
    // amount.
    private val remaining = label("", 23f, true).apply { tag = "settlement.balance" }
    private val balanceHint = label("", 11f)
    private val balanceCard = column()
    private val amountFrame = LinearLayout(context)
    private val error = label("", 12f)
    // Taps are ignored while a request is in flight, so the sheet cannot close before the caller
    // reports back.
    private val cancelButton = DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) {
        if (!busy) dismiss()
    }
    private val confirm = DialogVisualStyle.createActionButton(context, R.string.dialog_button_confirm, R.color.accent, true) {
        confirmCollection()
    }
    // Refills the amount with the full debt; if the keypad is open it calls open(amount) again,
    // otherwise a focused field gets its text selected for overtyping.
    private val fullAmountButton = button("全额") {
        if (!busy && !unknown) {
            amount.setText(customer.totalDebt.setScale(2).toPlainString())
            if (numberDrawer?.isOpen == true) numberDrawer?.open(amount)
            else if (amount.hasFocus()) amount.selectAll()
        }
    }.apply { tag = "settlement.full" }
    // Each entry holds the tag key, whether it belongs to the handling group (true) or the method
    // group, and its view; refresh() restyles all of them from the current selection.
    private val choices = mutableListOf<Triple<String, Boolean, TextView>>()
    // Defaults to the first configured method, or CASH when the list is empty.
    private var method = paymentMethods.firstOrNull() ?: "CASH"
    // One of LEDGER, BREAKAGE or OTHER from the handling tags; the request carries NONE instead
    // whenever the balance is exactly zero.
    private var handling = "LEDGER"
    // True from send() until resultUnknown; it disables inputs and blocks cancel, dismiss and
    // confirm re-entry.
    private var busy = false
    // Once set it stays set: inputs stay locked so the shown values keep matching the frozen
    // request.
    private var unknown = false
    // The last request sent; when present, confirm resubmits it as is, keeping its generated ID.
    private var frozen: CustomerQuickCollectionRequest? = null
    private val panel = column()
    private val root = FrameLayout(context).apply { isFocusableInTouchMode = true }
    private val scroll = FocusedInputAwareScrollView(context, 4).apply {
        setPadding(0, 0, 0, dp(4))
        isFillViewport = false
        isVerticalScrollBarEnabled = false
    }
    private var numberDrawer: DeliveryNumberDrawer? = null
    private var imeInset = 0
    // Raw screen coordinates of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a
    // drag.
    private var pointerDownX = 0f
    private var pointerDownY = 0f
    // A single Runnable instance, so removeCallbacks in resizeLater can drop a pending copy before
    // posting again.
    private val resizeTask = Runnable { resize() }

    init {
        val header = column().apply {
            addView(label("结算收款", 20f, true))
            addView(label(customer.customerName, 13f).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(context.getColor(R.color.secondary_text))
            }, full(4))
        }
        form.addView(summaryRow(label("客户当前总欠款", 12f), label("¥${customer.totalDebt.collectionMoney()}", 23f, true))
            .apply {
                setPadding(dp(14), dp(13), dp(14), dp(13))
                background = BusinessVisualStyle.createSurface(context, R.color.quick_collection_field, 8)
            })
        form.addView(label("本次实收金额", 13f), full(14))
        amount.apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            isSingleLine = true; textSize = 25f; setSelectAllOnFocus(true); tag = "quick-collection-amount"
            setText(customer.totalDebt.setScale(2).toPlainString()); hint = "输入实收金额"; setPadding(0, 0, 0, 0)
            setBackgroundColor(Color.TRANSPARENT)
            // 19 characters is enough for the largest accepted amount, 999999999.99, with some
            // room; received() still enforces the real limit.
            filters = arrayOf(InputFilter.LengthFilter(19))
            setTextColor(context.getColor(R.color.quick_collection_ink))
        }
        amountFrame.apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(13), 0, dp(8), 0); background = BusinessVisualStyle.createSurface(context, R.color.card_background, 8, R.color.quick_collection_line)
            addView(label("¥", 22f, false))
            addView(amount, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { marginStart = dp(9) })
            addView(fullAmountButton, LinearLayout.LayoutParams(dp(44), dp(44)))
        }
        form.addView(amountFrame, LinearLayout.LayoutParams(-1, dp(60)).apply { topMargin = dp(7) })
        balanceCard.setPadding(dp(12), dp(9), dp(12), dp(9))
        val balanceLabels = column().apply {
            addView(label("结算后余额", 13f))
            addView(balanceHint, full(3))
        }
        balanceCard.addView(summaryRow(balanceLabels, remaining))
        form.addView(balanceCard, full(10))
        form.addView(label("收款方式", 13f), full(14))
        // Map plus lets entries in names replace the built-in labels for the same key and add
        // labels for new keys.
        val methodNames = mapOf(
            "CASH" to "现金",
            "WECHAT" to "微信",
            "ALIPAY" to "支付宝",
            "OTHER" to "其他",
        ) + names
        // Keys with no label are dropped, so for example COMBINED only gets a tag when names
        // provides a label for it.
        val methodItems = paymentMethods.mapNotNull { key ->
            methodNames[key]?.let { key to it }
        }
        // Rows of three: five methods give a row of three and a row of two, and the two stretch
        // wider because every tag has weight 1.
        methodItems.chunked(3).forEach { row -> form.addView(tags(row, false), full(7)) }
        handlingArea.apply {
            addView(label("差额处理", 13f))
            addView(tags(listOf("LEDGER" to "记入欠账", "BREAKAGE" to "记入折损", "OTHER" to "不记欠帐"), true), full(7))
        }
        note.apply { isSingleLine = true; hint = "补充说明（选填）"; textSize = 14f; tag = "quick-collection-remark"; inputType = InputType.TYPE_CLASS_TEXT; filters = arrayOf(InputFilter.LengthFilter(300))
            setPadding(dp(12), 0, dp(12), 0); background = BusinessVisualStyle.createSurface(context, R.color.card_background, 8, R.color.delivery_card_border)
            // Focusing the remark field hides the number keypad, so only one input surface is
            // active at a time.
            setOnFocusChangeListener { _, focused -> if (focused) numberDrawer?.hide() }
        }
        noteArea.addView(note, LinearLayout.LayoutParams(-1, dp(44)))
        handlingArea.addView(noteArea, full(9)); form.addView(handlingArea, full(14))
        error.apply { setTextColor(context.getColor(R.color.message_warning)); visibility = View.GONE }
        form.addView(error, full(9))
        scroll.addView(form)
        val actions = LinearLayout(context).apply {
            addView(cancelButton, LinearLayout.LayoutParams(0, dp(50), 1f))
            addView(confirm, LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginStart = dp(12) })
        }
        panel.apply { setPadding(dp(18), dp(8), dp(18), dp(12))
            background = BusinessVisualStyle.createBottomSheetBackground(context, 22); tag = "quick-collection-dialog"; isClickable = true
            addView(View(context).apply { background = BusinessVisualStyle.createSurface(context, R.color.dialog_secondary_border, 2) }, LinearLayout.LayoutParams(dp(42), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            addView(header, full(14)); addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        // The keypad edits only the amount field; its field callback outlines the amount frame in
        // the accent colour while active and, after layout, scrolls the frame into view.
        numberDrawer = DeliveryNumberDrawer(
            context, listOf(amount), { "本次实收" },
            { field -> amountFrame.background = BusinessVisualStyle.createSurface(context, R.color.card_background, 8, if (field != null) R.color.accent else R.color.quick_collection_line)
                if (field != null) scroll.post { amountFrame.requestRectangleOnScreen(Rect(0, 0, amountFrame.width, amountFrame.height), true) } },
            { resizeLater() },
            emptySet(),
            { "元" },
            { customer.totalDebt.setScale(2).toPlainString() },
        ).also { drawer ->
            drawer.setBuiltInKeyboardEnabled(useBuiltInKeyboard)
            panel.addView(drawer.root, full(8))
        }
        panel.addView(actions, full(12))
        // Any edit clears a stale error message and recomputes the balance and keypad state
        // immediately.
        amount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                error.visibility = View.GONE; refresh(); numberDrawer?.refresh()
            }
            override fun afterTextChanged(text: Editable?) = Unit
        })
        root.apply {
            // Tapping the dimmed backdrop closes the sheet unless busy; the panel is clickable, so
            // taps inside it do not reach this listener.
            setBackgroundColor(Color.argb(92, 16, 42, 67)); setOnClickListener { if (!busy) dismiss() }
            addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The root fills the window and handles outside taps itself, so the dialog's own
        // outside-touch cancel is turned off.
        setContentView(root); setCanceledOnTouchOutside(false)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The system keyboard stays hidden at start because the amount uses the built-in
            // keypad; adjust-resize lets the remark field's keyboard shrink the window.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
            // The reported keyboard inset is stored for resize() and triggers a layout pass.
            configureBottomSheetSafeArea(this, root, panel, dp(12)) { inset ->
                imeInset = inset
                resizeLater()
            }
        }
        // Drops any pending resize so it cannot run after dismissal, and reports the safe area as
        // hidden.
        setOnDismissListener {
            root.removeCallbacks(resizeTask)
            onBottomSafeAreaVisibilityChanged(false)
        }
        // Only size changes, not moves, schedule a resize, for both the root and the form.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                resizeLater()
            }
        }
        form.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                resizeLater()
            }
        }
        // Fills the balance display for the prefilled amount; its resizeLater call does nothing
        // yet because the dialog is not showing.
        refresh()
    }

    // Use this instead of show(): the window size, gravity and padding can only be set once the
    // window exists after show().
    fun showSheet() {
        show()
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle(this)
        }
        root.requestFocus()
        root.requestApplyInsets()
        resizeLater()
        onBottomSafeAreaVisibilityChanged(true)
    }

    // Back press: ignored while busy; an open keypad is closed first, and only the next back press
    // cancels the sheet.
    override fun cancel() {
        if (busy) return
        if (numberDrawer?.isOpen == true) numberDrawer?.hide()
        else super.cancel()
    }

    // A tap (not a drag) outside the amount field and the keypad closes the open keypad.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) { pointerDownX = event.rawX; pointerDownY = event.rawY }
        if (event.actionMasked == MotionEvent.ACTION_UP && numberDrawer?.isOpen == true) {
            // Movement of 8dp or more in either axis counts as a drag and leaves the keypad open.
            val dragged = abs(event.rawX - pointerDownX) >= dp(8) || abs(event.rawY - pointerDownY) >= dp(8)
            if (!dragged) {
                val point = Pair(event.x.toInt(), event.y.toInt())
                val retained = listOf(amountFrame, requireNotNull(numberDrawer).root).any { view ->
                    val bounds = Rect(); view.getGlobalVisibleRect(bounds) && bounds.contains(point.first, point.second)
                }
                if (!retained) {
                    numberDrawer?.hide()
                    // The event is still dispatched, so the tapped control also receives the tap
                    // that closed the keypad.
                    return super.dispatchTouchEvent(event)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    // Collapses bursts of layout, inset and text changes into one resize on the next frame;
    // requests before showSheet are ignored.
    private fun resizeLater() {
        if (!isShowing) return
        root.removeCallbacks(resizeTask)
        root.post(resizeTask)
    }

    private fun resize() {
        // A zero width means the root has not been laid out yet, so there is nothing to size
        // against.
        if (!isShowing || root.width <= 0) return
        applyAdaptiveInputBottomSheetLayout(root, panel, scroll, dp(24), imeInset)
    }

    // Accepts only unsigned digits with an optional one- or two-digit fraction, up to
    // 999999999.99. For example, "12.5" gives 12.5, while "12.", ".5", "1.234", "-3" and
    // "1000000000" all give null.
    private fun received(): BigDecimal? {
        val value = amount.text.toString()
        return value.takeIf { Regex("[0-9]+(\\.[0-9]{1,2})?").matches(it) }?.toBigDecimalOrNull()
            ?.takeIf { it <= BigDecimal("999999999.99") }
    }

    // Recomputes every piece of derived UI from the amount, selection and flags; it is safe to
    // call repeatedly and ends by scheduling a resize.
    private fun refresh() {
        val receivedAmount = received()
        val balance = receivedAmount?.let { customer.totalDebt.subtract(it) }
        // Breakage needs a positive balance. With a debt of 100 and an amount of 120 the balance
        // is -20, so a BREAKAGE choice falls back to LEDGER.
        if ((balance == null || balance.signum() <= 0) && handling == "BREAKAGE") {
            handling = "LEDGER"
        }
        // A debt of 100 with an amount of 120 shows a minus sign followed by the formatted 20.
        remaining.text = balance?.let { value ->
            "${if (value.signum() < 0) "-" else ""}¥${value.abs().collectionMoney()}"
        } ?: "—"
        balanceHint.text = when {
            balance == null -> "输入后自动计算"
            balance.signum() == 0 -> "本次刚好结清"
            balance.signum() > 0 -> "本次收款后仍有欠款"
            else -> "负数表示本次多收"
        }
        remaining.setTextColor(context.getColor(
            if (balance?.signum() == 0) R.color.customer_card_non_action_statistic_value
            else R.color.quick_collection_warm,
        ))
        balanceCard.background = BusinessVisualStyle.createSurface(
            context,
            if (balance?.signum() == 0) R.color.quick_collection_field else R.color.settlement_difference_background,
            7,
        )
        // Difference handling is hidden for employees, for an invalid amount, and for an exact
        // settlement, where the request uses NONE.
        handlingArea.visibility = if (employee || balance == null || balance.signum() == 0) View.GONE else View.VISIBLE
        // The remark only applies to BREAKAGE and OTHER, matching the note kept in the request.
        noteArea.visibility = if (handling != "LEDGER" && handlingArea.visibility == View.VISIBLE) {
            View.VISIBLE
        } else {
            View.GONE
        }
        choices.forEach { (key, isHandling, view) ->
            view.visibility = if (isHandling && key == "BREAKAGE" && balance?.signum() != 1) View.GONE else View.VISIBLE
            view.isEnabled = !busy && !unknown
            val selected = (if (isHandling) handling else method) == key
            view.setTextColor(context.getColor(if (selected) R.color.accent else R.color.primary_text))
            view.background = BusinessVisualStyle.createSurface(context, if (selected) R.color.message_info_background else R.color.card_background, 7, if (selected) R.color.accent else R.color.quick_collection_line)
            view.isSelected = selected
        }
        // Cancel stays enabled in the unknown state, so the user can close the sheet instead of
        // retrying.
        amount.isEnabled = !busy && !unknown; note.isEnabled = !busy && !unknown; fullAmountButton.isEnabled = !busy && !unknown; cancelButton.isEnabled = !busy
        cancelButton.text = if (unknown) "关闭" else "取消"
        confirm.isEnabled = !busy
        confirm.text = if (busy) "正在核实…" else if (unknown) "核实收款" else "确认收款"
        resizeLater()
    }

    // Validates in order: amount format, employee positivity, breakage rule and zero amount with
    // LEDGER. Each failure shows a message and sends nothing.
    private fun confirmCollection() {
        if (busy) return
        // Once a request was sent, retries resubmit the same request instead of building a new one.
        frozen?.let { request ->
            busy = true; refresh(); submit(request); return
        }
        val confirmedAmount = received() ?: return fail("单次收款不超过999999999.99，最多两位小数")
        // Employees must record a positive amount; other users may record zero with a non-ledger
        // handling.
        if (employee && confirmedAmount.signum() <= 0) return fail("请输入大于零的实收金额")
        val balance = customer.totalDebt.subtract(confirmedAmount)
        // This local value shadows the field, so an exact settlement sends NONE without changing
        // the user's selection.
        val handling = if (balance.signum() == 0) "NONE" else handling
        if (handling == "BREAKAGE" && balance.signum() <= 0) return fail("折损仅适用于剩余金额大于零")
        // With a debt of 50 and an amount of 0 the balance is 50; LEDGER would record nothing new,
        // so BREAKAGE or OTHER is required.
        if (confirmedAmount.signum() == 0 && handling == "LEDGER") return fail("实收为零时请选择记入折损或不记欠帐")
        val amountText = confirmedAmount.toPlainString()
        // Each build gets a fresh random ID; only the frozen resubmit path reuses one. The
        // balanceVersion comes from the customer summary, and the note is kept only for BREAKAGE
        // or OTHER.
        val request = CustomerQuickCollectionRequest(
            UUID.randomUUID().toString(), storeID, accountID, customer.balanceVersion, amountText,
            method, handling, note.text.toString().trim().takeIf { handling in setOf("BREAKAGE", "OTHER") }.orEmpty(),
        )
        // COMBINED opens the split selector, and nothing is sent or frozen until it returns parts
        // for the confirmed amount.
        if (method == "COMBINED") {
            val selector = DeliveryCombinedCollectionSheet(context)
            // Keys with no matching DeliveryCollectionMethod entry become OTHER options that carry
            // their own key as the fourth argument.
            val options = paymentMethods.filterNot { it == "COMBINED" }.map { key ->
                val method = DeliveryCollectionMethod.entries.firstOrNull { it.name == key } ?: DeliveryCollectionMethod.OTHER
                DeliveryReceiptOption(key, names[key] ?: method.label, method, if (method == DeliveryCollectionMethod.OTHER) key else "")
            }
            selector.showAmount(
                customer.customerName,
                confirmedAmount,
                "¥${confirmedAmount.collectionMoney()}",
                window,
                emptyList(),
                options,
            ) { collection -> send(request.copy(parts = collection.parts)) }
        } else send(request)
    }

    // Freezes the request and locks the UI before calling submit, so a quick second tap returns
    // early on busy and later retries reuse this request.
    private fun send(request: CustomerQuickCollectionRequest) {
        frozen = request
        busy = true
        error.visibility = View.GONE
        numberDrawer?.hide()
        amount.clearFocus()
        note.clearFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(amount.windowToken, 0)
        refresh()
        submit(request)
    }

    // Called by the owner when the outcome of a submission is not known; the confirm button then
    // resubmits the frozen request rather than a new one.
    fun resultUnknown(message: String) { busy = false; unknown = true; fail(message); refresh() }
    // Shows the message without changing busy or unknown; the watcher hides it again on the next
    // amount edit.
    private fun fail(message: String) { error.text = message; error.visibility = View.VISIBLE; resizeLater() }

    // Builds one row of equal-width tags; a tap sets the handling or the method and refreshes, and
    // each tag is registered in choices for restyling.
    private fun tags(items: List<Pair<String, String>>, handlingTags: Boolean) = LinearLayout(context).apply {
        items.forEachIndexed { index, (key, label) ->
            addView(button(label) {
                if (handlingTags) handling = key else method = key
                refresh()
            }.apply {
                tag = "settlement.${if (handlingTags) "handling" else "method"}.$key"
                textSize = 13f; maxLines = 1
                choices += Triple(key, handlingTags, this)
            }, LinearLayout.LayoutParams(0, dp(44), 1f).apply { if (index > 0) marginStart = dp(6) })
        }
    }

    private fun summaryRow(title: View, value: TextView): LinearLayout {
        return LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            value.gravity = Gravity.END
            value.isSingleLine = true
            // Long values shrink from 23sp down to 11sp in 1sp steps so they fit beside the title
            // on one line.
            value.setAutoSizeTextTypeUniformWithConfiguration(11, 23, 1, TypedValue.COMPLEX_UNIT_SP)
            addView(title, LinearLayout.LayoutParams(-2, -2))
            addView(value, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
        }
    }

    private fun button(label: String, action: () -> Unit) = TextView(context).apply {
        text = label
        textSize = 13f
        gravity = Gravity.CENTER
        minHeight = dp(44)
        setTextColor(context.getColor(R.color.accent))
        isFocusable = true
        setOnClickListener { action() }
    }

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    // Full width, wrapped height, with a top margin given in dp.
    private fun full(top: Int = 0) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) }
    private fun label(value: String, size: Float, strong: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(R.color.primary_text))
        includeFontPadding = false
        if (strong) setTypeface(typeface, Typeface.BOLD)
    }
}
