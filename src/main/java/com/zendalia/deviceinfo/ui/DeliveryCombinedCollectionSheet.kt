/*
 * Shows a bottom-sheet dialog that splits one amount across two payment channels, one row per
 * channel, each with a channel button and an amount field. Edits to the first field go to
 * DeliveryCombinedCollectionState, and the second amount it recalculates is copied back into the
 * second field under the syncing guard. The number drawer edits the same two fields. showSheet and
 * showRevision both go through showAmount, which resets the channels, state and fields before
 * showing. confirm asks the state for a choice and passes it to the stored callback at most once.
 * Dismissing clears the state and fields and restyles the navigation bar on the host windows.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.DeliveryCombinedPayment
import java.math.BigDecimal

class DeliveryCombinedCollectionSheet(
    context: Context
) : Dialog(context) {
    /**
     * Two amount fields whose list position is the row index. Only edits to index 0 drive the
     * copied value in index 1.
     */
    private val fields = List(2) { index ->
        EditText(context).apply {
            tag = "collection.combined.amount.$index"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            textSize = 20f
            gravity = Gravity.END
            setSingleLine(true)
            background = null
            hint = "请输入金额"
        }
    }
    /**
     * One channel button per row. A click opens chooseMethod for that row, which returns at once
     * in revision mode.
     */
    private val methods = List(2) { index ->
        DeliveryPaymentMethodButton(context).apply {
            tag = "collection.combined.method.$index"
            setOnClickListener { chooseMethod(index, this) }
        }
    }
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val title = TextView(context)
    private val info = TextView(context)
    private val error = TextView(context)
    private val scroll = FocusedInputAwareScrollView(context).apply { addView(rows) }
    private val panel = LinearLayout(context)
    private val root = FrameLayout(context)
    /**
     * The drawer gets both fields. The label lambda finds the field's position in fields and
     * labels the state's method at that position, using CASH when no state exists. The lambda that
     * calls scheduleResize re-runs the adaptive layout.
     */
    private val drawer = DeliveryNumberDrawer(
        context,
        fields,
        { field -> methodLabel(state?.methods?.get(fields.indexOf(field)) ?: "CASH") },
        {},
        { scheduleResize() },
        emptySet(),
        { "元" }
    )

    /**
     * Null whenever no sheet is active. showAmount and showRevision set it and dismissal clears
     * it, so every reader uses a safe call.
     */
    private var state: DeliveryCombinedCollectionState? = null
    private var callback: (DeliveryCollectionChoice) -> Unit = {}
    private var navigationHost: Window? = null
    /**
     * Channel keys offered in the popup. They are replaced on every show.
     */
    private var allowedMethods = listOf("CASH", "WECHAT", "ALIPAY")
    private var options: List<DeliveryReceiptOption> = emptyList()
    /**
     * True only after showRevision. It disables chooseMethod and changes the caption under each
     * button.
     */
    private var fixedChannels = false
    /**
     * Keyboard inset reported by configureBottomSheetSafeArea and passed to the adaptive layout.
     */
    private var ime = 0
    /**
     * Set before dismiss in confirm, so a second tap on confirm during dismissal cannot submit
     * twice.
     */
    private var didSubmit = false
    /**
     * True only while field 1 is being set from code.
     */
    private var syncing = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        title.apply {
            text = "组合收款"
            textSize = 18f
            setTextColor(context.getColor(R.color.primary_text))
            setPadding(0, 0, 0, dp(context, 12))
        }
        info.apply {
            textSize = 13f
            setTextColor(context.getColor(R.color.secondary_text))
            setPadding(0, 0, 0, dp(context, 14))
        }
        error.apply {
            textSize = 13f
            setTextColor(Color.RED)
            visibility = View.GONE
        }
        rows.addView(title)
        rows.addView(info)
        repeat(2) { index ->
            rows.addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(context, 9), 0, dp(context, 9), 0)
                    background = BusinessVisualStyle.createSurface(
                        context,
                        R.color.card_background,
                        7,
                        R.color.dialog_secondary_border
                    )
                    addView(
                        methods[index],
                        LinearLayout.LayoutParams(dp(context, 112), dp(context, 58))
                    )
                    val rateView = TextView(context).apply {
                        text = "¥"
                        textSize = 13f
                    }
                    addView(
                        rateView,
                        LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                            marginStart = dp(context, 10)
                        }
                    )
                    addView(
                        fields[index],
                        LinearLayout.LayoutParams(0, dp(context, 58), 1f)
                    )
                    // Tapping anywhere in a row opens the drawer for that row's field.
                    setOnClickListener { drawer.open(fields[index]) }
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    bottomMargin = dp(context, 7)
                }
            )
            fields[index].addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // Skips the watcher for field 1 when it is set from code. Without this, the
                    // mirrored text would be written back into the state as a user edit.
                    if (syncing) {
                        return
                    }
                    // Does nothing when state is null. This covers the fields being cleared in the
                    // dismiss listener.
                    state?.update(index, s.toString())
                    if (index == 0) {
                        // Mirror the recalculated second amount without re-triggering this watcher
                        syncing = true
                        fields[1].setText(state?.amounts?.get(1).orEmpty())
                        syncing = false
                    }
                    // Any edit hides the previous validation error.
                    error.visibility = View.GONE
                    drawer.refresh()
                }
            })
        }
        rows.addView(error)
        panel.apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 20), dp(context, 16), dp(context, 20), dp(context, 20))
            background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
            // A clickable panel consumes its own taps, so they do not reach root's click listener,
            // which cancels the sheet.
            isClickable = true
            addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(drawer.root, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(
                LinearLayout(context).apply {
                    addView(
                        DialogVisualStyle.createActionButton(
                            context,
                            R.string.action_cancel,
                            R.color.accent,
                            false
                        ) { cancel() },
                        LinearLayout.LayoutParams(0, dp(context, 54), 1f)
                    )
                    addView(
                        DialogVisualStyle.createActionButton(
                            context,
                            R.string.dialog_button_confirm,
                            R.color.accent,
                            true
                        ) { confirm() },
                        LinearLayout.LayoutParams(0, dp(context, 54), 1f).apply {
                            marginStart = dp(context, 12)
                        }
                    )
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = dp(context, 12)
                }
            )
        }
        root.apply {
            // Root draws its own translucent scrim and treats a tap outside the panel as cancel.
            // The window's dim is cleared for this reason.
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            setOnClickListener { cancel() }
            addView(panel, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        }
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            configureBottomSheetSafeArea(
                this,
                root,
                panel,
                dp(context, 20)
            ) {
                // Stores the reported inset, then re-runs the layout with it.
                ime = it
                scheduleResize()
            }
        }
        // Re-runs the layout only when the width or height changes, not when the view only moves.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) {
                scheduleResize()
            }
        }
        setOnDismissListener {
            // State is nulled before the fields are cleared, so clearing them does not write into
            // a stale state.
            state = null
            fields.forEach { it.setText("") }
            drawer.hide()
            // The navigation bar style is restored on both the passed host window and the owning
            // Activity's window.
            navigationHost?.let { applySystemNavigationBarStyle(it) }
            (context as? Activity)?.window?.let { applySystemNavigationBarStyle(it) }
        }
    }

    /**
     * Wraps showAmount, taking the customer, amount and amount text from the card.
     */
    fun showSheet(
        record: DeliveryCollectionCard,
        navigationHost: Window? = null,
        receiptMethods: List<String> = listOf("CASH", "WECHAT", "ALIPAY"),
        receiptOptions: List<DeliveryReceiptOption> = emptyList(),
        onSelected: (DeliveryCollectionChoice) -> Unit
    ) {
        showAmount(
            customerName = record.customerName,
            amount = record.amount,
            amountText = record.amountText,
            navigationHost = navigationHost,
            receiptMethods = receiptMethods,
            receiptOptions = receiptOptions,
            caption = "本次应收",
            onSelected = onSelected
        )
    }

    fun showAmount(
        customerName: String,
        amount: BigDecimal,
        amountText: String,
        navigationHost: Window?,
        receiptMethods: List<String>,
        receiptOptions: List<DeliveryReceiptOption>,
        caption: String = "本次收款",
        onSelected: (DeliveryCollectionChoice) -> Unit
    ) {
        fixedChannels = false
        title.text = "组合收款"
        // Options keyed OTHER are dropped. If any options remain, their keys become the channels.
        // Otherwise receiptMethods minus OTHER is used, for example CASH, WECHAT, OTHER becomes
        // CASH, WECHAT.
        this.options = receiptOptions.filter { it.key != "OTHER" }
        this.allowedMethods = if (this.options.isEmpty()) {
            receiptMethods.filter { it != "OTHER" }
        } else {
            this.options.map { it.key }
        }
        // The new state is assigned before the fields are cleared, so the clearing watchers pass
        // their empty text to this state rather than the previous one.
        state = DeliveryCombinedCollectionState(amount, this.allowedMethods)
        callback = onSelected
        didSubmit = false
        this.navigationHost = navigationHost
        info.text = "$customerName · $caption $amountText"
        fields.forEach { it.setText("") }
        bindMethods()
        // The window is resized to full screen only after show, so the scrim covers the screen and
        // the panel sits at the bottom.
        super.show()
        window?.apply {
            setLayout(MATCH_PARENT, MATCH_PARENT)
            decorView.setPadding(0, 0, 0, 0)
            applyCollectionNavigationStyle(this)
        }
        navigationHost?.let(::applyCollectionNavigationStyle)
        scheduleResize()
    }

    fun showRevision(
        customerName: String,
        amount: BigDecimal,
        original: List<DeliveryCombinedPayment>,
        onSelected: (DeliveryCollectionChoice) -> Unit
    ) {
        // Throws IllegalArgumentException unless there are exactly two payments.
        require(original.size == 2)
        // A blank paymentMethodKey falls back to methodType.
        val methods = original.map { it.paymentMethodKey.ifBlank { it.methodType } }
        // Rebuilds one option per original payment. The label falls back to methodLabel, and
        // DeliveryCollectionMethod.valueOf throws if methodType is not one of its constant names.
        val receiptOptions = original.mapIndexed { index, item ->
            DeliveryReceiptOption(
                methods[index],
                item.paymentMethodName.ifBlank { methodLabel(item.methodType) },
                DeliveryCollectionMethod.valueOf(item.methodType),
                item.paymentMethodKey
            )
        }
        // Runs the normal show path first, which shows the dialog and clears the fields, then
        // overrides that setup for revision.
        showAmount(
            customerName = customerName,
            amount = amount,
            amountText = "¥${amount.setScale(2)}",
            navigationHost = null,
            receiptMethods = methods,
            receiptOptions = receiptOptions,
            caption = "更正后实收",
            onSelected = onSelected
        )
        // Must come after showAmount, because showAmount resets this flag to false.
        fixedChannels = true
        title.text = "更正组合收款"
        // Reassigned without the OTHER filter, and the state is rebuilt with the original channels
        // in their original order.
        options = receiptOptions
        allowedMethods = methods
        state = DeliveryCombinedCollectionState(amount, methods)
        // The watcher sends original[0] to the state and copies the recalculated second amount
        // into field 1. The next line then overwrites field 1 with the original second amount, and
        // its watcher stores that in the state.
        fields[0].setText(original[0].amount)
        fields[1].setText(original[1].amount)
        // Rebinds because showAmount bound the buttons while fixedChannels was still false.
        bindMethods()
    }

    private fun scheduleResize() {
        // Posted so it runs after layout. It is skipped when the sheet is hidden or root has not
        // been measured yet.
        root.post {
            if (!isShowing || root.width <= 0) return@post
            applyAdaptiveInputBottomSheetLayout(root, panel, scroll, dp(context, 24), ime)
        }
    }

    private fun chooseMethod(index: Int, anchor: View) {
        if (fixedChannels) return
        val currentState = state ?: return
        PopupMenu(context, anchor).apply {
            allowedMethods.forEach { method ->
                menu.add(methodLabel(method)).apply {
                    // The channel already chosen in the other row is disabled, since 1 - index
                    // maps row 0 to 1 and row 1 to 0, which keeps the two channels distinct.
                    isEnabled = method != currentState.methods[1 - index]
                    setOnMenuItemClickListener {
                        currentState.select(index, method)
                        bindMethods()
                        true
                    }
                }
            }
            show()
        }
    }

    private fun bindMethods() {
        methods.forEachIndexed { index, button ->
            val method = state?.methods?.get(index) ?: "CASH"
            button.bind(method, methodLabel(method), if (fixedChannels) "原收款渠道" else "点击切换")
        }
    }

    private fun confirm() {
        if (didSubmit) return
        // A null choice from the state, or no state at all, counts as invalid input. The error is
        // then shown and the layout re-run to make room for it.
        val choice = state?.choice()
            ?: return run {
                error.text = "请选择两种不同渠道，金额合计须等于本次应收"
                error.visibility = View.VISIBLE
                scheduleResize()
            }
        didSubmit = true
        // The callback is read into a local and called after dismiss, so it runs with the sheet
        // closed and the state cleared.
        val submit = callback
        dismiss()
        submit(choice)
    }

    /**
     * Prefers the label from options with a matching key. Otherwise it uses the built-in labels,
     * and any other key gets the generic fallback label.
     */
    private fun methodLabel(method: String) =
        options.firstOrNull { it.key == method }?.label ?: when (method) {
            "CASH" -> "现金"
            "WECHAT" -> "微信"
            "ALIPAY" -> "支付宝"
            else -> "其他"
        }
}
