/*
 * Turns the text fields of a delivery adjustment form into a draft, returning null as soon as any
 * field fails to parse or falls outside its range. Both parsers read amounts through
 * parseLimitedDecimal and reject a deduction larger than the receivable they are given.
 * editableAdjustmentMaximum computes that ceiling for each adjustment type.
 *
 * Bottom-sheet dialog that collects either a return-refund or a breakage adjustment for one
 * customer's delivery, checks it and passes the resulting draft to a caller-supplied callback.
 * Each show method fills the shared inputs, chooses which fields appear and computes the deduction
 * ceiling. Then showConfigured resets state, shows the full-screen window and slides the sheet up
 * once the first layout has run. A valid submit locks the form and calls the callback, and the
 * caller must answer with finishSubmission to close the sheet or unlock it. The submitting and
 * isClosing flags block re-entry, and every dismissal runs resetAfterDismiss.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R
import java.math.BigDecimal

private const val ANIMATION_DURATION_MS = 190L
private const val SHEET_TOP_CLEARANCE_DP = 24
private const val SHEET_BOTTOM_PADDING_DP = 18
private const val MAX_REASON_LENGTH = 300
private const val MAX_EMPTY_BOXES = 9_999_999
private const val MONEY_INTEGER_DIGITS = 9
private const val RETURN_WEIGHT_INTEGER_DIGITS = 7
/**
 * Allows one to nine digits, then optionally a point with one or two decimals; there is no sign,
 * so "-1", "1." and "1.234" all fail.
 */
private val DECIMAL_PATTERN = Regex("^\\d{1,9}(?:\\.\\d{1,2})?$")

internal fun parseReturnRefundDraft(
    returnWeightText: String,
    returnedEmptyBoxesText: String,
    deductionAmountText: String,
    currentReceivable: BigDecimal
): CustomerDeliveryAdjustmentDraft? {
    val returnWeight = parseLimitedDecimal(
        returnWeightText,
        maximumIntegerDigits = RETURN_WEIGHT_INTEGER_DIGITS
    ) ?: return null
    // Blank or non-numeric text gives null from toIntOrNull, so the box count has no default and
    // must be written out, even as "0".
    val returnedEmptyBoxes = returnedEmptyBoxesText.trim().toIntOrNull()
        ?.takeIf { it in 0..MAX_EMPTY_BOXES }
        ?: return null
    // Here allowZero is off, so a zero deduction rejects a return refund, while a breakage accepts
    // zero.
    val deductionAmount = parseLimitedDecimal(
        deductionAmountText,
        maximumIntegerDigits = MONEY_INTEGER_DIGITS
    ) ?: return null
    // BigDecimal comparison goes by value, so "100.00" against a receivable of 100 is equal and
    // passes.
    if (deductionAmount > currentReceivable) return null
    return CustomerDeliveryAdjustmentDraft(
        type = CustomerDeliveryAdjustmentType.RETURN_REFUND,
        returnWeightKg = returnWeight,
        returnedEmptyBoxes = returnedEmptyBoxes,
        deductionAmount = deductionAmount
    )
}

internal fun parseBreakageDraft(
    deductionAmountText: String,
    reasonText: String,
    currentReceivable: BigDecimal
): CustomerDeliveryAdjustmentDraft? {
    val deductionAmount = parseLimitedDecimal(
        deductionAmountText,
        maximumIntegerDigits = MONEY_INTEGER_DIGITS,
        allowZero = true
    ) ?: return null
    val reason = reasonText.trim()
    // The reason length is counted in code points, so a character stored as a surrogate pair
    // counts once toward the 300 limit.
    if (deductionAmount > currentReceivable ||
        reason.codePointCount(0, reason.length) > MAX_REASON_LENGTH
    ) return null
    return CustomerDeliveryAdjustmentDraft(
        type = CustomerDeliveryAdjustmentType.BREAKAGE,
        deductionAmount = deductionAmount,
        reason = reason
    )
}

internal fun editableAdjustmentMaximum(
    type: CustomerDeliveryAdjustmentType,
    currentReceivable: BigDecimal,
    previousDeduction: BigDecimal?
): BigDecimal = when (type) {
    // For a return refund, any earlier deduction is added back: a receivable of 50 with a previous
    // deduction of 20 allows up to 70. A null previous deduction adds zero.
    CustomerDeliveryAdjustmentType.RETURN_REFUND ->
        currentReceivable + (previousDeduction ?: BigDecimal.ZERO)
    CustomerDeliveryAdjustmentType.BREAKAGE -> currentReceivable
}

private fun parseLimitedDecimal(
    text: String,
    maximumIntegerDigits: Int,
    allowZero: Boolean = false
): BigDecimal? {
    val normalized = text.trim()
    if (!DECIMAL_PATTERN.matches(normalized)) return null
    // Significant digits before the decimal point, ignoring leading zeros
    val integerDigits = normalized
        .substringBefore('.')
        .trimStart('0')
        .ifEmpty { "0" }
        .length
    // The regex already caps the integer part at nine digits, so this count only tightens it
    // further for return weight, which allows seven. For example, "0001234567.5" has seven
    // significant digits and is accepted.
    val value = normalized.toBigDecimalOrNull() ?: return null
    // This check applies only to the value: "0.00" counts as zero and is rejected unless allowZero
    // is set.
    val valid = if (allowZero) value >= BigDecimal.ZERO else value > BigDecimal.ZERO
    return value.takeIf { valid && integerDigits <= maximumIntegerDigits }
}

/**
 * Builds layout params that fill the parent's width and wrap the content's height.
 */
internal fun matchWidth(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
)

/**
 * The callback gets true right after the window is shown and false from the dismiss listener, so
 * each show is paired with one hide.
 */
class CustomerDeliveryAdjustmentSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) : Dialog(context) {
    private val titleView = TextView(context).apply {
        textSize = 21f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }
    private val summaryView = TextView(context).apply {
        textSize = 13f
        setTextColor(context.getColor(R.color.secondary_text))
    }
    /**
     * The three number inputs are built once and reused by both modes. Weight and deduction accept
     * decimals up to 12 characters, while the box count accepts whole numbers up to 7 characters.
     */
    private val returnWeightInput = numberInput(R.string.delivery_adjustment_return_weight_hint)
    private val returnedEmptyBoxesInput =
        numberInput(R.string.delivery_adjustment_return_empty_boxes_hint, decimal = false)
    private val deductionAmountInput = numberInput(R.string.delivery_adjustment_deduction_amount_hint)
    /**
     * The Done listener set here applies only until showBreakage passes this field to
     * configureEditorActions, which replaces it with the shared listener.
     */
    private val reasonInput = EditText(context).apply {
        setHint(R.string.delivery_adjustment_breakage_reason_hint)
        textSize = 16f
        setTextColor(context.getColor(R.color.primary_text))
        setHintTextColor(context.getColor(R.color.secondary_text))
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        filters = arrayOf(InputFilter.LengthFilter(300))
        gravity = Gravity.TOP or Gravity.START
        setPadding(dp(12), dp(12), dp(12), dp(12))
        imeOptions = EditorInfo.IME_ACTION_DONE
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }
    }
    private val fieldsHost = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    private val formScrollView = FocusedInputAwareScrollView(context).apply {
        isFillViewport = false
        isVerticalScrollBarEnabled = false
        addView(fieldsHost, matchWidth())
    }
    /**
     * Cancel goes through the overridden cancel(), so it does nothing while a submission is in
     * flight.
     */
    private val cancelButton = actionButton(R.string.action_cancel, primary = false) { cancel() }
    private val submitButton = actionButton(R.string.delivery_adjustment_submit, primary = true) {
        submit()
    }
    /**
     * Kotlin initializes properties in declaration order. createScrimView adds sheetView and
     * scrimBackgroundView, so both must be built before scrimView, or addView would receive an
     * uninitialized view.
     */
    private val sheetView = createSheetView()
    private val scrimBackgroundView = createScrimBackgroundView()
    private val scrimView = createScrimView()

    /**
     * Selects the parser and the error message used in submit, and is set by whichever show method
     * ran last.
     */
    private var type = CustomerDeliveryAdjustmentType.RETURN_REFUND
    /**
     * Upper bound passed to both parsers and shown in the error text. It drops back to zero after
     * every dismissal.
     */
    private var maximumDeduction = BigDecimal.ZERO
    private var submitAction: (CustomerDeliveryAdjustmentDraft) -> Unit = {}

    /**
     * True from a valid submit until finishSubmission(false) or dismissal. While set it blocks
     * cancel, repeat submits and all input.
     */
    private var submitting = false
    /**
     * True only during the exit animation, and it stops refits, re-entrance and submits until the
     * dismiss listener clears it.
     */
    private var isClosing = false
    /**
     * Last keyboard inset reported by the safe-area helper, fed into the sheet height calculation.
     */
    private var inputMethodBottomInset = 0

    init {
        // The window feature must be requested before setContentView, otherwise the platform
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(scrimView)
        setCancelable(true)
        // The scrim fills the whole window and its click listener calls cancel(), so outside taps
        // still close the sheet with the animation.
        setCanceledOnTouchOutside(false)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The platform dim is cleared because scrimBackgroundView draws its own tint, which
            // fades in and out with the sheet.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // ADJUST_RESIZE shrinks the window when the keyboard opens, which fires the layout
            // listener below. STATE_ALWAYS_HIDDEN keeps the keyboard closed when the sheet first
            // appears.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            )
            // Keyboard inset changes reported by the helper are routed to
            // updateInputMethodBottomInset.
            configureBottomSheetSafeArea(
                window = this,
                rootView = scrimView,
                sheetView = sheetView,
                baseBottomPadding = dp(18),
                onInputMethodBottomInsetChanged = ::updateInputMethodBottomInset
            )
        }
        // Every dismissal path ends here, whether it comes from the animation end, a re-show or
        // the system.
        setOnDismissListener { resetAfterDismiss() }
        // Re-fit the sheet whenever the available height changes while it is shown.
        scrimView.addOnLayoutChangeListener { _, left, top, right, bottom, _, oldTop, _, oldBottom ->
            if (!isShowing) return@addOnLayoutChangeListener
            // Only height changes trigger a refit. For example, if the keyboard shrinks the scrim
            // from 2000 to 1200 px, 1200 differs from 2000 and a refit is posted. The post runs it
            // after the current layout pass, and the state is checked again because the sheet may
            // have started closing in the meantime.
            val currentHeight = bottom - top
            val previousHeight = oldBottom - oldTop
            if (currentHeight > 0 && currentHeight != previousHeight && !isClosing) {
                scrimView.post {
                    if (isShowing && !isClosing) {
                        applyAdaptiveSheetHeight()
                    }
                }
            }
        }
    }

    /**
     * Prefills the fields from an existing adjustment, or leaves them empty when there is none.
     * The ceiling comes from editableAdjustmentMaximum, which receives the existing deduction.
     */
    fun showReturnRefund(
        customerName: String,
        receivable: BigDecimal,
        existing: PendingPaymentReturnRefund?,
        onSubmit: (CustomerDeliveryAdjustmentDraft) -> Unit
    ) {
        type = CustomerDeliveryAdjustmentType.RETURN_REFUND
        titleView.setText(R.string.delivery_payment_return_refund)
        // stripTrailingZeros shortens a stored weight such as 2.500 to "2.5" for editing.
        returnWeightInput.setText(
            existing?.returnWeightKg?.stripTrailingZeros()?.toPlainString().orEmpty()
        )
        // A missing box count becomes "" and then "0" through ifBlank, so the field never starts
        // empty.
        returnedEmptyBoxesInput.setText(existing?.returnedEmptyBoxes?.toString().orEmpty().ifBlank { "0" })
        // toPlainString keeps the stored scale, so 12.50 stays "12.50", unlike the weight above.
        deductionAmountInput.setText(existing?.deductionAmount?.toPlainString().orEmpty())
        // The reason field is hidden in this mode and is cleared so breakage text cannot carry
        // over.
        reasonInput.text.clear()
        configureFields(
            labeled(R.string.delivery_adjustment_return_weight, returnWeightInput),
            labeled(R.string.delivery_adjustment_return_empty_boxes, returnedEmptyBoxesInput),
            labeled(R.string.delivery_adjustment_deduction_amount, deductionAmountInput)
        )
        // This list order fixes the Next chain: weight, then boxes, then deduction, whose Done key
        // submits.
        configureEditorActions(listOf(returnWeightInput, returnedEmptyBoxesInput, deductionAmountInput))
        showConfigured(
            customerName = customerName,
            receivable = receivable,
            editableAmount = editableAdjustmentMaximum(
                type,
                receivable,
                existing?.deductionAmount
            ),
            onSubmit = onSubmit
        )
    }

    fun showBreakage(
        customerName: String,
        receivable: BigDecimal,
        existing: PendingPaymentBreakage?,
        onSubmit: (CustomerDeliveryAdjustmentDraft) -> Unit
    ) {
        type = CustomerDeliveryAdjustmentType.BREAKAGE
        titleView.setText(R.string.delivery_payment_add_breakage)
        // The return-refund fields are hidden in this mode, but they are reset so earlier values
        // do not linger in the reused inputs.
        returnWeightInput.text.clear()
        returnedEmptyBoxesInput.setText("0")
        deductionAmountInput.setText(existing?.deductionAmount?.toPlainString().orEmpty())
        reasonInput.setText(existing?.reason.orEmpty())
        configureFields(
            labeled(R.string.delivery_adjustment_deduction_amount, deductionAmountInput),
            labeled(
                R.string.delivery_adjustment_breakage_reason,
                reasonInput,
                tall = true
            )
        )
        // The reason is last in the list, so it gets Done and submits from the keyboard.
        configureEditorActions(listOf(deductionAmountInput, reasonInput))
        showConfigured(
            customerName = customerName,
            receivable = receivable,
            editableAmount = editableAdjustmentMaximum(
                type,
                receivable,
                existing?.deductionAmount
            ),
            onSubmit = onSubmit
        )
    }

    /**
     * The caller's answer to a submitted draft. Success slides the sheet away, while failure
     * re-enables the form so the user can edit and try again.
     */
    fun finishSubmission(success: Boolean) {
        if (success) {
            dismissAnimated()
        } else {
            setSubmitting(false)
        }
    }

    /**
     * Back presses, the Cancel button and scrim taps all arrive here. They are ignored while
     * submitting and otherwise close the sheet with the exit animation.
     */
    override fun cancel() {
        if (!submitting) dismissAnimated()
    }

    private fun showConfigured(
        customerName: String,
        receivable: BigDecimal,
        editableAmount: BigDecimal,
        onSubmit: (CustomerDeliveryAdjustmentDraft) -> Unit
    ) {
        // Any open instance is dismissed before the reused views are refilled for the new content.
        if (isShowing) {
            setOnDismissListener(null)
            dismiss()
            resetAfterDismiss()
            setOnDismissListener { resetAfterDismiss() }
        }
        maximumDeduction = editableAmount
        submitAction = onSubmit
        summaryView.text = context.getString(
            R.string.delivery_adjustment_customer_receivable,
            customerName,
            receivable.toMoneyText()
        )
        clearErrors()
        // fieldsHost is shared between modes, so the scroll position is returned to the top.
        formScrollView.scrollTo(0, 0)
        // The inset restarts at zero until the safe-area helper reports a new value.
        inputMethodBottomInset = 0
        setSubmitting(false)
        // Resets the sheet to wrap-content at the bottom so the height left from a previous
        // showing does not apply to the new content.
        sheetView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        // Start state for the entrance: the tint is invisible and the sheet is pushed down by a
        // full screen height, which places it off screen.
        scrimBackgroundView.alpha = 0f
        sheetView.translationY = context.resources.displayMetrics.heightPixels.toFloat()
        super.show()
        onBottomSafeAreaVisibilityChanged(true)
        window?.apply {
            // The window covers the whole screen, so the scrim can catch every tap. Decor padding
            // is removed so the sheet reaches the screen edges.
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle(this)
        }
        // Posted so sizes exist after the first layout. The value returned by the height fit
        // becomes the starting offset, and animateEntrance then moves the sheet to 0.
        scrimView.post {
            sheetView.translationY = applyAdaptiveSheetHeight().toFloat()
            animateEntrance()
        }
    }

    private fun submit() {
        // Ignores keyboard Done or button taps while a draft is pending or the sheet is closing.
        if (submitting || isClosing) return
        val draft = when (type) {
            CustomerDeliveryAdjustmentType.RETURN_REFUND -> parseReturnRefundDraft(
                returnWeightText = returnWeightInput.text.toString(),
                returnedEmptyBoxesText = returnedEmptyBoxesInput.text.toString(),
                deductionAmountText = deductionAmountInput.text.toString(),
                currentReceivable = maximumDeduction
            )
            CustomerDeliveryAdjustmentType.BREAKAGE -> parseBreakageDraft(
                deductionAmountText = deductionAmountInput.text.toString(),
                reasonText = reasonInput.text.toString(),
                currentReceivable = maximumDeduction
            )
        }
        // Any parse failure puts one error on the deduction field, whichever input was wrong, and
        // the message is formatted with the current ceiling.
        if (draft == null) {
            deductionAmountInput.error = context.getString(
                if (type == CustomerDeliveryAdjustmentType.BREAKAGE) {
                    R.string.delivery_adjustment_breakage_invalid
                } else {
                    R.string.delivery_adjustment_invalid
                },
                maximumDeduction.toMoneyText()
            )
            return
        }
        clearErrors()
        // The form is locked before the callback runs, so further taps are ignored until
        // finishSubmission or dismissal.
        setSubmitting(true)
        submitAction(draft)
    }

    private fun configureFields(vararg fields: android.view.View) {
        // Clears the previous mode's rows, then adds the new ones in the order given, which is the
        // on-screen order.
        fieldsHost.removeAllViews()
        fields.forEach(fieldsHost::addView)
    }

    /**
     * Gives every input but the last a Next action and the last one Done. For two inputs, index 0
     * gets Next and index 1 gets Done.
     */
    private fun configureEditorActions(inputs: List<EditText>) {
        inputs.forEachIndexed { index, input ->
            input.imeOptions = if (index == inputs.lastIndex) {
                EditorInfo.IME_ACTION_DONE
            } else {
                EditorInfo.IME_ACTION_NEXT
            }
            input.setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        submit()
                        true
                    }
                    EditorInfo.IME_ACTION_NEXT -> {
                        // getOrNull yields null past the end, so Next on the last field does
                        // nothing instead of throwing.
                        inputs.getOrNull(index + 1)?.requestFocus()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    private fun createSheetView(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(10), dp(20), dp(18))
            background = GradientDrawable().apply {
                // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top corners are rounded.
                cornerRadii = floatArrayOf(
                    dp(22).toFloat(), dp(22).toFloat(),
                    dp(22).toFloat(), dp(22).toFloat(),
                    0f, 0f, 0f, 0f
                )
                setColor(context.getColor(R.color.card_background))
            }
            // The small centered bar drawn above the title.
            addView(
                View(context).apply {
                    background = GradientDrawable().apply {
                        cornerRadius = dp(2).toFloat()
                        setColor(context.getColor(R.color.dialog_secondary_border))
                    }
                },
                LinearLayout.LayoutParams(dp(42), dp(4)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                }
            )
            addView(
                titleView,
                matchWidth().apply { topMargin = dp(12) }
            )
            addView(
                summaryView,
                matchWidth().apply { topMargin = dp(4) }
            )
            // Zero height with weight 1 gives the form only the space left over after the title,
            // summary and buttons. When the sheet height is limited, the form shrinks and scrolls
            // while the buttons stay visible.
            addView(
                formScrollView,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(
                        cancelButton,
                        LinearLayout.LayoutParams(
                            0,
                            dp(46),
                            1f
                        )
                    )
                    addView(
                        submitButton,
                        LinearLayout.LayoutParams(
                            0,
                            dp(46),
                            1f
                        ).apply { marginStart = dp(12) }
                    )
                },
                matchWidth().apply { topMargin = dp(10) }
            )
        }
    }

    /**
     * Wraps an input with a bold label and the shared rounded surface. The input is first detached
     * from any previous row because a view can have only one parent, and addView throws otherwise.
     */
    private fun labeled(@StringRes labelRes: Int, input: android.view.View, tall: Boolean = false): LinearLayout {
        (input.parent as? ViewGroup)?.removeView(input)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                TextView(context).apply {
                    setText(labelRes)
                    textSize = 14f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(context.getColor(R.color.primary_text))
                }
            )
            input.background = BusinessVisualStyle.createSurface(
                context = this.context,
                fillColorRes = R.color.card_background,
                cornerRadiusDp = 12,
                strokeColorRes = R.color.page_section_divider
            )
            // The reason field keeps the 12dp padding on all sides set at construction. Other
            // inputs get horizontal padding only, and their fixed height keeps the text vertically
            // centered.
            if (input !is EditText || input != reasonInput) {
                input.setPadding(dp(12), 0, dp(12), 0)
            }
            addView(
                input,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(if (tall) 76 else 50)
                ).apply { topMargin = dp(6) }
            )
            layoutParams = matchWidth().apply { topMargin = dp(10) }
        }
    }

    private fun numberInput(@StringRes hintRes: Int, decimal: Boolean = true): EditText {
        return EditText(context).apply {
            setHint(hintRes)
            textSize = 16f
            setTextColor(context.getColor(R.color.primary_text))
            setHintTextColor(context.getColor(R.color.secondary_text))
            isSingleLine = true
            // Without the decimal flag, TYPE_CLASS_NUMBER shows a digits-only keyboard with no
            // decimal point or sign.
            inputType = InputType.TYPE_CLASS_NUMBER or if (decimal) {
                InputType.TYPE_NUMBER_FLAG_DECIMAL
            } else {
                0
            }
            filters = arrayOf(InputFilter.LengthFilter(if (decimal) 12 else 7))
        }
    }

    private fun actionButton(
        @StringRes textRes: Int,
        primary: Boolean,
        onClick: () -> Unit
    ): Button {
        return DialogVisualStyle.createActionButton(
            context = context,
            textRes = textRes,
            colorRes = R.color.delivery_customer_action_background,
            primary = primary,
            onClick = onClick
        )
    }

    /**
     * Tapping the tint calls cancel(), so outside taps are ignored while a submission is in
     * flight.
     */
    private fun createScrimBackgroundView(): View {
        return View(context).apply {
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            isClickable = true
            setOnClickListener { cancel() }
        }
    }

    private fun createScrimView(): FrameLayout {
        return FrameLayout(context).apply {
            addView(
                scrimBackgroundView,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            addView(
                sheetView,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM
                )
            )
        }
    }

    /**
     * Repeated reports of the same inset are skipped. A new value is stored even when the sheet is
     * hidden, and it only triggers a refit while the sheet is shown and not closing.
     */
    private fun updateInputMethodBottomInset(bottomInset: Int) {
        if (inputMethodBottomInset == bottomInset) return
        inputMethodBottomInset = bottomInset
        if (!isShowing || isClosing) return
        scrimView.post {
            if (!isShowing || isClosing) return@post
            // The sheet is refit first, then the focused field is scrolled into view within the
            // new height.
            applyAdaptiveSheetHeight()
            formScrollView.ensureFocusedInputVisible()
        }
    }

    /**
     * The returned Int is used by showConfigured as the sheet's starting vertical offset.
     */
    private fun applyAdaptiveSheetHeight(): Int {
        return applyAdaptiveInputBottomSheetLayout(
            rootView = scrimView,
            sheetView = sheetView,
            formScrollView = formScrollView,
            topClearance = dp(24),
            inputMethodBottomInset = inputMethodBottomInset
        )
    }

    private fun animateEntrance() {
        // Skips the entrance if a close began before the posted call ran.
        if (!isShowing || isClosing) return
        scrimBackgroundView.animate().alpha(1f).setDuration(190L).start()
        sheetView.animate()
            .translationY(0f)
            .setDuration(190L)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * The early return makes repeated calls harmless. The sheet slides down by its own height and
     * the real dismiss runs when the animation ends, which then triggers resetAfterDismiss.
     */
    private fun dismissAnimated() {
        if (!isShowing || isClosing) return
        isClosing = true
        scrimBackgroundView.animate().alpha(0f).setDuration(190L).start()
        sheetView.animate()
            .translationY(sheetView.height.toFloat())
            .setDuration(190L)
            .withEndAction { dismiss() }
            .start()
    }

    /**
     * Disables every field and both buttons together, so input cannot change the form while the
     * caller handles the draft.
     */
    private fun setSubmitting(value: Boolean) {
        submitting = value
        listOf(
            returnWeightInput,
            returnedEmptyBoxesInput,
            deductionAmountInput,
            reasonInput,
            cancelButton,
            submitButton
        ).forEach { it.isEnabled = !value }
    }

    private fun clearErrors() {
        returnWeightInput.error = null
        returnedEmptyBoxesInput.error = null
        deductionAmountInput.error = null
        reasonInput.error = null
    }

    /**
     * Clears the callback and ceiling so a later show without fresh values cannot reuse them, then
     * reports the safe area hidden to match the true sent at show time.
     */
    private fun resetAfterDismiss() {
        isClosing = false
        setSubmitting(false)
        submitAction = {}
        maximumDeduction = BigDecimal.ZERO
        inputMethodBottomInset = 0
        onBottomSafeAreaVisibilityChanged(false)
    }
}
