/*
 * Turns raw form text into a TemporaryBalanceEntry, or returns null when any field fails a check.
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
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import java.math.BigDecimal
import java.util.UUID
import com.zendalia.deviceinfo.R

private const val MAX_PURPOSE_LENGTH = 100
private const val MAX_REMARK_LENGTH = 300
private const val MAX_MONEY_INPUT_LENGTH = 12
/**
 * Allows up to nine integer digits and an optional one or two decimals: "12.5" passes, while "1.",
 * "-3" and "1,000" fail.
 */
internal val TEMPORARY_MONEY_PATTERN = Regex("""^\d{1,9}(?:\.\d{1,2})?$""")

internal fun parseTemporaryBalanceEntry(
    clientRequestId: String,
    type: TemporaryBalanceType,
    purposeText: String,
    amountText: String,
    remarkText: String,
    availableCash: BigDecimal?
): TemporaryBalanceEntry? {
    val purpose = purposeText.trim()
    val remark = remarkText.trim()
    val normalizedAmount = amountText.trim()
    if (
        clientRequestId.isBlank() ||
        purpose.isEmpty() ||
        purpose.codePointCount(0, purpose.length) > MAX_PURPOSE_LENGTH ||
        remark.codePointCount(0, remark.length) > MAX_REMARK_LENGTH ||
        !TEMPORARY_MONEY_PATTERN.matches(normalizedAmount)
    ) return null
    // "0.00" matches the pattern but is rejected here.
    val amount = normalizedAmount.toBigDecimalOrNull()
        ?.takeIf { it > BigDecimal.ZERO } ?: return null
    // Only expenses are capped by cash, and a null availableCash means there is no cap.
    if (
        type == TemporaryBalanceType.EXPENSE &&
        availableCash != null &&
        amount > availableCash
    ) return null
    return TemporaryBalanceEntry(clientRequestId, type, purpose, amount, remark)
}

/*
 * Shows a bottom-sheet dialog where the user records a temporary expense or income with a purpose,
 * an amount and an optional remark. showEntry resets the form, slides the sheet up over a tinted
 * scrim and keeps the callback. On confirm, submitForm either marks the field at fault or locks
 * the form and passes the parsed entry to that callback. The caller must then call
 * finishSubmission: success slides the sheet away, and failure unlocks the form for another try.
 * Keyboard inset changes and root-height changes re-fit the sheet. The isClosing and submitting
 * flags hold back input while an exit or a submission is in progress.
 */
/**
 * The optional callback gets true right after the window is shown and false from the dismiss
 * listener, so each showing reports one true and one false.
 */
class TemporaryBalanceDialog(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit = {}
) : Dialog(context) {

    private val purposeInput = createInput(
        hintRes = R.string.temporary_balance_purpose_hint,
        inputTypeValue = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
        maxLength = 100,
        imeOptionsValue = EditorInfo.IME_ACTION_NEXT
    )

    private val amountInput = createInput(
        hintRes = R.string.temporary_balance_amount_hint,
        inputTypeValue = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
        maxLength = 12,
        imeOptionsValue = EditorInfo.IME_ACTION_NEXT
    )

    // Only the remark field ends with IME_ACTION_DONE, and the editor listener in init turns that
    // key into a submit.
    private val remarkInput = createInput(
        hintRes = R.string.temporary_balance_remark_hint,
        inputTypeValue = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        maxLength = 300,
        imeOptionsValue = EditorInfo.IME_ACTION_DONE,
        multiLine = true
    )

    private val expenseButton = createTypeButton(TemporaryBalanceType.EXPENSE)
    private val incomeButton = createTypeButton(TemporaryBalanceType.INCOME)
    private val balanceSummaryView = TextView(context).apply {
        textSize = 14f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.delivery_control_navy))
    }
    private val limitHintView = TextView(context).apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
    }
    // Kotlin runs property initializers in declaration order. createFormContent reads the three
    // inputs, both type buttons and limitHintView, so they must be declared above this line, or
    // addView would receive null.
    private val formScrollView = FocusedInputAwareScrollView(context).apply {
        isFillViewport = false
        isVerticalScrollBarEnabled = false
        addView(createFormContent(), matchWidthWrapHeightParams())
    }
    private val cancelButton = createActionButton(
        textRes = R.string.action_cancel,
        isPrimary = false,
        onClick = ::cancel
    )
    private val submitButton = createActionButton(
        textRes = R.string.dialog_button_confirm,
        isPrimary = true,
        onClick = ::submitForm
    )
    // sheetView needs balanceSummaryView, formScrollView and both action buttons, and scrimView
    // needs sheetView and scrimBackgroundView, so these three lines must stay in this order below
    // those fields.
    private val sheetView = createSheetView()
    private val scrimBackgroundView = createScrimBackgroundView()
    private val scrimView = createScrimView()
    private var selectedType = TemporaryBalanceType.EXPENSE
    private var availableCash: BigDecimal? = null
    // cashContext supplies the string resources for the balance summary, the expense limit hint
    // and the over-limit error, so all three texts follow the same context.
    private var cashContext = TemporaryBalanceCashContext.TASK
    private var submitting = false
    private var isClosing = false
    private var inputMethodBottomInset = 0
    // clientRequestId is set only in showEntry and cleared on dismiss. A failed submission
    // followed by a retry in the same showing therefore sends the same id again.
    private var clientRequestId = ""
    private var submitAction: (TemporaryBalanceEntry) -> Unit = {}

    // The dialog window fills the screen, and scrimView is its root. Taps outside the sheet hit
    // scrimBackgroundView, not the window edge, so setCanceledOnTouchOutside has no role and
    // cancellation goes through its click listener.
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(scrimView)
        setCancelable(true)
        setCanceledOnTouchOutside(false)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The system dim is cleared because scrimBackgroundView draws its own tint, whose
            // alpha is animated with the sheet.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            )
            // configureBottomSheetSafeArea reports keyboard height changes through
            // updateInputMethodBottomInset, which keeps the value for applyAdaptiveSheetHeight.
            configureBottomSheetSafeArea(
                window = this,
                rootView = scrimView,
                sheetView = sheetView,
                baseBottomPadding = dp(SHEET_BOTTOM_PADDING_DP),
                onInputMethodBottomInsetChanged = ::updateInputMethodBottomInset
            )
        }
        remarkInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitForm()
                true
            } else {
                false
            }
        }
        // A plain dismiss (from showEntry or from the end of the exit animation) always goes
        // through resetAfterDismiss.
        setOnDismissListener { resetAfterDismiss() }
        // Re-fit the sheet whenever the root view's height changes.
        scrimView.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            val currentHeight = bottom - top
            val previousHeight = oldBottom - oldTop
            // Skipping zero heights and unchanged heights means only a real resize triggers a
            // re-fit. Skipping while closing keeps the exit slide from being disturbed by a new
            // layout.
            if (!isShowing || currentHeight <= 0 || currentHeight == previousHeight || isClosing) return@addOnLayoutChangeListener
            // The re-fit is posted so it runs after the current layout pass. The flags are checked
            // again because the dialog may have closed in between.
            scrimView.post {
                if (isShowing && !isClosing) {
                    applyAdaptiveSheetHeight()
                }
            }
        }
        bindSelectedType()
    }

    // Opens the sheet for a new entry and replaces any showing already on screen.
    fun showEntry(
        availableCash: BigDecimal? = null,
        cashContext: TemporaryBalanceCashContext = TemporaryBalanceCashContext.TASK,
        onSubmit: (TemporaryBalanceEntry) -> Unit = {}
    ) {
        // resetAfterDismiss clears clientRequestId and submitAction, so the new values must be
        // assigned only after this.
        if (isShowing) {
            setOnDismissListener(null)
            dismiss()
            setOnDismissListener { resetAfterDismiss() }
            resetAfterDismiss()
        }
        // Negative cash is clamped. For example, -3.50 becomes 0, so an expense limit is then
        // shown as 0.00 and any positive expense counts as over the limit.
        this.availableCash = availableCash?.max(BigDecimal.ZERO)
        this.cashContext = cashContext
        clientRequestId = UUID.randomUUID().toString()
        submitAction = onSubmit
        resetForm()
        balanceSummaryView.isVisible = this.availableCash != null
        balanceSummaryView.text = this.availableCash?.let {
            context.getString(cashContext.currentCashRes, it.toMoneyText())
        }.orEmpty()
        bindSelectedType()
        inputMethodBottomInset = 0
        // Fresh wrap-content, bottom-gravity params give every showing the same starting layout
        // before it is re-fitted.
        sheetView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        scrimBackgroundView.alpha = 0f
        // Moving the sheet down by the full screen height keeps it off-screen for the first frame,
        // before its real height is known.
        sheetView.translationY = context.resources.displayMetrics.heightPixels.toFloat()
        super.show()
        onBottomSafeAreaVisibilityChanged(true)
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle(this)
        }
        // After the first layout, the value returned by applyAdaptiveSheetHeight becomes the
        // starting offset, and animateEntrance slides it to 0.
        scrimView.post {
            sheetView.translationY = applyAdaptiveSheetHeight().toFloat()
            animateEntrance()
        }
    }

    // The caller of the submit callback must report back here. Until it does, submitting stays
    // true, so every control stays disabled and cancel is ignored.
    fun finishSubmission(success: Boolean) {
        if (success) {
            dismissAnimated()
        } else {
            setSubmitting(false)
        }
    }

    // Back presses and scrim taps both come here. Both are ignored during a submission, and
    // otherwise they lead to the animated exit instead of an immediate dismiss.
    override fun cancel() {
        if (submitting) return
        dismissAnimated()
    }

    private fun createSheetView(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(10), dp(22), dp(18))
            background = BusinessVisualStyle.createBottomSheetBackground(context, SHEET_CORNER_RADIUS_DP)
            elevation = dp(12).toFloat()
            // Making the sheet clickable stops its taps from falling through to the scrim below,
            // which would cancel. Making it focusable lets resetForm park focus on it.
            isClickable = true
            isFocusable = true
            addView(
                createDragHandle(),
                LinearLayout.LayoutParams(dp(42), dp(4)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                }
            )
            addView(createTitleView(), matchWidthWrapHeightParams().withTopMargin(dp(14)))
            addView(balanceSummaryView, matchWidthWrapHeightParams().withTopMargin(dp(8)))
            addView(
                formScrollView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            addView(createButtonRow(), matchWidthWrapHeightParams().withTopMargin(dp(18)))
        }
    }

    private fun createFormContent(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(createFieldLabel(R.string.temporary_balance_type_label), matchWidthWrapHeightParams().withTopMargin(dp(18)))
            addView(createTypeSelector(), matchWidthWrapHeightParams().withTopMargin(dp(8)))
            addView(createLabeledInput(R.string.temporary_balance_purpose_required_label, purposeInput))
            addView(createLabeledInput(R.string.temporary_balance_amount_required_label, amountInput))
            addView(limitHintView, matchWidthWrapHeightParams().withTopMargin(dp(6)))
            addView(createLabeledInput(R.string.temporary_balance_remark_label, remarkInput))
        }
    }

    private fun createTitleView(): TextView {
        return TextView(context).apply {
            setText(R.string.action_temporary_balance)
            textSize = 21f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
            contentDescription = context.getString(R.string.temporary_balance_window_description)
        }
    }

    private fun createDragHandle(): View {
        return View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(2).toFloat()
                setColor(context.getColor(R.color.dialog_secondary_border))
            }
        }
    }

    private fun createTypeSelector(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Both type buttons take weight 1 with zero width, so they split the row equally after
            // the 10dp gap.
            addView(expenseButton, LinearLayout.LayoutParams(0, dp(TYPE_BUTTON_HEIGHT_DP), 1f))
            addView(incomeButton, LinearLayout.LayoutParams(0, dp(TYPE_BUTTON_HEIGHT_DP), 1f).apply {
                marginStart = dp(10)
            })
        }
    }

    private fun createTypeButton(type: TemporaryBalanceType): Button {
        return Button(context).apply {
            setText(type.labelRes)
            textSize = 15f
            isAllCaps = false
            setTypeface(typeface, Typeface.BOLD)
            // Clearing the platform minimums lets the fixed TYPE_BUTTON_HEIGHT_DP row height apply
            // as given.
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            setOnClickListener {
                // Type changes are refused while a submission is pending, so the chosen type
                // cannot change under an entry already sent.
                if (submitting) return@setOnClickListener
                selectedType = type
                // Any amount error is cleared because it may have come from the expense limit,
                // which does not apply to income.
                amountInput.error = null
                bindSelectedType()
            }
        }
    }

    // Repaints both type buttons and the limit hint from selectedType, availableCash and
    // cashContext. It must run after any of those change.
    private fun bindSelectedType() {
        bindTypeButton(expenseButton, TemporaryBalanceType.EXPENSE)
        bindTypeButton(incomeButton, TemporaryBalanceType.INCOME)
        val currentCash = availableCash
        // The hint appears only for an expense with a known balance. For example, with EXPENSE and
        // 50 available, it shows the expenseLimitRes text filled with 50.00, and switching to
        // INCOME hides it.
        limitHintView.text = if (selectedType == TemporaryBalanceType.EXPENSE && currentCash != null) {
            context.getString(cashContext.expenseLimitRes, currentCash.toMoneyText())
        } else {
            ""
        }
        limitHintView.isVisible = selectedType == TemporaryBalanceType.EXPENSE && currentCash != null
    }

    private fun bindTypeButton(button: Button, type: TemporaryBalanceType) {
        val selected = selectedType == type
        button.isSelected = selected
        // The selected button gets a filled (primary) background in its type's color with
        // card_background text, and the other gets the secondary style with primary_text.
        button.setTextColor(context.getColor(if (selected) R.color.card_background else R.color.primary_text))
        button.background = DialogVisualStyle.createActionBackground(
            context = context,
            accentColorRes = type.colorRes,
            primary = selected,
            cornerRadiusDp = TYPE_BUTTON_CORNER_RADIUS_DP
        )
        button.contentDescription = context.getString(type.labelRes)
    }

    private fun createLabeledInput(labelRes: Int, input: EditText): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(createFieldLabel(labelRes))
            addView(input, matchWidthWrapHeightParams().withTopMargin(dp(7)))
            // The wrapper carries its own 16dp top margin, so createFormContent adds it with no
            // extra params.
            layoutParams = matchWidthWrapHeightParams().withTopMargin(dp(16))
        }
    }

    private fun createFieldLabel(labelRes: Int): TextView {
        return TextView(context).apply {
            setText(labelRes)
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }
    }

    private fun createInput(
        hintRes: Int,
        inputTypeValue: Int,
        maxLength: Int,
        imeOptionsValue: Int,
        multiLine: Boolean = false
    ): EditText {
        return EditText(context).apply {
            setHint(hintRes)
            inputType = inputTypeValue
            // LengthFilter caps the typed character count. For example, the amount field accepts
            // at most 12 characters, including the decimal point.
            filters = arrayOf(InputFilter.LengthFilter(maxLength))
            imeOptions = imeOptionsValue
            textSize = 15f
            setTextColor(context.getColor(R.color.primary_text))
            setHintTextColor(context.getColor(R.color.secondary_text))
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = createInputBackground()
            // The remark field is 72dp tall and grows from 2 to 3 lines with text at the top. The
            // single-line fields are 48dp and centered vertically.
            minHeight = dp(if (multiLine) REMARK_INPUT_HEIGHT_DP else INPUT_HEIGHT_DP)
            gravity = if (multiLine) Gravity.TOP or Gravity.START else Gravity.CENTER_VERTICAL
            isSingleLine = !multiLine
            if (multiLine) {
                minLines = 2
                maxLines = 3
            }
        }
    }

    private fun createInputBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(INPUT_CORNER_RADIUS_DP).toFloat()
            setColor(context.getColor(R.color.card_background))
            setStroke(dp(1), context.getColor(R.color.page_section_divider))
        }
    }

    private fun createButtonRow(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(cancelButton, LinearLayout.LayoutParams(0, dp(ACTION_BUTTON_HEIGHT_DP), 1f))
            addView(submitButton, LinearLayout.LayoutParams(0, dp(ACTION_BUTTON_HEIGHT_DP), 1f).apply {
                marginStart = dp(12)
            })
        }
    }

    private fun createActionButton(
        textRes: Int,
        isPrimary: Boolean,
        onClick: () -> Unit
    ): Button {
        return DialogVisualStyle.createActionButton(
            context = context,
            textRes = textRes,
            colorRes = R.color.accent,
            primary = isPrimary,
            onClick = onClick
        )
    }

    private fun createScrimBackgroundView(): View {
        return View(context).apply {
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            isClickable = true
            isFocusable = true
            setOnClickListener { cancel() }
        }
    }

    private fun createScrimView(): FrameLayout {
        return FrameLayout(context).apply {
            addView(
                scrimBackgroundView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            addView(
                sheetView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM
                )
            )
        }
    }

    // Validation is done by parseTemporaryBalanceEntry. When it returns null, the code below works
    // out which field to flag and gives it focus.
    private fun submitForm() {
        clearInputErrors()
        val entry = parseTemporaryBalanceEntry(
            clientRequestId = clientRequestId,
            type = selectedType,
            purposeText = purposeInput.text.toString(),
            amountText = amountInput.text.toString(),
            remarkText = remarkInput.text.toString(),
            availableCash = availableCash
        )
        if (entry == null) {
            val amountRaw = amountInput.text.toString().trim()
            val amount = amountRaw.toBigDecimalOrNull()
            // The checks run in order: an empty purpose comes first, then an expense over the
            // known balance, then an invalid amount. For example, purpose "fuel" with amount 80 as
            // an expense against 50 available flags the amount with the over-limit text and 50.00.
            // Amount "0" or "abc" gets the invalid-amount message.
            val target = when {
                purposeInput.text.toString().trim().isEmpty() -> purposeInput.withError(R.string.temporary_balance_purpose_hint)
                amount != null &&
                    selectedType == TemporaryBalanceType.EXPENSE &&
                    availableCash != null &&
                    amount > requireNotNull(availableCash) -> amountInput.withError(
                    cashContext.amountExceedsRes,
                    requireNotNull(availableCash).toMoneyText()
                )
                amount == null || amount <= BigDecimal.ZERO || !TEMPORARY_MONEY_PATTERN.matches(amountRaw) -> {
                    amountInput.withError(R.string.temporary_balance_amount_invalid)
                }
                else -> amountInput.withError(R.string.temporary_balance_amount_invalid)
            }
            target.requestFocus()
            return
        }
        // Entering the submitting state before calling the callback means a second confirm tap or
        // an IME Done press on the now-disabled inputs cannot send the entry twice.
        hideKeyboard()
        setSubmitting(true)
        submitAction(entry)
    }

    // Sets a formatted error on the field and returns it, so each when branch gives back the view
    // to focus.
    private fun EditText.withError(messageRes: Int, vararg arguments: Any): EditText {
        error = context.getString(messageRes, *arguments)
        return this
    }

    private fun clearInputErrors() {
        purposeInput.error = null
        amountInput.error = null
        remarkInput.error = null
    }

    private fun resetForm() {
        purposeInput.text.clear()
        amountInput.text.clear()
        remarkInput.text.clear()
        clearInputErrors()
        selectedType = TemporaryBalanceType.EXPENSE
        formScrollView.scrollTo(0, 0)
        setSubmitting(false)
        // The sheet takes focus so that no input holds it when the form reopens, which matches the
        // always-hidden soft input mode.
        sheetView.requestFocus()
    }

    private fun setSubmitting(value: Boolean) {
        submitting = value
        // Disabling every control blocks edits and type changes while the callback is pending. The
        // cancel button is disabled too, and the submitting check in cancel covers back presses
        // and scrim taps.
        listOf(purposeInput, amountInput, remarkInput, expenseButton, incomeButton, cancelButton, submitButton).forEach {
            it.isEnabled = !value
        }
        submitButton.setText(if (value) R.string.temporary_balance_submitting else R.string.dialog_button_confirm)
    }

    // The new inset is stored even while hidden or closing, so a later fit uses the current value.
    // showEntry and resetAfterDismiss both zero it for the next showing.
    private fun updateInputMethodBottomInset(bottomInset: Int) {
        if (inputMethodBottomInset == bottomInset) return
        inputMethodBottomInset = bottomInset
        if (!isShowing || isClosing) return
        scrimView.post {
            if (isShowing && !isClosing) {
                applyAdaptiveSheetHeight()
                // After the sheet is re-fitted to the space above the keyboard, the scroll view
                // brings the focused field back into view.
                formScrollView.ensureFocusedInputVisible()
            }
        }
    }

    // The top clearance and the current keyboard inset bound the sheet's size, and the return
    // value is used by showEntry as the entrance offset.
    private fun applyAdaptiveSheetHeight(): Int {
        return scrimView.applyAdaptiveInputBottomSheetLayout(
            sheetView = sheetView,
            formScrollView = formScrollView,
            topClearance = dp(SHEET_TOP_CLEARANCE_DP),
            inputMethodBottomInset = inputMethodBottomInset
        )
    }

    private fun animateEntrance() {
        if (!isShowing || isClosing) return
        scrimBackgroundView.animate()
            .alpha(1f)
            .setDuration(ANIMATION_DURATION_MS)
            .start()
        sheetView.animate()
            .translationY(0f)
            .setDuration(ANIMATION_DURATION_MS)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private fun dismissAnimated() {
        // isClosing prevents a second exit from starting and makes the layout and inset handlers
        // ignore changes while the sheet slides out.
        if (!isShowing || isClosing) return
        isClosing = true
        hideKeyboard()
        scrimBackgroundView.animate()
            .alpha(0f)
            .setDuration(ANIMATION_DURATION_MS)
            .start()
        // The sheet slides down by its own height, and the end action then dismisses the window,
        // which runs resetAfterDismiss.
        sheetView.animate()
            .translationY(sheetView.height.toFloat())
            .setDuration(ANIMATION_DURATION_MS)
            .withEndAction { dismiss() }
            .start()
    }

    private fun hideKeyboard() {
        // The window token of the currently focused view is used, so the call only has an effect
        // when some view holds focus.
        context.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    // Animations are cancelled because a dismiss from showEntry can land mid-slide, and a leftover
    // end action could dismiss the next showing.
    private fun resetAfterDismiss() {
        sheetView.animate().cancel()
        scrimBackgroundView.animate().cancel()
        onBottomSafeAreaVisibilityChanged(false)
        isClosing = false
        inputMethodBottomInset = 0
        clientRequestId = ""
        // Dropping the callback keeps the previous consumer from being held or reused after the
        // dialog closes.
        submitAction = {}
        setSubmitting(false)
    }

    // setScale(2) without a rounding mode pads values such as 5 to 5.00 and 12.5 to 12.50. It
    // throws ArithmeticException if digits beyond two places are not zero.
    private fun BigDecimal.toMoneyText(): String = setScale(2).toPlainString()

    private companion object {
        const val ACTION_BUTTON_HEIGHT_DP = 46
        const val SHEET_CORNER_RADIUS_DP = 22
        const val SHEET_TOP_CLEARANCE_DP = 36
        const val SHEET_BOTTOM_PADDING_DP = 18
        const val TYPE_BUTTON_HEIGHT_DP = 44
        const val TYPE_BUTTON_CORNER_RADIUS_DP = 10
        const val INPUT_HEIGHT_DP = 48
        const val REMARK_INPUT_HEIGHT_DP = 72
        const val INPUT_CORNER_RADIUS_DP = 10
        // A single duration is shared by the scrim fade and the sheet slide, both on entry and on
        // exit, so they start and end together.
        const val ANIMATION_DURATION_MS = 220L
    }
}
