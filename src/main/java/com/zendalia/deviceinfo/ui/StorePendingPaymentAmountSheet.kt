/*
 * Shows a bottom-sheet dialog for changing the pending payment amount of a receipt work item and
 * hands the result to a caller-supplied callback as a draft. showEntry binds an item, creates a
 * fresh request id and shows the sheet. submit validates the typed amount, derives the handling
 * and remark, and locks the controls. The caller then calls finishSubmission to close the sheet or
 * unlock it, or calls rebindAuthority with updated data for the same item. The amount field drives
 * which difference controls are visible, and every content or keyboard-inset change re-runs the
 * adaptive sheet layout.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StorePendingPaymentReason
import com.zendalia.deviceinfo.data.StorePurchaseEmptyBoxReleaseWorkItem

import java.math.BigDecimal
import java.util.UUID

/**
 * The Dialog's window covers the screen: the translucent scrim fills it and the sheet sits at its
 * bottom. onBottomSafeAreaVisibilityChanged gets true after each show and false on every dismiss,
 * cancel included.
 */
internal class StorePendingPaymentAmountSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) : Dialog(context) {
    private val titleView: TextView
    private val customerView: TextView
    private val purchaseSummaryView: TextView
    private val amountInput: EditText
    private val editableField: LinearLayout
    private val decisionGroup: RadioGroup
    private val ledgerOption: RadioButton
    private val ignoreOption: RadioButton
    private val decisionSection: LinearLayout
    private val differenceRemark: EditText
    private val cancelButton: Button
    private val confirmButton: Button
    private val sheetView: LinearLayout
    private val scrimView: FrameLayout

    /**
     * Null until the first showEntry; submit does nothing while it is null.
     */
    private var payment: StorePurchaseEmptyBoxReleaseWorkItem? = null
    /**
     * Written only by bindAuthority; both submit and refreshDifferenceControls compare the typed
     * amount against it with compareTo, so 50 and 50.00 count as equal.
     */
    private var suggestedAmount: BigDecimal = BigDecimal.ZERO
    /**
     * Regenerated on every showEntry and rebindAuthority but kept across a failed submission, so a
     * retry after finishSubmission(false) sends the same id.
     */
    private var clientRequestId: String = ""
    /**
     * While true, controls are disabled, submit returns at once and cancel is ignored; the dismiss
     * listener clears it.
     */
    private var submitting = false
    /**
     * Last keyboard inset reported by the safe-area callback; it is passed to the layout pass and
     * reset to 0 on dismiss.
     */
    private var inputMethodBottomInset = 0
    private val formScroll: FocusedInputAwareScrollView
    /**
     * Replaced by each showEntry; the default does nothing.
     */
    private var onSubmit: (StorePurchaseEmptyBoxReleaseWorkItem, StorePendingPaymentAmountDraft) -> Unit = { _, _ -> }

    init {
        titleView = label(R.string.store_pending_payment_modify_amount, 21f).apply { isSingleLine = true }
        customerView = TextView(context).apply {
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.accent))
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
        }
        purchaseSummaryView = TextView(context).apply {
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
        }
        amountInput = EditText(context).apply {
            isSingleLine = true
            // A numeric keyboard with a decimal point and at most 12 characters; submit still
            // re-validates the text because parsing can fail.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            imeOptions = EditorInfo.IME_ACTION_DONE
            filters = arrayOf(InputFilter.LengthFilter(12))
            setPadding(dp(12), 0, dp(12), 0)
            background = inputSurface()
        }
        editableField = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(R.string.store_pending_payment_current_amount))
            addView(amountInput, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(50)
            ).apply { topMargin = dp(6) })
        }
        ledgerOption = decisionOption(R.string.purchase_receipt_record_ledger)
        ignoreOption = decisionOption(R.string.purchase_receipt_ignore_ledger)
        decisionGroup = RadioGroup(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(ledgerOption, LinearLayout.LayoutParams(0, dp(40), 1f))
            addView(ignoreOption, LinearLayout.LayoutParams(0, dp(40), 1f).apply {
                marginStart = dp(8)
            })
        }
        // Starts hidden; refreshDifferenceControls shows it only when the amount parses, is above
        // zero and differs from the suggested amount.
        decisionSection = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(R.string.store_pending_payment_amount_handling))
            addView(decisionGroup, fullWidth().apply { topMargin = dp(6) })
            visibility = View.GONE
        }
        // Shown only alongside the decision section and only while the ignore option is chosen;
        // submit also trims and caps its text at 300 characters.
        differenceRemark = EditText(context).apply {
            hint = context.getString(R.string.store_pending_payment_amount_remark_hint)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_ACTION_DONE
            filters = arrayOf(InputFilter.LengthFilter(300))
            setPadding(dp(12), 0, dp(12), 0)
            setTextColor(context.getColor(R.color.primary_text))
            setHintTextColor(context.getColor(R.color.secondary_text))
            background = inputSurface()
            visibility = View.GONE
        }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(purchaseSummaryView, fullWidth().apply { topMargin = dp(12) })
            addView(editableField, fullWidth().apply { topMargin = dp(12) })
            addView(decisionSection, fullWidth().apply { topMargin = dp(12) })
            addView(differenceRemark, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(50)
            ).apply { topMargin = dp(8) })
        }
        formScroll = FocusedInputAwareScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            addView(content)
        }
        // cancel goes through the override below, so the cancel button has no effect while a
        // submission is pending.
        cancelButton = actionButton(R.string.action_cancel, primary = false) { cancel() }
        confirmButton = actionButton(R.string.dialog_button_confirm, primary = true) { submit() }
        sheetView = createSheetView()
        // The scrim gives the dim backdrop, which is why FLAG_DIM_BEHIND is cleared below; tapping
        // it cancels like the back key.
        scrimView = FrameLayout(context).apply {
            setBackgroundColor(Color.argb(72, 16, 42, 67))
            isClickable = true
            setOnClickListener { cancel() }
            addView(sheetView, FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            ))
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(scrimView)
        setCancelable(true)
        // Outside-touch cancel is turned off because the window fills the screen, and the scrim's
        // click listener handles taps on the backdrop.
        setCanceledOnTouchOutside(false)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // The callback delivers the current keyboard bottom inset, which
            // updateInputMethodBottomInset uses to refit the sheet.
            configureBottomSheetSafeArea(
                window = this,
                rootView = scrimView,
                sheetView = sheetView,
                baseBottomPadding = dp(18)
            ) { updateInputMethodBottomInset(it) }
        }
        // Every edit, including programmatic setText in bindAuthority, re-evaluates which
        // difference controls are visible.
        amountInput.addTextChangedListener(simpleWatcher {
            refreshDifferenceControls()
        })
        decisionGroup.setOnCheckedChangeListener { _, _ -> refreshDifferenceControls() }
        // Also runs on cancel, because a cancelled dialog is dismissed, so state is reset on every
        // path that closes the sheet.
        setOnDismissListener {
            if (isShowing) return@setOnDismissListener
            submitting = false
            inputMethodBottomInset = 0
            onBottomSafeAreaVisibilityChanged(false)
        }
    }

    fun showEntry(
        value: StorePurchaseEmptyBoxReleaseWorkItem,
        submit: (StorePurchaseEmptyBoxReleaseWorkItem, StorePendingPaymentAmountDraft) -> Unit
    ) {
        // Only RECEIPT items are accepted; anything else throws IllegalArgumentException before
        // any state changes.
        require(value.paymentReason == StorePendingPaymentReason.RECEIPT)
        // Re-showing an open sheet first dismisses it; the dismiss listener runs later and skips
        // its reset once the sheet is showing again.
        if (isShowing) dismiss()
        payment = value
        onSubmit = submit
        clientRequestId = UUID.randomUUID().toString()
        // This runs before show, when requestAdaptiveSheetHeight returns early because the dialog
        // is not showing; that is why the height is requested again at the end.
        bindAuthority(value, resetInput = true)
        setSubmitting(false)
        super.show()
        onBottomSafeAreaVisibilityChanged(true)
        window?.also {
            // The layout is applied after show so it replaces the window's default size; the
            // full-screen window lets the scrim cover everything behind the sheet.
            it.setLayout(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            it.setGravity(Gravity.BOTTOM)
            it.decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle(it)
        }
        requestAdaptiveSheetHeight()
    }

    /**
     * Refreshes the summary and suggested amount for the open item while keeping what the user
     * typed; calls for a different id or a closed sheet are ignored.
     */
    fun rebindAuthority(value: StorePurchaseEmptyBoxReleaseWorkItem) {
        if (!isShowing || payment?.id != value.id) return
        payment = value
        // The data changed, so a later submit is sent under a new request id, and the controls are
        // unlocked for another attempt.
        clientRequestId = UUID.randomUUID().toString()
        bindAuthority(value, resetInput = false)
        setSubmitting(false)
    }

    /**
     * The caller must call this after each onSubmit; until then the sheet stays locked and cannot
     * be cancelled.
     */
    fun finishSubmission(success: Boolean) {
        if (success) dismiss()
        else setSubmitting(false)
    }

    /**
     * Blocks back-key, scrim and cancel-button closing during a submission; dismiss() is not
     * blocked, so finishSubmission(true) still closes the sheet.
     */
    override fun cancel() {
        if (submitting) return
        super.cancel()
    }

    private fun bindAuthority(
        value: StorePurchaseEmptyBoxReleaseWorkItem,
        resetInput: Boolean
    ) {
        // Receipt items must carry all three amounts; a null one throws IllegalArgumentException.
        val suggested = requireNotNull(value.suggestedPaymentAmount)
        val unitPrice = requireNotNull(value.receiptUnitPrice)
        val prepayment = requireNotNull(value.receiptPrepaymentAmount)
        suggestedAmount = suggested
        customerView.text = value.customerName
        // The prepayment variant of the summary is used only for a positive prepayment; zero or
        // negative uses the shorter format.
        purchaseSummaryView.text = if (prepayment.signum() > 0) {
            context.getString(
                R.string.store_pending_payment_purchase_summary_with_prepayment,
                value.emptyBoxes,
                unitPrice.toPurchaseMoneyText(),
                prepayment.toPurchaseMoneyText(),
                suggested.toPurchaseMoneyText()
            )
        } else {
            context.getString(
                R.string.store_pending_payment_purchase_summary,
                value.emptyBoxes,
                unitPrice.toPurchaseMoneyText(),
                suggested.toPurchaseMoneyText()
            )
        }
        if (resetInput) {
            // Shown without trailing zeros in plain notation: 12.50 becomes "12.5" and 100.00
            // becomes "100" instead of "1E+2".
            amountInput.setText(value.prepaymentAmount.stripTrailingZeros().toPlainString())
            if (value.amountHandling == "IGNORE") {
                decisionGroup.check(ignoreOption.id)
            } else {
                decisionGroup.check(ledgerOption.id)
            }
            // A stored remark is restored only with IGNORE handling, matching submit, which sends
            // a remark only then.
            differenceRemark.setText(
                if (value.amountHandling == "IGNORE") {
                    value.amountRemark
                } else {
                    ""
                }
            )
        }
        // Needed even when setText already fired the watcher: with resetInput false nothing is
        // re-entered, but the new suggested amount may change which controls are visible.
        refreshDifferenceControls()
        requestAdaptiveSheetHeight()
    }

    /**
     * Validates, derives the draft, and then closes without calling onSubmit if nothing differs
     * from the stored item; otherwise it locks the sheet and calls onSubmit.
     */
    private fun submit() {
        if (submitting) return
        val current = payment ?: return
        val amount = amountInput.text.toString().toBigDecimalOrNull()
        // Accepts from 0 up to, but not including, one billion, with at most two decimals:
        // "12.345" has scale 3 and is rejected, and a negative scale such as "1E+2" counts as 0.
        if (amount == null || amount < BigDecimal.ZERO || amount >= MAX_PAYMENT_AMOUNT ||
            amount.scale().coerceAtLeast(0) > 2
        ) {
            amountInput.error = context.getString(R.string.store_pending_payment_amount_invalid)
            return
        }
        amountInput.error = null
        val different = amount.compareTo(suggestedAmount) != 0
        // A zero amount is always ignored; otherwise a handling is only needed when the amount differs.
        val handling = when {
            amount.signum() == 0 -> "IGNORE"
            different -> selectedHandling()
            else -> null
        }
        // Example with suggested 50: typing 40 with ignore chosen sends IGNORE plus the trimmed
        // remark; typing 0 sends IGNORE with an empty remark; typing 50 sends null handling and an
        // empty remark.
        val remark = if (handling == "IGNORE" &&
            amount.signum() != 0
        ) {
            differenceRemark.text.toString().trim().take(300)
        } else {
            ""
        }
        // The amount is compared by value, while handling and remark must match the stored strings
        // exactly, so an unchanged form just closes the sheet.
        val unchanged = amount.compareTo(current.prepaymentAmount) == 0 &&
            handling == current.amountHandling &&
            remark == current.amountRemark
        if (unchanged) {
            dismiss()
            return
        }
        // Controls are locked before the callback in case it calls finishSubmission at once.
        setSubmitting(true)
        onSubmit(current, StorePendingPaymentAmountDraft(clientRequestId, amount, handling, remark))
    }

    private fun refreshDifferenceControls() {
        val current = amountInput.text.toString().toBigDecimalOrNull()
        // Unparsable, negative or suggested-equal amounts all count as not different, so the
        // controls stay hidden while the text is mid-edit or invalid.
        val different = current != null && current >= BigDecimal.ZERO &&
            current.compareTo(suggestedAmount) != 0
        // Zero hides the controls because submit forces IGNORE for zero without asking.
        val isZero = current?.signum() == 0
        decisionSection.visibility = if (different && !isZero) View.VISIBLE else View.GONE
        differenceRemark.visibility = if (different && !isZero && selectedHandling() ==
            "IGNORE"
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
        requestAdaptiveSheetHeight()
    }

    /**
     * Anything other than the ignore option, including no selection, maps to LEDGER.
     */
    private fun selectedHandling(): String {
        return if (decisionGroup.checkedRadioButtonId == ignoreOption.id) {
            "IGNORE"
        } else {
            "LEDGER"
        }
    }

    /**
     * Disables every input and both buttons so the form cannot change while a draft is pending.
     */
    private fun setSubmitting(value: Boolean) {
        submitting = value
        listOf(amountInput, ledgerOption, ignoreOption, differenceRemark, cancelButton, confirmButton)
            .forEach { it.isEnabled = !value }
    }

    /**
     * Only the top corners are rounded because the sheet sits against the bottom edge.
     */
    private fun createSheetView(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            setPadding(dp(20), dp(10), dp(20), dp(18))
            background = GradientDrawable().apply {
                cornerRadii = floatArrayOf(
                    dp(22).toFloat(), dp(22).toFloat(), dp(22).toFloat(), dp(22).toFloat(),
                    0f, 0f, 0f, 0f
                )
                setColor(context.getColor(R.color.card_background))
            }
            // Drag handle at the top of the sheet.
            addView(View(context).apply {
                background = GradientDrawable().apply {
                    cornerRadius = dp(2).toFloat()
                    setColor(context.getColor(R.color.dialog_secondary_border))
                }
            }, LinearLayout.LayoutParams(dp(42), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(titleView)
                addView(customerView, LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { marginStart = dp(12) })
            }, fullWidth().apply { topMargin = dp(12) })
            // The form scroll takes weight 1 with zero height, so the header and buttons keep
            // their size and only the form shrinks when space is short.
            addView(formScroll, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            ))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(cancelButton, LinearLayout.LayoutParams(0, dp(46), 1f))
                addView(confirmButton, LinearLayout.LayoutParams(0, dp(46), 1f).apply {
                    marginStart = dp(12)
                })
            }, fullWidth().apply { topMargin = dp(10) })
        }
    }

    private fun decisionOption(textRes: Int): RadioButton {
        return RadioButton(context).apply {
            // A generated id is needed so RadioGroup.check and checkedRadioButtonId can identify
            // the option.
            id = View.generateViewId()
            setText(textRes)
            textSize = 14f
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
            buttonTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
        }
    }

    private fun inputSurface(): GradientDrawable = BusinessVisualStyle.createSurface(
        context = context,
        fillColorRes = R.color.card_background,
        cornerRadiusDp = 12,
        strokeColorRes = R.color.page_section_divider
    )

    private fun actionButton(textRes: Int, primary: Boolean, action: () -> Unit): Button {
        return DialogVisualStyle.createActionButton(context, textRes, R.color.accent, primary) { action() }
    }

    private fun label(textRes: Int, size: Float = 14f): TextView {
        return TextView(context).apply {
            setText(textRes)
            textSize = size
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }
    }

    private fun fullWidth() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )

    /**
     * Fires only after the text has changed, so listeners see the final text.
     */
    private fun simpleWatcher(action: () -> Unit): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            action()
        }
    }

    /**
     * Equal insets are skipped, so repeated reports of the same inset schedule no extra layout
     * passes.
     */
    private fun updateInputMethodBottomInset(bottomInset: Int) {
        if (inputMethodBottomInset == bottomInset) return
        inputMethodBottomInset = bottomInset
        requestAdaptiveSheetHeight()
    }

    /**
     * The pass is posted so it runs after pending layout, then repeated on the next animation
     * frame once sizes settle; each step rechecks isShowing in case the sheet closed in between.
     */
    private fun requestAdaptiveSheetHeight() {
        if (!isShowing) return
        scrimView.post {
            if (!isShowing) return@post
            applyAdaptiveSheetHeight()
            scrimView.postOnAnimation {
                if (isShowing) applyAdaptiveSheetHeight()
            }
        }
    }

    /**
     * Uses 24 dp as the padding baseline here, while the safe-area setup is given 18 dp; the Int
     * result is not used by its callers.
     */
    private fun applyAdaptiveSheetHeight(): Int {
        return scrimView.applyAdaptiveInputBottomSheetLayout(
            sheetView = sheetView,
            formScrollView = formScroll,
            topClearance = dp(24),
            inputMethodBottomInset = inputMethodBottomInset
        )
    }

    private companion object {
        /**
         * Exclusive upper bound for submit's validation.
         */
        val MAX_PAYMENT_AMOUNT: BigDecimal = BigDecimal("1000000000")
    }
}
