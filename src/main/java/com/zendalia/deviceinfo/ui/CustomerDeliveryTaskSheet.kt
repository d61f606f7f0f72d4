/*
 * Bottom sheet that schedules a delivery or purchase task for one customer, or for a batch of
 * selected customers. The user picks the employee, the day (today, tomorrow, the day after), the
 * estimated boxes (not asked in a batch, where each customer keeps its own), the priority of a
 * delivery and a remark; submit checks the boxes (a whole number from 1 to 9,999,999) and hands a
 * CustomerDeliveryTaskDraft to the callback, then waits for finishSubmission. A batch sheet also
 * shows the selection count, the progress of the run and its result with an optional retry.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.R

/**
 * A Dialog whose choices live in plain fields (employees, employee, day, priority, submitting,
 * retry), with rows that render rebuilds after every change, so each click handler only sets a
 * field and calls render. showSheet must run first: it stores the employee list and the onSubmit
 * callback and resets every field. submit builds the draft and sets submitting. The caller ends
 * that state with finishSubmission or, in a batch, drives it with showBatchProgress and
 * showBatchResult. While submitting is set, choices, cancel and outside taps are ignored and the
 * dialog cannot be cancelled; the dismiss listener clears the flag and reports the safe area
 * hidden.
 */
internal class CustomerDeliveryTaskSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val businessType: CustomerBusinessType = CustomerBusinessType.DELIVERY,
    private val batch: Boolean = false
) : Dialog(context) {
    /**
     * The word goes into the date label and the batch submit text; any business type other than
     * DELIVERY gets the second word.
     */
    private val business = if (businessType == CustomerBusinessType.DELIVERY) "送货" else "进货"
    private var employees: List<CustomerDeliveryEmployeeOption> = emptyList()
    /**
     * The selected assignee; it stays null only when the employee list is empty, and then render
     * keeps submit disabled.
     */
    private var employee: CustomerDeliveryEmployeeOption? = null
    private var day = CustomerDeliveryDay.TODAY
    private var priority = DeliveryCustomerPriority.NORMAL
    /**
     * Set from submit or showBatchProgress until finishSubmission, showBatchResult or dismissal;
     * it blocks a second submission and every choice click in the meantime.
     */
    private var submitting = false
    private var onSubmit: ((CustomerDeliveryTaskDraft) -> Unit)? = null
    /**
     * The retry action of the last batch result; showSheet and submit clear it, and the retry
     * button is shown only while it is non-null.
     */
    private var retry: (() -> Unit)? = null

    private val title = customerText(context, "", 20f, bold = true).apply { setTextColor(context.getColor(R.color.primary_text)) }
    private val subtitle = customerText(context, "", 13f).apply { setTextColor(context.getColor(R.color.secondary_text)) }
    private val employeeRow = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val dayRow = LinearLayout(context)
    private val priorityRow = LinearLayout(context)
    private val boxes = EditText(context).apply {
        tag = "customer-task-boxes"
        setSingleLine()
        inputType = InputType.TYPE_CLASS_NUMBER
        // A plain number input with at most 7 characters cannot hold a sign or anything above
        // 9,999,999, which matches the range submit checks; an empty field still fails that check.
        filters = arrayOf(InputFilter.LengthFilter(7))
        background = createCustomerEditInputBackground(context, true)
        setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
    }
    private val remark = EditText(context).apply {
        tag = "customer-task-remark"
        hint = "备注（选填）"
        filters = arrayOf(InputFilter.LengthFilter(300))
        background = createCustomerEditInputBackground(context, true)
        setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
    }
    /**
     * Kept as a field so render can hide the whole labelled block, label included, in a batch.
     */
    private val boxesField = field("预计箱数", boxes)
    private val error = customerText(context, "", 13f).apply { setTextColor(context.getColor(R.color.action_stop)) }
    /**
     * Holds the progress and batch result text; render shows it only when it is not empty.
     */
    private val result = customerText(context, "", 14f).apply { tag = "customer-task-result" }
    /**
     * Starts without text; render sets the label from submitting, batch and businessType.
     */
    private val submit = customerAction(context, "") { submit() }.apply {
        tag = "customer-task-submit"
        setTextColor(context.getColor(R.color.card_background))
        background = BusinessVisualStyle.createClickableSurface(context, R.color.accent, 8)
    }
    /**
     * Runs whatever retry the last showBatchResult supplied; the button is hidden whenever that is
     * null.
     */
    private val retryButton = customerAction(context, context.getString(R.string.customer_flat_retry)) { retry?.invoke() }.apply {
        tag = "customer-task-retry"
    }

    init {
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "customer-task-sheet"
            // A clickable panel consumes its own taps, so they do not fall through to root's click
            // listener, which would cancel the sheet.
            isClickable = true
            setPadding(dp(context, 20), dp(context, 16), dp(context, 20), dp(context, 12))
            background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
            addView(title)
            addView(subtitle, full(4))
            addView(field("执行员工", employeeRow), full(14))
            addView(field("${business}日期", dayRow), full(12))
            addView(boxesField, full(12))
            if (businessType == CustomerBusinessType.DELIVERY) addView(field("优先级", priorityRow), full(12))
            addView(field("备注", remark), full(12))
            addView(error, full(8))
            addView(result, full(8))
            addView(LinearLayout(context).apply {
                // Ignored while submitting, in line with render turning off cancelability.
                addView(customerAction(context, context.getString(R.string.action_cancel)) { if (!submitting) cancel() }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(retryButton, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(context, 10) })
                // Submit takes 1.4 shares of the row width against one share each for cancel and
                // retry; a hidden retry button is GONE, so its share goes to the others.
                addView(submit, LinearLayout.LayoutParams(0, -2, 1.4f).apply { marginStart = dp(context, 10) })
            }, full(14))
        }
        val root = FrameLayout(context).apply {
            // A translucent tint drawn by the view itself stands in for the window dim that is
            // cleared below; tapping it cancels unless a submission runs.
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            setOnClickListener { if (!submitting) cancel() }
            addView(ScrollView(context).apply {
                isVerticalScrollBarEnabled = false
                addView(panel, FrameLayout.LayoutParams(-1, -2))
            }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Resizes the window for the keyboard so the ScrollView can keep the inputs above it.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            configureBottomSheetSafeArea(this, root, panel, dp(context, 12))
        }
        // Runs on every kind of close (cancel, outside tap, a successful finishSubmission), so
        // submitting is always reset and the caller always learns that the sheet is gone.
        setOnDismissListener {
            submitting = false
            onBottomSafeAreaVisibilityChanged(false)
        }
    }

    /** Opens the sheet for a customer (a blank name in a batch) with the employees to choose from. */
    fun showSheet(
        customerName: String,
        employees: List<CustomerDeliveryEmployeeOption>,
        defaultBoxes: Int = 1,
        onSubmit: (CustomerDeliveryTaskDraft) -> Unit
    ) {
        // A call while the sheet is open is ignored entirely, including its new employees and
        // callback.
        if (isShowing) return
        this.employees = employees
        this.onSubmit = onSubmit
        // Preselects the primary user, else the first employee; an empty list leaves null.
        employee = employees.firstOrNull { it.isPrimaryUser } ?: employees.firstOrNull()
        day = CustomerDeliveryDay.TODAY
        priority = DeliveryCustomerPriority.NORMAL
        retry = null
        submitting = false
        // Clamping keeps the field valid from the start: defaultBoxes 0 shows 1, and 12,000,000
        // shows 9999999.
        boxes.setText(defaultBoxes.coerceIn(1, 9_999_999).toString())
        remark.setText("")
        error.text = ""
        result.text = ""
        title.text = context.getString(if (businessType == CustomerBusinessType.DELIVERY) R.string.customer_browse_start_delivery else R.string.customer_browse_start_purchase)
        subtitle.text = customerName
        // Builds the rows before show so the dialog opens with the current choices.
        render()
        show()
        onBottomSafeAreaVisibilityChanged(true)
        // Applied after show so the window fills the screen; root's tint then covers it and the
        // panel sits at the bottom.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
    }

    /** Ends a submission: success closes the sheet, failure lets the user change and resend. */
    fun finishSubmission(succeeded: Boolean) {
        submitting = false
        // A failure keeps every choice and text, and render re-enables the inputs so the user can
        // change them and send again.
        if (succeeded) dismiss() else render()
    }

    fun setBatchCount(count: Int) {
        // showSheet overwrites the subtitle with the customer name, so this has to be called after
        // it.
        subtitle.text = "已选择 $count 位客户"
    }

    fun showBatchProgress(current: Int, total: Int) {
        // Locks the sheet the same way submit does; the text shows current/total, for example
        // 3/10.
        submitting = true
        result.text = "正在处理 $current/$total"
        render()
    }

    fun showBatchResult(text: String, retry: (() -> Unit)?) {
        // Unlocks the sheet; a null retry hides the retry button.
        submitting = false
        this.retry = retry
        result.text = text
        render()
    }

    /** Shows the choices a finished or restored batch run was made with. */
    fun restoreBatchSelection(draft: CustomerDeliveryTaskDraft) {
        // Matching by userId selects the list's own entry; if no entry matches, the draft's
        // employee is kept as the choice even though no listed row stands for it.
        employee = employees.firstOrNull { it.userId == draft.employee.userId } ?: draft.employee
        day = draft.deliveryDay
        priority = draft.priority
        remark.setText(draft.remark)
        // In a batch the boxes field is hidden, so this only shows in a single-customer sheet.
        boxes.setText(draft.estimatedBoxes.toString())
        render()
    }

    private fun submit() {
        if (submitting) return
        // Returning showError leaves submit after the message is shown; render has already
        // disabled submit in this case.
        val chosen = employee ?: return showError("请选择执行员工")
        // A batch always submits 1 box without reading the hidden field. Trimming lets " 12 "
        // pass, while "", "0" or a value above the range is rejected.
        val count = if (batch) 1 else boxes.text.toString().trim().toIntOrNull()
        if (count == null || count !in 1..9_999_999) return showError("请输入1到9999999之间的箱数")
        error.text = ""
        // Set before the callback runs, so a finishSubmission called from inside the callback
        // still leaves the sheet in the right state.
        submitting = true
        retry = null
        render()
        // scheduledDate is left to its default, so it is counted from the day submit runs.
        onSubmit?.invoke(
            CustomerDeliveryTaskDraft(
                employee = chosen,
                estimatedBoxes = count,
                deliveryDay = day,
                priority = priority,
                remark = remark.text.toString().trim()
            )
        )
    }

    private fun showError(message: String) {
        // Leaves submitting unchanged; it is only reached before submitting is set.
        error.text = message
        render()
    }

    private fun render() {
        // All three choice rows are rebuilt from scratch, so their selected look always follows
        // the current fields.
        employeeRow.removeAllViews()
        // The first row gets no top margin; childCount is read before that row is added, so it
        // counts only the rows already placed.
        employees.forEach { option ->
            employeeRow.addView(choice(option.employeeName, option == employee, "customer-task-employee-${option.userId}") {
                employee = option
                render()
            }, full(if (employeeRow.childCount == 0) 0 else 6))
        }
        dayRow.removeAllViews()
        // One equal-width button per day entry, with a gap before each from the second on.
        CustomerDeliveryDay.entries.forEach { value ->
            dayRow.addView(choice(context.getString(value.labelRes), value == day, "customer-task-day-${value.name.lowercase()}") {
                day = value
                render()
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { if (dayRow.childCount > 0) marginStart = dp(context, 8) })
        }
        // Rebuilt for purchase tasks too, although that row is added to the panel only for
        // deliveries.
        priorityRow.removeAllViews()
        DeliveryCustomerPriority.entries.forEach { value ->
            priorityRow.addView(choice(context.getString(value.labelRes), value == priority, "customer-task-priority-${value.name.lowercase()}") {
                priority = value
                render()
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { if (priorityRow.childCount > 0) marginStart = dp(context, 8) })
        }
        // isVisible false makes the view GONE, so the batch layout closes the gap.
        boxesField.isVisible = !batch
        error.isVisible = error.text.isNotEmpty()
        result.isVisible = result.text.isNotEmpty()
        retryButton.isVisible = retry != null
        submit.text = if (submitting) "正在提交…" else if (batch) "批量安排$business" else context.getString(
            if (businessType == CustomerBusinessType.DELIVERY) R.string.customer_browse_start_delivery else R.string.customer_browse_start_purchase
        )
        // Without an employee submit stays disabled, so an empty employee list can never submit.
        submit.isEnabled = !submitting && employee != null
        submit.alpha = if (submit.isEnabled) 1f else 0.45f
        // The back button and the outside tap follow submitting as well.
        setCancelable(!submitting)
    }

    private fun choice(label: String, selected: Boolean, key: String, click: () -> Unit): TextView =
        customerAction(context, label) { if (!submitting) click() }.apply {
            tag = key
            textSize = 14f
            isSelected = selected
            setTextColor(context.getColor(if (selected) R.color.card_background else R.color.delivery_control_navy))
            background = BusinessVisualStyle.createClickableSurface(
                context,
                if (selected) R.color.accent else R.color.card_background,
                8,
                R.color.delivery_card_border
            )
        }

    /**
     * A bold label above the content, which sits 6 dp below it.
     */
    private fun field(label: String, content: View): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(customerText(context, label, 13f, bold = true))
        addView(content, full(6))
    }

    /**
     * Full width, wrapped height, and a top margin given in dp.
     */
    private fun full(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, top) }
}
