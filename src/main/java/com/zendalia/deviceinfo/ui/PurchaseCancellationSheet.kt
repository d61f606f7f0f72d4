/*
 * A two-step bottom-sheet dialog for cancelling a purchase. The first step collects the returned
 * box count and the refund amount into a mutable PurchaseCancellationDraft. The second step asks
 * how to handle any unreturned difference and takes an optional remark. showSheet stores the draft
 * and callbacks, then render rebuilds the form from the reviewing flag. Every edit writes back
 * into the draft and calls updateState, which derives button labels, enablement and the status
 * line from the draft's validReturns and ready. proceed hands a copy of the draft to the submit
 * callback and locks the form until that callback reports a result.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.util.UUID

/**
 * safeArea is called with true right after the sheet is shown and with false from the dismiss
 * listener.
 */
internal class PurchaseCancellationSheet(
    context: Context,
    private val safeArea: (Boolean) -> Unit,
) : Dialog(context) {

    private val form = column()
    /**
     * The form scrolls inside the panel so long review content stays reachable while the panel
     * remains anchored to the bottom.
     */
    private val scroll = FocusedInputAwareScrollView(context).apply { addView(form, FrameLayout.LayoutParams(-1, -2)) }
    private val customer = text("", 13f, "#657B92")
    private val status = text("", 12f, "#A36A20")
    /**
     * Despite its name, this is the back button: during review it returns to the input step,
     * otherwise it dismisses the sheet.
     */
    private val deliveryButton = DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) { back() }
    private val saveButton = DialogVisualStyle.createActionButton(context, R.string.action_save, R.color.accent, true) { proceed() }
    private val keyboardHost = column().apply { visibility = View.GONE }
    private val panel = column().apply {
        tag = "purchase.cancel.panel"
        setPadding(dp(20), dp(10), dp(20), dp(16))
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            // cornerRadii takes four x/y pairs starting top-left and going clockwise, so only the
            // two top corners are rounded.
            cornerRadii = floatArrayOf(dp(18).toFloat(), dp(18).toFloat(), dp(18).toFloat(), dp(18).toFloat(), 0f, 0f, 0f, 0f)
        }
        // Making the panel clickable keeps taps on it from reaching the scrim behind, which would
        // dismiss the sheet.
        isClickable = true
        addView(View(context).apply { background = background("#D5DEE8", 2) }, LinearLayout.LayoutParams(dp(32), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(14) })
        addView(text("取消进货", 20f).apply { setTypeface(typeface, Typeface.BOLD) }, full())
        addView(customer, full(5))
        addView(scroll, full(20))
        addView(status, full(12))
        addView(keyboardHost, full())
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(deliveryButton, LinearLayout.LayoutParams(0, dp(50), 1f))
            addView(saveButton, LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginStart = dp(12) })
        }, full(10))
    }
    private val root = FrameLayout(context).apply {
        // Tapping the scrim dismisses the sheet only when no submission is in flight.
        addView(View(context).apply { setBackgroundColor(Color.parseColor("#70102A43")); setOnClickListener { if (!busy) dismiss() } }, FrameLayout.LayoutParams(-1, -1))
        addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }
    /**
     * A null draft means no active session, and render, updateState and proceed then return early.
     */
    private var draft: PurchaseCancellationDraft? = null
    private var reviewing = false
    private var busy = false
    private var submit: (PurchaseCancellationDraft, (Boolean) -> Unit) -> Unit = { _, _ -> }
    private var closed: () -> Unit = {}

    private var boxesInput: EditText? = null
    private var refundInput: EditText? = null
    private var useBuiltInKeyboard = false
    /**
     * Rebuilt on every render, and null when the built-in keyboard is off, during review, or when
     * there are no number fields.
     */
    var numberDrawer: DeliveryNumberDrawer? = null
        private set
    /**
     * Holds the values of the last submission attempt, so a retry can tell whether anything
     * changed. It is reset by each showSheet.
     */
    private var submittedValues: List<String?>? = null
    /**
     * Latest bottom inset reported by configureBottomSheetSafeArea, passed on to the adaptive
     * layout in resize.
     */
    private var inputInset = 0

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The system keyboard starts hidden because numbers go through the drawer.
            // ADJUST_RESIZE lets the window shrink when it appears for the remark.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            configureBottomSheetSafeArea(root, panel, dp(16)) { inset ->
                inputInset = inset
                resize()
            }
        }
        // Re-fits only on a real size change, since resize itself triggers layout passes.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resize()
        }
        setOnDismissListener {
            safeArea(false)
            draft = null
            busy = false
            hideKeyboard()
            // closed is swapped for a no-op before it runs, so a nested dismiss cannot invoke
            // onClosed twice.
            val callback = closed.also { closed = {} }
            submit = { _, _ -> }
            callback()
        }
    }

    fun showSheet(name: String, value: PurchaseCancellationDraft, onClosed: () -> Unit = {}, useBuiltInKeyboard: Boolean = true, onSubmit: (PurchaseCancellationDraft, (Boolean) -> Unit) -> Unit) {
        // A call while the sheet is open is ignored, keeping the current draft and callbacks.
        if (isShowing) return
        this.useBuiltInKeyboard = useBuiltInKeyboard
        submittedValues = null
        draft = value
        reviewing = false
        busy = false
        setCancelable(true)
        submit = onSubmit
        closed = onClosed
        customer.text = name
        // The form is built before show. configureNumberKeyboard therefore skips opening the
        // drawer, and the last line here opens it instead.
        render()
        super.show()
        safeArea(true)
        window?.apply {
            setLayout(-1, -1)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle()
        }
        root.requestApplyInsets()
        resize()
        // Focuses the drawer on the first number field: boxesInput if it exists, otherwise
        // refundInput.
        numberDrawer?.let { drawer -> listOfNotNull(boxesInput, refundInput).firstOrNull()?.let { drawer.open(it) } }
    }

    private fun render() {
        val value = draft ?: return
        // The old drawer references the fields about to be removed, so it is hidden and dropped
        // first.
        numberDrawer?.hide()
        keyboardHost.removeAllViews()
        keyboardHost.visibility = View.GONE
        numberDrawer = null
        form.removeAllViews()
        boxesInput = null
        refundInput = null
        if (!reviewing) {
            // Each field appears only if the original record has something to return. Editing a
            // value clears the matching handling choice, because the difference it applied to may
            // have changed.
            if (value.releasedBoxes > 0) boxesInput = numberField("退回空箱", "已放 ${value.releasedBoxes} 个", value.boxes, false, "个") { value.boxes = it; value.boxHandling = null; updateState() }
            if (value.prepaid.signum() > 0) refundInput = numberField("退回预付款", "已预付 ¥${value.prepaid.toPurchaseMoneyText()}", value.refund, true, "元") { value.refund = it; value.amountHandling = null; updateState() }
        } else {
            value.normalizeChoices()
            form.addView(text("已退空箱 ${value.returnedBoxes} 个  ·  已退预付 ¥${value.refundedAmount?.toPurchaseMoneyText()}", 12f, "#61758D"), full())
            value.boxDifference?.takeIf { it > 0 }?.let { handling("未退空箱 ${value.boxDifference} 个", value.boxHandling, "purchase.cancel.boxHandling") { item -> value.boxHandling = item; updateState() } }
            if (value.amountDifference?.signum() == 1) handling("未退预付款 ¥${value.amountDifference?.toPurchaseMoneyText()}", value.amountHandling, "purchase.cancel.amountHandling") { item -> value.amountHandling = item; updateState() }
            // A null box difference maps to -1, so the all-returned note needs an exact zero for
            // both differences.
            if ((value.boxDifference ?: -1) == 0 && value.amountDifference?.signum() == 0) form.addView(text("已全部退回，无需处理差额", 14f, "#16805F"), full(16))
            form.addView(text("备注（选填）", 13f), full(18))
            val remark = input(value.remark, false, "purchase.cancel.remark", 300).also {
                it.hint = "填写取消原因或退回说明"
                it.inputType = InputType.TYPE_CLASS_TEXT
                it.isSingleLine = true
                it.textSize = 16f
            }
            // The remark is stored as typed and is trimmed only when submitting.
            watch(remark) { value.remark = it; updateState() }
            form.addView(remark, full(7))
        }
        configureNumberKeyboard()
        updateState()
        resize()
    }

    private fun configureNumberKeyboard() {
        val fields = listOfNotNull(boxesInput, refundInput)
        // The drawer is built only on the input step, when the built-in keyboard was requested and
        // at least one field exists.
        if (!useBuiltInKeyboard || reviewing || fields.isEmpty()) return
        numberDrawer = DeliveryNumberDrawer(
            context,
            fields,
            { if (it === boxesInput) "退回空箱" else "退回预付款" },
            { focused ->
                fields.forEach { field ->
                    val color = if (field === focused) "#EEF5FF" else "#F7F9FC"
                    // Highlights the focused field and its container, then hides the system
                    // keyboard so only the drawer is used.
                    field.background = background(color, 8)
                    (field.parent as? LinearLayout)?.background = background(color, 8)
                }
                focused?.apply {
                    if (!hasFocus()) requestFocus()
                    context.getSystemService(InputMethodManager::class.java)
                        ?.hideSoftInputFromWindow(windowToken, 0)
                }
            },
            { resize() },
            setOfNotNull(boxesInput),
            { if (it === boxesInput) "个" else "元" },
            null,
            { fields }
        )
        // The drawer sits inside the panel below the status line, so the panel layout accounts for
        // its height.
        keyboardHost.addView(numberDrawer!!.root, full())
        keyboardHost.visibility = View.VISIBLE
        numberDrawer?.setBuiltInKeyboardEnabled(true)
        // The drawer opens here only on re-render while showing. On the first show, showSheet
        // opens it.
        if (isShowing) numberDrawer?.open(fields.first())
    }

    private fun updateState() {
        val value = draft ?: return
        deliveryButton.text = if (reviewing) "上一步" else "暂不取消"
        saveButton.text = if (busy) "提交中…" else if (reviewing) "确认取消" else "下一步"
        deliveryButton.isEnabled = !busy
        // The save button needs validReturns on the input step and ready during review, and is
        // never enabled while busy.
        saveButton.isEnabled = !busy && if (reviewing) value.ready else value.validReturns
        status.text = when {
            // An invalid return takes precedence over a missing handling choice.
            !value.validReturns -> "请输入不超过原记录的退回数量和金额"
            reviewing && !value.ready -> "请选择每项未退部分的处理方式"
            else -> ""
        }
        status.visibility = if (status.text.isBlank()) View.GONE else View.VISIBLE
        resize()
    }

    private fun back() {
        if (busy) return
        if (reviewing) {
            hideKeyboard()
            reviewing = false
            // The inputs are rebuilt from the draft, so values entered earlier reappear.
            render()
        } else dismiss()
    }

    private fun proceed() {
        val value = draft ?: return
        if (busy) return
        if (!reviewing) {
            if (!value.validReturns) return
            hideKeyboard()
            reviewing = true
            render()
            return
        }
        if (!value.ready) return
        // Trimming before comparing means whitespace-only remark edits do not count as a change.
        value.remark = value.remark.trim()
        val values = listOf(value.boxes, value.refund, value.boxHandling, value.amountHandling, value.remark)
        // A resubmission with changed values gets a fresh request id
        if (submittedValues != null && submittedValues != values) {
            // For example, an unchanged retry after a failure reuses the draft's id, while an
            // edited remark yields a new UUID. The first submission keeps whatever id the draft
            // already has.
            value.requestId = UUID.randomUUID().toString()
        }
        submittedValues = values
        hideKeyboard()
        busy = true
        // Together with the cancel override, this blocks back-key dismissal while a submission is
        // in flight.
        setCancelable(false)
        freeze(form, false)
        updateState()
        // The callback receives value.copy() rather than the live draft. A result arriving after
        // the sheet has closed is ignored.
        submit(value.copy()) { success ->
            if (!isShowing) return@submit
            // Success dismisses, which runs the dismiss listener and onClosed. Failure unlocks the
            // form with the entries kept, so the user can retry.
            if (success) dismiss() else {
                busy = false
                setCancelable(true)
                freeze(form, true)
                updateState()
            }
        }
    }

    override fun cancel() {
        // Cancel is ignored while busy, so the sheet stays open until the submit callback answers.
        if (!busy) super.cancel()
    }

    fun resize() {
        // Posted so it runs after the current layout pass, and skipped until the root has been
        // measured.
        root.post { if (isShowing && root.width > 0) applyAdaptiveInputBottomSheetLayout(root, panel, scroll, dp(32), inputInset) }
    }

    private fun numberField(label: String, original: String, value: String, decimal: Boolean, unit: String, changed: (String) -> Unit): EditText {
        form.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(text(label, 14f), LinearLayout.LayoutParams(0, -2, 1f))
            addView(text(original, 12f, "#6B7F99"))
        }, full(if (form.childCount == 0) 0 else 18))
        // At most 12 characters. The decimal flag is used only for the refund field.
        val input = input(
            value,
            decimal,
            if (decimal) "purchase.cancel.refund" else "purchase.cancel.boxes",
            12
        )
        val unitView = text(unit, 13f, "#6B7F99")
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = background("#F7F9FC", 8)
            setPadding(dp(10), 0, dp(12), 0)
            addView(input, LinearLayout.LayoutParams(0, dp(50), 1f))
            addView(unitView)
        }
        watch(input, changed)
        form.addView(box, full(8))
        return input
    }

    private fun handling(label: String, selected: String?, id: String, changed: (String) -> Unit) {
        form.addView(text(label, 14f, "#A36A20"), full(17))
        form.addView(RadioGroup(context).apply {
            orientation = RadioGroup.HORIZONTAL
            tag = id
            listOf("LEDGER" to "计入欠账", "IGNORE" to "不计欠账").forEach { (value, title) ->
                addView(RadioButton(context).apply { this.id = View.generateViewId(); tag = value; text = title; textSize = 14f; minHeight = dp(44); isChecked = selected == value; setTextColor(Color.parseColor("#526A84")) }, RadioGroup.LayoutParams(0, this@PurchaseCancellationSheet.dp(46), 1f))
            }
            // Reports the checked button's tag, "LEDGER" or "IGNORE", and ignores a lookup that
            // finds no button.
            setOnCheckedChangeListener { group, checkedId -> (group.findViewById<RadioButton>(checkedId)?.tag as? String)?.let(changed) }
        }, full(7))
    }

    private fun input(value: String, decimal: Boolean, id: String, limit: Int) = EditText(context).apply {
        tag = id
        contentDescription = id
        textSize = 20f
        setTextColor(Color.parseColor("#203A57"))
        setSingleLine()
        // Select-all on focus makes new input replace the prefilled value instead of appending to
        // it.
        setSelectAllOnFocus(true)
        inputType = InputType.TYPE_CLASS_NUMBER or if (decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0
        filters = arrayOf(InputFilter.LengthFilter(limit))
        // The text is set before watch attaches the listener, so the prefilled value does not fire
        // changed or clear a handling choice.
        setText(value)
        background = background("#F7F9FC", 8)
        minHeight = dp(46)
        setPadding(dp(8), dp(8), dp(8), dp(8))
    }

    private fun watch(input: EditText, changed: (String) -> Unit) {
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                // A null sequence becomes an empty string, and the drawer refreshes after every
                // edit.
                changed(value?.toString().orEmpty())
                numberDrawer?.refresh()
            }
            override fun afterTextChanged(value: Editable?) {}
        })
    }

    /**
     * Recursively enables or disables the view and all its descendants, used to lock the form
     * during submission.
     */
    private fun freeze(view: View, enabled: Boolean) { view.isEnabled = enabled; if (view is ViewGroup) repeat(view.childCount) { freeze(view.getChildAt(it), enabled) } }
    /**
     * Hides both the number drawer and the system keyboard.
     */
    private fun hideKeyboard() { numberDrawer?.hide(); context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(panel.windowToken, 0) }
    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private fun text(value: String, size: Float, ink: String = "#203A57") = TextView(context).apply { text = value; textSize = size; setTextColor(Color.parseColor(ink)) }
    private fun background(color: String, radius: Int) = GradientDrawable().apply { setColor(Color.parseColor(color)); cornerRadius = dp(radius).toFloat() }
    private fun full(top: Int = 0) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) }
    /**
     * Converts dp to pixels by truncation, for example 16dp at density 2.75 gives 44px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
}
