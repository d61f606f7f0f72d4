/*
 * Shows a bottom-sheet dialog that collects what a worker carries before a delivery or purchase
 * task: goods boxes, change, empty boxes and cash. It also saves corrections to those values.
 * showFor or showAdjustment records the task type and mode, rebuilds the form through
 * rebuildContent, and opens it in showSheet. submit then validates the visible fields and passes a
 * TaskPreparationForm to the caller's callback. The caller must answer with finishSubmission,
 * which dismisses the sheet on success or re-enables the inputs on failure. Outside adjustment
 * mode a DeliveryNumberDrawer edits the first two fields. Touch, cancel and keyboard-inset
 * handling keep the sheet height and that drawer in step.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.TaskPreparationInput
import kotlin.math.abs

/**
 * onBottomSafeAreaVisibilityChanged is called with true right after the sheet is shown and with
 * false from the dismiss listener, so the caller always sees a matching pair for each showing.
 */
class TaskPreparationSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) : Dialog(context) {
    /**
     * The form's only scroll container. rebuildContent swaps its single child, and
     * updateInputMethodBottomInset asks it to scroll the focused input into view after the
     * keyboard inset changes.
     */
    private val formScrollView = FocusedInputAwareScrollView(context)
    /**
     * The visible sheet card. It is the only child of scrimView and is rebuilt in place by
     * rebuildContent, so every view reference stays the same across showings.
     */
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(10), dp(20), dp(18))
        background = createSheetBackground()
    }
    /**
     * A full-window translucent layer that fills the dialog window. It starts with content pinned
     * to the bottom at half the display height; showSheet replaces those layout params on every
     * showing.
     */
    private val scrimView = FrameLayout(context).apply {
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        addView(
            content,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                context.resources.displayMetrics.heightPixels / 2,
                Gravity.BOTTOM
            )
        )
    }
    /**
     * Maps FIELD_* keys to the EditTexts of the current form, in insertion order. It is cleared on
     * each rebuild, and a missing key is how readBoxes and readMoney detect a hidden field.
     */
    private val fields = linkedMapOf<String, EditText>()
    /**
     * Always "DELIVERY" or "PURCHASE", because both entry points require one of the two before
     * assigning.
     */
    private var taskType = "DELIVERY"
    private var adjustmentMode = false
    /**
     * Set only in adjustment mode. When set, it supplies the values submitted for fields that the
     * current form does not show.
     */
    private var initialPreparation: TaskPreparationInput? = null
    private var submitAction: (TaskPreparationForm) -> Unit = {}
    /**
     * Non-null only outside adjustment mode. Cancel, touch dispatch, setSubmitting and the dismiss
     * listener all check it before closing the drawer.
     */
    private var numberDrawer: DeliveryNumberDrawer? = null
    private var useBuiltInKeyboard = true
    /**
     * The latest keyboard bottom inset from the window callback, in pixels. It is reset to 0 when
     * the sheet is shown and when it is dismissed.
     */
    private var inputMethodBottomInset = 0
    /**
     * Both buttons are built once here and added to actionRow. rebuildContent re-adds that row and
     * changes only the start button's text.
     */
    private val cancelButton = createActionButton(R.string.action_cancel, primary = false) { dismiss() }
    private val startButton =
        createActionButton(R.string.task_preparation_start_delivery, primary = true) { submit() }
    private val actionRow = createActionRow()

    /**
     * Raw screen coordinates of the last ACTION_DOWN, used by dispatchTouchEvent to tell a tap
     * from a drag.
     */
    private var pointerDownX = 0f
    private var pointerDownY = 0f

    init {
        // requestWindowFeature must run before setContentView, which is why it comes first in this
        // block.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setContentView(scrimView)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The keyboard stays hidden when the sheet opens, and ADJUST_RESIZE makes the window
            // shrink when the keyboard appears. That shrink changes scrimView's height and
            // triggers the layout listener below.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            // Hands the window, both layers, the bottom padding in pixels and
            // updateInputMethodBottomInset to the shared helper, which can report keyboard inset
            // changes through that callback.
            configureBottomSheetSafeArea(
                this,
                scrimView,
                content,
                this@TaskPreparationSheet.dp(SHEET_BOTTOM_PADDING_DP),
                ::updateInputMethodBottomInset
            )
        }
        // Reacts only when scrimView's own height actually changes, for example from a keyboard
        // resize. Layout passes that keep the same height do not reapply the sheet height again
        // and again.
        scrimView.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (isShowing && usesAdaptiveContentHeight()) {
                val height = bottom - top
                if (height > 0 && height != (oldBottom - oldTop)) {
                    // Posting defers the resize until after the current layout pass. The checks
                    // inside are repeated because the sheet may have been dismissed or switched to
                    // a fixed-height form before the post runs.
                    scrimView.post {
                        if (isShowing && usesAdaptiveContentHeight()) {
                            applyAdaptiveSheetHeight()
                        }
                    }
                }
            }
        }
        // Clears drawer, button and inset state so that the next showFor or showAdjustment starts
        // from a clean, enabled form.
        setOnDismissListener {
            numberDrawer?.hide()
            setSubmitting(false)
            inputMethodBottomInset = 0
            onBottomSafeAreaVisibilityChanged(false)
        }
    }

    /**
     * Opens a fresh entry form with no initial values, so every visible field starts at "0". It
     * throws IllegalArgumentException for any other task type.
     */
    fun showFor(
        taskType: String,
        useBuiltInKeyboard: Boolean = true,
        onSubmit: (TaskPreparationForm) -> Unit
    ) {
        require(taskType == "DELIVERY" || taskType == "PURCHASE")
        this.taskType = taskType
        adjustmentMode = false
        initialPreparation = null
        this.useBuiltInKeyboard = useBuiltInKeyboard
        submitAction = onSubmit
        rebuildContent(null)
        showSheet()
    }

    /**
     * Shortcut for correcting delivery values. Unlike showFor, the adjustment path leaves
     * useBuiltInKeyboard unchanged, and it builds no number drawer.
     */
    fun showDeliveryAdjustment(
        initial: TaskPreparationInput,
        onSubmit: (TaskPreparationForm) -> Unit
    ) {
        showAdjustment("DELIVERY", initial, onSubmit)
    }

    fun showAdjustment(
        taskType: String,
        initial: TaskPreparationInput,
        onSubmit: (TaskPreparationForm) -> Unit
    ) {
        require(taskType == "DELIVERY" || taskType == "PURCHASE")
        this.taskType = taskType
        adjustmentMode = true
        initialPreparation = initial
        submitAction = onSubmit
        rebuildContent(initial)
        showSheet()
    }

    /**
     * Shared tail of both entry points. It must run after rebuildContent, because
     * usesAdaptiveContentHeight depends on the taskType and adjustmentMode just set.
     */
    private fun showSheet() {
        inputMethodBottomInset = 0
        // Adaptive forms wrap their content and are sized later by applyAdaptiveSheetHeight. Other
        // forms take a fixed half of the display height, for example 1200 px on a 2400 px display.
        content.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            if (usesAdaptiveContentHeight()) {
                FrameLayout.LayoutParams.WRAP_CONTENT
            } else {
                context.resources.displayMetrics.heightPixels / 2
            },
            Gravity.BOTTOM
        )
        super.show()
        onBottomSafeAreaVisibilityChanged(true)
        // The window is stretched to full screen after show, so scrimView covers the whole screen
        // behind the card.
        window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle(this)
        }
        // The first height adjustment is posted so that it runs after the newly shown window has
        // been laid out.
        if (usesAdaptiveContentHeight()) {
            scrimView.post {
                if (isShowing) {
                    applyAdaptiveSheetHeight()
                }
            }
        }
    }

    /**
     * The caller's reply to submitAction. A failure leaves the sheet open with the inputs enabled
     * again, so the user can retry.
     */
    fun finishSubmission(success: Boolean) {
        if (success) dismiss() else setSubmitting(false)
    }

    /**
     * While submitting, every field and both buttons are disabled, so no second tap can call
     * submitAction again. The start button is also dimmed to 65 percent opacity.
     */
    fun setSubmitting(submitting: Boolean) {
        if (submitting) numberDrawer?.hide()
        fields.values.forEach { it.isEnabled = !submitting }
        cancelButton.isEnabled = !submitting
        startButton.isEnabled = !submitting
        startButton.alpha = if (submitting) 0.65f else 1f
    }

    /**
     * Children are added in a fixed order: drag handle, title, scrolling form, optional number
     * drawer, then the action row. The row comes last so that it stays at the bottom of the card.
     */
    private fun rebuildContent(initial: TaskPreparationInput?) {
        numberDrawer?.hide()
        numberDrawer = null
        // Clearing fields first stops submit from reading EditTexts left over from a form of the
        // other task type.
        fields.clear()
        content.removeAllViews()
        content.addView(createDragHandle())
        content.addView(
            TextView(context).apply {
                text = context.getString(
                    when {
                        adjustmentMode -> R.string.task_preparation_initial_edit_title
                        taskType == "DELIVERY" -> R.string.task_preparation_delivery_title
                        else -> R.string.task_preparation_purchase_title
                    }
                )
                textSize = 21f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.primary_text))
            },
            matchWidthWrapHeight().apply { topMargin = dp(14) }
        )
        val form = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Delivery forms show goods and change. Purchase forms show cash. Whether the
            // empty-box field appears is decided separately by
            // shouldShowTaskPreparationEmptyBoxes.
            if (taskType == "DELIVERY") {
                addView(
                    createField(
                        FIELD_GOODS,
                        R.string.task_preparation_goods,
                        R.string.task_preparation_unit_box,
                        money = false,
                        initial?.carriedGoodsBoxes?.toString()
                    )
                )
                addView(
                    createField(
                        FIELD_CHANGE,
                        R.string.task_preparation_change,
                        R.string.task_preparation_unit_yuan,
                        money = true,
                        initial?.carriedChangeAmount
                    )
                )
            }
            if (shouldShowTaskPreparationEmptyBoxes(taskType, adjustmentMode)) {
                addView(
                    createField(
                        FIELD_EMPTY,
                        R.string.task_preparation_empty_boxes,
                        R.string.task_preparation_unit_piece,
                        money = false,
                        initial?.carriedEmptyBoxes?.toString()
                    )
                )
            }
            if (taskType == "PURCHASE") {
                addView(
                    createField(
                        FIELD_CASH,
                        R.string.task_preparation_cash,
                        R.string.task_preparation_unit_yuan,
                        money = true,
                        initial?.carriedCashAmount
                    )
                )
            }
        }
        formScrollView.removeAllViews()
        formScrollView.addView(form)
        // With a wrapped height the scroll view sizes to the form. With the fixed half-height card
        // it takes weight 1 and fills whatever space the handle, title, drawer and buttons leave.
        content.addView(formScrollView, if (usesAdaptiveContentHeight()) {
            matchWidthWrapHeight().apply { topMargin = dp(8) }
        } else {
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            ).apply { topMargin = dp(8) }
        })
        startButton.setText(
            when {
                adjustmentMode -> R.string.task_preparation_save_initial
                taskType == "DELIVERY" -> R.string.task_preparation_start_delivery
                else -> R.string.task_preparation_start_purchase
            }
        )
        // Only new entries get the number drawer, and it always drives exactly two fields.
        // requireNotNull throws if the expected field was not built, so a purchase entry form
        // depends on the empty-box field being shown.
        if (!adjustmentMode) {
            val first = requireNotNull(fields[if (taskType == "DELIVERY") FIELD_GOODS else FIELD_EMPTY])
            val second = requireNotNull(fields[if (taskType == "DELIVERY") FIELD_CHANGE else FIELD_CASH])
            val firstTitle = if (taskType == "DELIVERY") {
                R.string.task_preparation_goods
            } else {
                R.string.task_preparation_empty_boxes
            }
            // The first field is whole boxes or pieces and takes an integer unit string. The
            // second field is money and uses the money unit string passed in unit.
            val firstUnitText = if (taskType == "DELIVERY") "箱" else "个"
            val drawer = DeliveryNumberDrawer(
                context = context,
                inputs = listOf(first, second),
                label = { field ->
                    context.getString(
                        if (field === first) {
                            firstTitle
                        } else if (taskType == "DELIVERY") {
                            R.string.task_preparation_change
                        } else {
                            R.string.task_preparation_cash
                        }
                    )
                },
                onSelection = { activeField ->
                    fields.values.forEach { field ->
                        (field.parent as View).background = BusinessVisualStyle.createSurface(
                            context = context,
                            fillColorRes = R.color.card_background,
                            cornerRadiusDp = 12,
                            strokeColorRes = if (field === activeField) {
                                R.color.accent
                            } else {
                                R.color.page_section_divider
                            }
                        )
                    }
                },
                onVisibilityChanged = {
                    if (isShowing) {
                        scrimView.post {
                            if (isShowing) {
                                applyAdaptiveSheetHeight()
                            }
                        }
                    }
                },
                integerInputs = setOf(first),
                unit = { field ->
                    if (field === first) firstUnitText else "元"
                }
            ).apply {
                setBuiltInKeyboardEnabled(this@TaskPreparationSheet.useBuiltInKeyboard)
            }
            content.addView(
                drawer.root,
                matchWidthWrapHeight().apply {
                    topMargin = dp(8)
                    bottomMargin = dp(12)
                }
            )
            numberDrawer = drawer
        }
        content.addView(actionRow)
    }

    // An open number drawer is closed first instead of dismissing the sheet.
    override fun cancel() {
        if (numberDrawer?.isOpen == true) {
            numberDrawer?.hide()
        } else {
            super.cancel()
        }
    }

    // A tap outside the number drawer and the input fields closes the drawer.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            pointerDownX = event.rawX
            pointerDownY = event.rawY
        }
        // Only a tap, meaning a finger that moved less than 8 dp on both axes between down and up,
        // can close the drawer. Scrolling the form leaves it open.
        if (event.actionMasked == MotionEvent.ACTION_UP &&
            numberDrawer?.isOpen == true &&
            abs(event.rawX - pointerDownX) < dp(8) &&
            abs(event.rawY - pointerDownY) < dp(8)
        ) {
            // Taps inside the drawer or on any input are passed through unchanged, so typing into
            // or switching between fields keeps the drawer open.
            if (containsEvent(event, requireNotNull(numberDrawer).root)) {
                return super.dispatchTouchEvent(event)
            }
            if (fields.values.any { containsEvent(event, it) }) {
                return super.dispatchTouchEvent(event)
            }
            numberDrawer?.hide()
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Returns false for a view with no visible area, such as a hidden drawer. It compares the
     * event's own x and y against the view's global visible rectangle.
     */
    private fun containsEvent(event: MotionEvent, view: View): Boolean {
        val rect = Rect()
        val visible = view.getGlobalVisibleRect(rect)
        return visible && rect.contains(event.x.toInt(), event.y.toInt())
    }

    /**
     * Builds a labelled input: a label row, then a bordered row holding the EditText and its unit.
     * The EditText is registered in fields under key, and the tag "task.preparation.<key>" is set
     * on it.
     */
    private fun createField(
        key: String,
        labelRes: Int,
        unitRes: Int,
        money: Boolean,
        initialValue: String?
    ): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        TextView(context).apply {
                            setText(labelRes)
                            textSize = 14f
                            setTypeface(typeface, Typeface.BOLD)
                            setTextColor(context.getColor(R.color.primary_text))
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    )
                    // The cash note appears beside every money label, change or cash, but only on
                    // new entries.
                    if (money && !adjustmentMode) {
                        addView(
                            TextView(context).apply {
                                tag = "task.preparation.cash.note"
                                setText(R.string.task_preparation_cash_note)
                                textSize = 11f
                                gravity = Gravity.END
                                maxLines = 2
                                setTextColor(context.getColor(R.color.secondary_text))
                            },
                            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                                .apply { marginStart = dp(8) }
                        )
                    }
                },
                matchWidthWrapHeight().apply { topMargin = dp(10) }
            )
            val input = EditText(context).apply {
                tag = "task.preparation.$key"
                hint = "0"
                // An absent initial value becomes "0". The cursor is then moved to the end of the
                // text.
                setText(initialValue ?: "0")
                setSelection(text.length)
                isSingleLine = true
                // Box fields accept digits only, while money fields also allow a decimal point.
                // The length limits of 7 and 12 characters bound what BOX_PATTERN and
                // MONEY_PATTERN later check.
                inputType = InputType.TYPE_CLASS_NUMBER or
                    if (money) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0
                filters = arrayOf(InputFilter.LengthFilter(if (money) 12 else 7))
                background = null
                setPadding(dp(14), 0, dp(8), 0)
            }
            fields[key] = input
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    background = BusinessVisualStyle.createSurface(
                        context = context,
                        fillColorRes = R.color.card_background,
                        cornerRadiusDp = 12,
                        strokeColorRes = R.color.page_section_divider
                    )
                    addView(
                        input,
                        LinearLayout.LayoutParams(0, dp(50), 1f)
                    )
                    addView(
                        TextView(context).apply {
                            setText(unitRes)
                            setTypeface(typeface, Typeface.BOLD)
                            setTextColor(context.getColor(R.color.secondary_text))
                            setPadding(dp(8), 0, dp(14), 0)
                            gravity = Gravity.CENTER
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            dp(50)
                        )
                    )
                },
                matchWidthWrapHeight().apply { topMargin = dp(6) }
            )
        }
    }

    /**
     * Fields are read in a fixed order, and the first invalid one stops submission. Only that
     * field gets an error, and setSubmitting is not called. Hidden fields take the adjustment's
     * initial values, or 0 and "0" for new entries.
     */
    private fun submit() {
        val boxes = readBoxes(
            FIELD_GOODS,
            initialPreparation?.carriedGoodsBoxes ?: 0
        ) ?: return
        val emptyBoxes = readBoxes(
            FIELD_EMPTY,
            initialPreparation?.carriedEmptyBoxes ?: 0
        ) ?: return
        val change = readMoney(
            FIELD_CHANGE,
            initialPreparation?.carriedChangeAmount ?: "0"
        ) ?: return
        val cash = readMoney(
            FIELD_CASH,
            initialPreparation?.carriedCashAmount ?: "0"
        ) ?: return
        setSubmitting(true)
        submitAction(
            TaskPreparationForm(
                taskType = taskType,
                preparation = TaskPreparationInput(
                    carriedGoodsBoxes = boxes,
                    carriedChangeAmount = change,
                    carriedEmptyBoxes = emptyBoxes,
                    carriedCashAmount = cash
                )
            )
        )
    }

    // Fields not shown for the current task type fall back to hiddenValue.
    private fun readBoxes(key: String, hiddenValue: Int): Int? {
        val input = fields[key] ?: return hiddenValue
        val value = input.text.toString().trim()
        // Leading zeros are accepted, so "0012" submits 12. Blank input or any non-digit character
        // fails the pattern, yields null and marks the field with an error.
        return value.takeIf { it.matches(BOX_PATTERN) }?.toIntOrNull().also { result ->
            if (result == null) {
                input.error = context.getString(R.string.task_preparation_invalid_boxes)
            }
        }
    }

    /**
     * Money is returned as the trimmed text rather than a number. "12.5" passes unchanged, while
     * "12.", ".5" and a ten-digit whole part fail.
     */
    private fun readMoney(key: String, hiddenValue: String): String? {
        val input = fields[key] ?: return hiddenValue
        val value = input.text.toString().trim()
        if (!value.matches(MONEY_PATTERN)) {
            input.error = context.getString(R.string.task_preparation_invalid_amount)
            return null
        }
        return value
    }

    private fun createActionButton(
        textRes: Int,
        primary: Boolean,
        click: () -> Unit
    ): Button = DialogVisualStyle.createActionButton(
        context = context,
        textRes = textRes,
        colorRes = R.color.accent,
        primary = primary,
        onClick = click
    )

    /**
     * The two buttons share the row equally at 46 dp high, with a 12 dp gap before the start
     * button.
     */
    private fun createActionRow(): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                cancelButton,
                LinearLayout.LayoutParams(0, dp(46), 1f)
            )
            addView(
                startButton,
                LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginStart = dp(12) }
            )
        }

    private fun createDragHandle(): View = View(context).apply {
        background = GradientDrawable().apply {
            cornerRadius = dp(2).toFloat()
            setColor(context.getColor(R.color.dialog_secondary_border))
        }
        layoutParams = LinearLayout.LayoutParams(dp(42), dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    /**
     * Only the two top corners are rounded, at 22 dp. The bottom corners stay square because the
     * card is pinned to the bottom edge.
     */
    private fun createSheetBackground(): GradientDrawable =
        GradientDrawable().apply {
            cornerRadii = floatArrayOf(
                dp(22).toFloat(), dp(22).toFloat(),
                dp(22).toFloat(), dp(22).toFloat(),
                0f, 0f, 0f, 0f
            )
            setColor(context.getColor(R.color.card_background))
        }

    /**
     * Repeated reports of the same inset return early, so a steady keyboard does not trigger
     * layout work. When the inset changes on an adaptive form, the sheet is resized and then the
     * focused input is scrolled back into view.
     */
    private fun updateInputMethodBottomInset(bottomInset: Int) {
        if (inputMethodBottomInset == bottomInset) {
            return
        }
        inputMethodBottomInset = bottomInset
        if (isShowing && usesAdaptiveContentHeight()) {
            scrimView.post {
                if (isShowing && usesAdaptiveContentHeight()) {
                    applyAdaptiveSheetHeight()
                    formScrollView.ensureFocusedInputVisible()
                }
            }
        }
    }

    /**
     * Passes the sheet's views, a 24 dp top clearance and the current keyboard inset to the shared
     * layout helper, and returns that helper's result.
     */
    private fun applyAdaptiveSheetHeight(): Int {
        return applyAdaptiveInputBottomSheetLayout(
            rootView = scrimView,
            sheetView = content,
            formScrollView = formScrollView,
            topClearance = dp(SHEET_TOP_CLEARANCE_DP),
            inputMethodBottomInset = inputMethodBottomInset
        )
    }

    /**
     * Decided only by task type and adjustment mode, so the answer stays fixed from rebuildContent
     * until the next showFor or showAdjustment.
     */
    private fun usesAdaptiveContentHeight(): Boolean = shouldUseAdaptiveTaskPreparationHeight(
        taskType = taskType,
        adjustmentMode = adjustmentMode
    )

    private fun matchWidthWrapHeight(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

    private companion object {
        const val SHEET_BOTTOM_PADDING_DP = 18
        const val SHEET_TOP_CLEARANCE_DP = 24
        const val FIELD_GOODS = "goods"
        const val FIELD_CHANGE = "change"
        const val FIELD_EMPTY = "empty"
        const val FIELD_CASH = "cash"
        // One to seven digits, which matches the 7-character length filter on box fields, so any
        // text that passes fits in an Int.
        val BOX_PATTERN = Regex("^[0-9]{1,7}$")
        // One to nine whole digits, optionally followed by a point and one or two decimals, for
        // example "123456789.99".
        val MONEY_PATTERN = Regex("^[0-9]{1,9}(?:\\.[0-9]{1,2})?$")
    }
}

fun shouldShowTaskPreparationEmptyBoxes(
    taskType: String,
    adjustmentMode: Boolean
): Boolean = taskType == "PURCHASE" || adjustmentMode

fun shouldUseAdaptiveTaskPreparationHeight(
    taskType: String,
    adjustmentMode: Boolean
): Boolean = taskType == "PURCHASE" || !adjustmentMode
