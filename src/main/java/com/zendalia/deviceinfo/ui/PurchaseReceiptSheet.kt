/*
 * Runs a bottom-sheet dialog that records a purchase receipt. The flow has up to three steps: an
 * entry step for received boxes and payment amount, a review step for differences that need a
 * decision, and a store payment method step. showEntry resets every flag and binds a form-state
 * object, and that object recomputes the dependent fields whenever received boxes change. The
 * right button validates and evaluates the values, then submits, opens review, or asks for a
 * method. The submitting, outcomeUncertain and profileRejected flags gate every input and button,
 * and a retry resends the exact last submitted input.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.PurchaseReceiptInput
import com.zendalia.deviceinfo.data.network.PurchaseReceiptPayload
import java.math.BigDecimal
import java.util.UUID

internal class PurchaseReceiptSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val requestImage: ((Uri) -> Unit) -> Unit,
    private val onFlashMessage: (Int, MessageType) -> Unit
) : Dialog(context) {
    /**
     * The lambdas here read fields declared further down, such as receiptKeyboard and the
     * submission flags, so they must only be invoked once construction has finished. Starting a
     * handoff hides both the built-in keyboard drawer and the system soft input, then drops focus.
     */
    private val location = PurchaseLocationReviewController(
        context = context,
        isShowing = { isShowing },
        isLocked = { submitting || outcomeUncertain || profileRejected },
        hideKeyboard = {
            receiptKeyboard.drawer.hide()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
            currentFocus?.clearFocus()
        },
        resize = { requestAdaptiveSheetHeight() }
    )
    private val ui = PurchaseReceiptFormViews(context)
    /**
     * These three inputs are shared with the built-in keyboard and with the text watchers attached
     * in init; each tag is a fixed string identifier.
     */
    private val receivedInput = ui.numberInput(false).apply { tag = "purchase.receipt.received" }
    private val returnedInput = ui.numberInput(false).apply { tag = "purchase.receipt.returned" }
    private val amountInput = ui.numberInput(true).apply { tag = "purchase.receipt.amount" }
    private val titleView = ui.label(R.string.purchase_receipt_compact_title, 20f).apply { isSingleLine = true }
    private val customerView = ui.textView(14f, false, R.color.secondary_text).apply {
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        isSingleLine = true
        ellipsize = android.text.TextUtils.TruncateAt.END
    }
    private val contextLabel = ui.textView(13f, false, R.color.secondary_text)
    private val amountHelp = ui.textView(12f, false, R.color.secondary_text)
    /**
     * A payer change re-runs handlePayerChanged, which refreshes the hint, the default-method
     * check and the right button label.
     */
    private val payerViews = PurchaseReceiptPayerViews(context, { handlePayerChanged() }, onBottomSafeAreaVisibilityChanged, { isShowing })
    private val payerHint = ui.textView(12f, false, R.color.secondary_text).apply { visibility = View.GONE }
    /**
     * The location view is inserted at index 0 so it sits above the form fields, and the payer
     * hint is appended last.
     */
    private val firstStep = ui.firstStep(contextLabel, receivedInput, amountInput, amountHelp, payerViews.root).apply {
        addView(location.view, 0, ui.fullWidth().apply { bottomMargin = dp(12) })
        addView(payerHint, ui.fullWidth().apply { topMargin = dp(5) })
    }
    private val differenceTable = PurchaseReceiptDifferenceTable(context)
    /**
     * Changing either decision only keeps the remark visible and re-measures the sheet; the
     * selection is read later by submitReviewed.
     */
    private val emptyDecision = ReceiptDecisionViews.create(context, R.string.purchase_receipt_compact_empty_difference) {
        refreshDifferenceRemarkVisibility()
    }
    private val amountDecision = ReceiptDecisionViews.create(context, R.string.purchase_receipt_compact_amount_difference) {
        refreshDifferenceRemarkVisibility()
    }
    private val differenceRemark = ui.remarkInput().apply { tag = "purchase.receipt.remark" }
    private val reviewStep = ui.reviewStep(
        differenceTable.root,
        returnedInput,
        emptyDecision.root,
        amountDecision.root,
        differenceRemark
    )
    /**
     * All three steps are stacked in one scroll column, and setReviewing and setChoosingMethod
     * keep exactly one of them visible.
     */
    private val formScroll = FocusedInputAwareScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(firstStep)
            addView(reviewStep)
            addView(payerViews.methodStep)
        })
    }
    private val leftButton = ui.actionButton(R.string.action_cancel, false) { handleLeftAction() }
    private val rightButton = ui.actionButton(R.string.dialog_button_confirm, true) { handleRightAction() }
    /**
     * The keyboard moves only between the inputs of the current step, so during review only the
     * returned-boxes input is reachable.
     */
    private val receiptKeyboard: PurchaseReceiptKeyboard = PurchaseReceiptKeyboard(
        context = context,
        ui = ui,
        received = receivedInput,
        amount = amountInput,
        returned = returnedInput,
        availableInputs = { if (reviewing) listOf(returnedInput) else listOf(receivedInput, amountInput) },
        onVisibilityChanged = { requestAdaptiveSheetHeight() },
        onInputSelected = { location.view.isExpanded = false }
    )
    private val paymentDefault = PurchaseStorePaymentDefaultCheck(context)
    private val sheetView = ui.sheetView(
        formScroll,
        titleView,
        customerView,
        leftButton,
        rightButton,
        receiptKeyboard.drawer.root,
        paymentDefault
    )
    /**
     * The scrim fills the window and is clickable, so taps outside the sheet go to cancel(), which
     * ignores them while a submission is pending or uncertain.
     */
    private val scrimView = android.widget.FrameLayout(context).apply {
        setBackgroundColor(Color.argb(72, 16, 42, 67))
        isClickable = true
        setOnClickListener { cancel() }
        addView(sheetView, android.widget.FrameLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        ))
    }

    /**
     * Replaced on every showEntry call; it receives each draft, including retries.
     */
    private var onSubmit: (PurchaseReceiptDraft) -> Unit = {}
    private var formState: PurchaseReceiptFormState? = null
    private var formContext: PurchaseReceiptFormContext? = null
    private var reviewing = false
    private var submitting = false
    private var choosingMethod = false
    /**
     * Holds the validated draft while the user picks a store payment method on the method step.
     */
    private var confirmedDraft: PurchaseReceiptInput? = null
    /**
     * Kept so a retry after an uncertain outcome resends the identical input, including the same
     * clientRequestId.
     */
    private var lastSubmitted: PurchaseReceiptInput? = null
    /**
     * Set by finishSubmission when the result is unknown; it locks the inputs and the back action
     * and turns the right button into a retry.
     */
    private var outcomeUncertain = false
    private var profileRejected = false
    /**
     * True while code writes into the inputs, so the watchers skip recomputation and do not
     * overwrite the values being restored.
     */
    private var syncing = false
    private var useBuiltInKeyboard = false
    private var evaluation: PurchaseReceiptEvaluation? = null
    private var correctionRecord: PurchaseReceiptPayload? = null
    /**
     * clientRequestId is regenerated on every showEntry call, so only retries share an id.
     */
    private var taskKey = ""; private var taskVersion = 0L; private var releaseId = ""; private var clientRequestId = ""
    private var inputMethodBottomInset = 0
    /**
     * -1 never matches a real padding, so the first inset callback after a show or dismiss always
     * triggers a height update.
     */
    private var contentBottomPadding = -1

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(scrimView)
        // Outside taps are handled by the scrim's click listener instead of by the dialog itself.
        setCancelable(true); setCanceledOnTouchOutside(false)
        // The window is transparent and undimmed because the scrim draws the tint, and
        // ADJUST_RESIZE lets the inset callback report the soft-input height.
        window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) }?.configureBottomSheetSafeArea(
            rootView = scrimView,
            sheetView = sheetView,
            baseBottomPadding = dp(18),
            onInputMethodBottomInsetChanged = ::updateInputMethodBottomInset
        )
        // Clears the step and submission state so that a later showEntry starts from the entry
        // step with fresh height measurements.
        setOnDismissListener {
            if (isShowing) return@setOnDismissListener
            location.close()
            receiptKeyboard.drawer.hide()
            submitting = false; reviewing = false; inputMethodBottomInset = 0; contentBottomPadding = -1; payerViews.dismiss(); onBottomSafeAreaVisibilityChanged(false)
        }
        // Typing a remark uses the system keyboard, so the built-in drawer is hidden to avoid
        // showing two keyboards.
        differenceRemark.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) receiptKeyboard.drawer.hide() }
        // Each input's existing focus listener, which may have been installed by the keyboard or
        // form helpers, is wrapped so that it still runs before the location panel collapses.
        listOf(receivedInput, returnedInput, amountInput).forEach { input ->
            val existing = input.onFocusChangeListener
            input.setOnFocusChangeListener { view, hasFocus ->
                existing?.onFocusChange(view, hasFocus)
                if (hasFocus) location.view.isExpanded = false
            }
        }
        receivedInput.addTextChangedListener(receivedWatcher())
        returnedInput.addTextChangedListener(simpleWatcher(returnedInput, ::refreshReviewValues))
        amountInput.addTextChangedListener(simpleWatcher(amountInput, ::refreshFirstStepAction))
        // The height is recomputed only when the scrim's size changes, not on every layout pass.
        scrimView.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) requestAdaptiveSheetHeight()
        }
    }

    fun showEntry(
        customerName: String,
        taskKey: String,
        taskVersion: Long,
        releaseId: String,
        contextSnapshot: PurchaseReceiptFormContext,
        prepaymentMethod: String?,
        prepayment: PurchaseReceiptPrepayment?,
        paymentConfiguration: PurchasePrepaymentPaymentConfiguration,
        paymentUpdate: (PurchasePrepaymentPaymentUpdate) -> Unit,
        submit: (PurchaseReceiptDraft) -> Unit,
        onEditPaymentMethods: (String) -> Unit = {},
        original: PurchaseReceiptPayload? = null,
        useBuiltInKeyboard: Boolean = true,
        locationContext: PurchaseLocationReviewContext? = null
    ) {
        // The dismiss listener is delivered later and skips its reset once the sheet is shown
        // again, so a reopen resets the old state here before the new entry is bound.
        if (isShowing) { receiptKeyboard.drawer.hide(); inputMethodBottomInset = 0; contentBottomPadding = -1; payerViews.dismiss(); dismiss() }
        this.useBuiltInKeyboard = useBuiltInKeyboard
        // The payer hint is shown only with the built-in keyboard, and never for corrections
        // already paid by the store.
        payerHint.visibility = if (useBuiltInKeyboard && original?.paymentPayer != "STORE") View.VISIBLE else View.GONE
        receiptKeyboard.configure(useBuiltInKeyboard)
        customerView.setTextColor(this.context.getColor(if (useBuiltInKeyboard) R.color.accent else R.color.secondary_text))
        correctionRecord = original
        // A location context is used only for new receipts; corrections bind the customer name
        // alone.
        location.bind(customerName, if (original == null) locationContext else null)
        this.taskKey = taskKey; this.taskVersion = taskVersion; this.releaseId = releaseId; clientRequestId = UUID.randomUUID().toString(); formContext = contextSnapshot; formState = PurchaseReceiptFormState(contextSnapshot); this.onSubmit = submit
        payerViews.bind(paymentConfiguration, onEditPaymentMethods)
        choosingMethod = false; paymentDefault.reset(); paymentDefault.bind(false, true); confirmedDraft = null; lastSubmitted = null; outcomeUncertain = false; profileRejected = false
        payerViews.methodStep.visibility = View.GONE
        // initialValues yields the received, returned and amount texts in that order.
        val initial = requireNotNull(formState).initialValues()
        // Without this flag, setting the received text would make receivedWatcher recompute
        // returned and amount, overwriting the values restored from the original record.
        syncing = true
        receivedInput.setText(original?.receivedBoxes?.toString() ?: initial.first)
        returnedInput.setText(original?.returnedEmptyBoxes?.toString() ?: initial.second)
        amountInput.setText(original?.paymentAmount ?: initial.third)
        syncing = false
        customerView.text = customerName
        contextLabel.text = this.context.getString(R.string.purchase_receipt_compact_context, contextSnapshot.releasedEmptyBoxes, contextSnapshot.effectiveUnitPrice.toPurchaseMoneyText(), contextSnapshot.prepaymentAmount.toPurchaseMoneyText())
        refreshAmountHelp()
        resetDecisions()
        original?.let {
            emptyDecision.restore(it.emptyBoxHandling); amountDecision.restore(it.amountHandling)
            // The sheet has a single remark field, so it takes the amount remark and falls back to
            // the empty-box remark when that is blank.
            val restoredRemark = if (it.amountRemark.isNullOrBlank()) it.emptyBoxRemark else it.amountRemark
            differenceRemark.setText(restoredRemark)
            // Records without a stored payer are mapped from their method: CASH becomes CARRIER
            // and anything else becomes STORE.
            payerViews.restorePayer(it.paymentPayer ?: if (it.paymentMethod == "CASH") "CARRIER" else "STORE")
        }
        // A store-locked correction must carry payment details; requireNotNull throws if they are
        // absent.
        if (isStorePaymentLocked) {
            val details = requireNotNull(original?.paymentDetails)
            contextLabel.append("\n店铺支付 · ${details.name} · ${details.payeeName}")
        }
        payerViews.root.visibility = if (isStorePaymentLocked) View.GONE else View.VISIBLE
        // This order matters: the steps reset first, then the hint and button label are refreshed,
        // then the inputs are re-enabled.
        setReviewing(false); handlePayerChanged(); setSubmitting(false)
        if (locationContext != null) { sheetView.isFocusableInTouchMode = true; sheetView.requestFocus() }
        super.show(); location.start(); onBottomSafeAreaVisibilityChanged(true); ui.configureWindow(window)
        // The drawer opens on received boxes unless the location panel asks to show its details
        // first.
        if (useBuiltInKeyboard && !location.view.prefersDetailsOnOpen) receiptKeyboard.drawer.open(receivedInput)
        requestAdaptiveSheetHeight()
    }

    fun updatePaymentConfiguration(updated: PurchasePrepaymentPaymentConfiguration, selectedKey: String? = null) = payerViews.update(updated, selectedKey)

    /**
     * A failure re-enables the form; when unknown is true, setSubmitting leaves the inputs locked
     * and labels the right button as a retry.
     */
    fun finishSubmission(success: Boolean, unknown: Boolean = false) { if (success) dismiss() else { outcomeUncertain = unknown; setSubmitting(false) } }

    /**
     * The rejection lasts until the next showEntry: the inputs and the right button stay disabled.
     */
    fun rejectPaymentProfile() { profileRejected = true; setSubmitting(false); onFlashMessage(R.string.purchase_receipt_compact_profile_changed, MessageType.WARNING) }
    /**
     * The back key and scrim taps both arrive here. They are ignored while a submission is pending
     * or uncertain, and on the method step they only step back.
     */
    override fun cancel() { if (!submitting && !outcomeUncertain) { if (choosingMethod) setChoosingMethod(false) else super.cancel() } }

    // A correction of a store-paid receipt keeps the original store payment details.
    private val isStorePaymentLocked: Boolean get() = correctionRecord?.paymentPayer == "STORE"
    /**
     * This is true only for an existing record whose returnedForModification is false; a new entry
     * (null record) gives false.
     */
    private val isEditingCarrierPayment: Boolean get() = correctionRecord?.returnedForModification == false
    /**
     * The payment-edit title takes priority over the general correction title, and new entries use
     * the compact title.
     */
    private val entryTitleRes: Int get() = if (isEditingCarrierPayment) R.string.purchase_receipt_modify_payment_title else if (correctionRecord != null) R.string.purchase_receipt_modify_title else R.string.purchase_receipt_compact_title
    private val confirmTitleRes: Int get() = if (isEditingCarrierPayment) R.string.purchase_receipt_confirm_modify else R.string.purchase_receipt_confirm

    /**
     * Each received-boxes edit asks the form state for the matching returned count and amount,
     * then writes both while syncing is set so their own watchers do not fire back.
     */
    private fun receivedWatcher() = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            if (syncing) return
            val values = formState?.onReceivedBoxesChanged(s?.toString().orEmpty()) ?: return
            syncing = true; returnedInput.setText(values.returnedEmptyBoxes); amountInput.setText(values.paymentAmount); syncing = false
            refreshAmountHelp(); refreshFirstStepAction(); receivedInput.error = null; returnedInput.error = null; amountInput.error = null
            receiptKeyboard.drawer.refresh()
        }
    }

    /**
     * Programmatic writes made while syncing is set skip the action, so only user edits clear
     * errors and refresh the state.
     */
    private fun simpleWatcher(input: EditText, action: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) { if (!syncing) { input.error = null; action(); receiptKeyboard.drawer.refresh() } }
    }

    /**
     * This only relabels the right button; validation happens later in validateAndEvaluate.
     */
    private fun refreshFirstStepAction() {
        if (reviewing || choosingMethod || outcomeUncertain || profileRejected) return
        val received = receivedInput.text.toString().toIntOrNull(); val returned = returnedInput.text.toString().toIntOrNull()
        val amount = amountInput.text.toString().toBigDecimalOrNull()
        // Unparsable or negative values count as not needing review, which leaves the final check
        // to validation.
        val needsReview = if (received == null || returned == null || amount == null || received < 0 || returned < 0 || amount < BigDecimal.ZERO || formState == null) false else formState!!.evaluate(received, returned, amount).requiresReview
        // "Next" leads to the review step or to choosing a store payment method.
        rightButton.setText(if (!needsReview && (isStorePaymentLocked || eligibleDefaultChoice() != null || payerViews.selected != PurchasePrepaymentPayer.STORE || (amount ?: BigDecimal.ZERO) <= BigDecimal.ZERO)) confirmTitleRes else R.string.purchase_receipt_next)
    }

    /**
     * The left button steps back from the method step, then from review, and otherwise cancels.
     */
    private fun handleLeftAction() { when { choosingMethod -> setChoosingMethod(false); reviewing -> setReviewing(false); else -> cancel() } }

    private fun handleRightAction() {
        if (submitting || profileRejected) return
        // A retry resends the stored input unchanged, so the request keeps its clientRequestId.
        if (outcomeUncertain) {
            lastSubmitted?.let {
                setSubmitting(true)
                onSubmit(PurchaseReceiptDraft(it))
            }
            return
        }
        // On the method step, the held draft is submitted with the method chosen there.
        if (choosingMethod) confirmedDraft?.let { performSubmission(it) } ?: return
        else if (reviewing) submitReviewed() else validateAndEvaluate()?.let { value ->
            evaluation = value
            if (!value.requiresReview) {
                // With nothing to review, no handling is sent and a correction keeps its original
                // remarks.
                submit(value, null, correctionRecord?.emptyBoxRemark.orEmpty(), null, correctionRecord?.amountRemark.orEmpty())
            } else {
                bindReview(value); setReviewing(true)
            }
        }
    }

    /**
     * Returns null after showing a warning on the offending input, or an evaluation of the current
     * texts.
     */
    private fun validateAndEvaluate(): PurchaseReceiptEvaluation? {
        val ctx = formContext ?: return null
        val received = receivedInput.text.toString().toIntOrNull(); val returned = returnedInput.text.toString().toIntOrNull()
        val amount = amountInput.text.toString().toBigDecimalOrNull()
        // Received and returned must fall within their capacities, and the amount must be
        // non-negative with at most two decimals. For example, 12.345 has scale 3 and is rejected,
        // while 1E+2 has scale -2, which is coerced to 0.
        if (received == null || received !in 0..ctx.goodsCapacity || returned == null || returned !in 0..ctx.emptyBoxCapacity || amount == null || amount < BigDecimal.ZERO || amount.scale().coerceAtLeast(0) > 2) {
            // An invalid returned value is flagged on its own input only during review; in the
            // entry step the received input gets the warning, because returned is not shown there.
            receiptKeyboard.showWarning(if (received == null || received !in 0..ctx.goodsCapacity) receivedInput else if (returned == null || returned !in 0..ctx.emptyBoxCapacity) if (reviewing) returnedInput else receivedInput else amountInput, context.getString(R.string.purchase_receipt_invalid_values))
            return null
        }
        // A carrier can pay only up to the cash carried.
        if (payerViews.selected == PurchasePrepaymentPayer.CARRIER && amount > ctx.carriedCashAmount) {
            receiptKeyboard.showWarning(amountInput, context.getString(R.string.purchase_receipt_cash_insufficient))
            return null
        }
        return requireNotNull(formState).evaluate(received, returned, amount)
    }

    private fun submitReviewed() {
        // The values are re-validated from the current text, because the returned count can change
        // during review.
        val value = validateAndEvaluate() ?: return
        evaluation = value
        val emptyHandling = if (value.requiresEmptyBoxDecision) emptyDecision.selection() else null
        val amountHandling = if (value.requiresAmountDecision) amountDecision.selection() else null
        if (value.requiresEmptyBoxDecision && emptyHandling == null || value.requiresAmountDecision && amountHandling == null) { onFlashMessage(R.string.purchase_receipt_decision_required, MessageType.WARNING); return }
        // The single remark text is sent for both the empty-box and the amount differences.
        submit(value, emptyHandling, differenceRemark.text.toString(), amountHandling, differenceRemark.text.toString())
    }

    private fun submit(value: PurchaseReceiptEvaluation, handling: String?, remark: String, amountHandling: String?, amountRemark: String) {
        // CASH is the default method; performSubmission overwrites it for store payments. Remarks
        // are trimmed and capped at 300 characters.
        val draftInput = PurchaseReceiptInput(
            clientRequestId = clientRequestId,
            taskKey = taskKey,
            expectedVersion = taskVersion,
            emptyBoxReleaseId = releaseId,
            receivedBoxes = value.receivedBoxes,
            returnedEmptyBoxes = value.returnedEmptyBoxes,
            paymentAmount = value.paymentAmount,
            paymentMethod = "CASH",
            expectedUnitPrice = requireNotNull(formContext).effectiveUnitPrice,
            emptyBoxHandling = handling,
            emptyBoxRemark = remark.trim().take(300),
            amountHandling = amountHandling,
            amountRemark = amountRemark.trim().take(300)
        )
        // A store payment of a positive amount needs a method: an eligible default submits at
        // once, and otherwise the draft is held and the method step opens.
        if (!isStorePaymentLocked && payerViews.selected == PurchasePrepaymentPayer.STORE && draftInput.paymentAmount > BigDecimal.ZERO) {
            eligibleDefaultChoice()?.let { performSubmission(draftInput, it) } ?: run { confirmedDraft = draftInput; setChoosingMethod(true) }
        } else performSubmission(draftInput)
    }

    // Corrections never apply the saved default payment method.
    private fun eligibleDefaultChoice(): PurchaseStorePaymentChoice? = if (correctionRecord == null) payerViews.defaultChoice() else null

    private fun performSubmission(input: PurchaseReceiptInput, defaultChoice: PurchaseStorePaymentChoice? = null) {
        val draft = when {
            // A zero amount is sent as built, with CASH and no payer.
            input.paymentAmount.signum() == 0 -> input
            isStorePaymentLocked -> {
                val details = requireNotNull(correctionRecord?.paymentDetails)
                // A locked correction reuses the original details, and the profile version is sent
                // only for non-transfer methods.
                input.copy(paymentPayer = "STORE", paymentMethod = details.method, paymentOptionId = details.optionId, expectedPaymentProfileVersion = details.customerProfileVersion.takeIf { !details.storeTransfer }, storeTransfer = if (details.storeTransfer) true else null)
            }
            payerViews.selected == PurchasePrepaymentPayer.CARRIER -> input.copy(paymentPayer = "CARRIER")
            else -> {
                // With no choice the method returns before setSubmitting, so the form stays
                // editable.
                val choice = defaultChoice ?: payerViews.choice()
                ?: return
                // Key WECHAT is sent as method WECHAT with no key, and STORE_TRANSFER as method
                // OTHER with no key and storeTransfer set. Any other key is sent as method OTHER
                // with that key kept.
                val official = choice.key in setOf("WECHAT", "ALIPAY", "OTHER")
                val transfer = choice.key == "STORE_TRANSFER"
                input.copy(
                    paymentPayer = "STORE",
                    paymentMethod = if (official) choice.key else "OTHER",
                    paymentOptionId = if (official || transfer) null else choice.key,
                    expectedPaymentProfileVersion = payerViews.profileVersion().takeIf { !transfer },
                    storeTransfer = if (transfer) true else null,
                    storePaymentDefault = paymentDefault.action(defaultChoice != null)
                )
            }
        }
        setSubmitting(true)
        // Correction keys and the expected payment version come from the record, while the
        // location snapshot is attached only to new receipts.
        val withCorrection = draft.copy(
            correctionReceiptKey = correctionRecord?.receiptKey,
            expectedPaymentVersion = correctionRecord?.paymentVersion,
            receiptLocation = if (correctionRecord == null) location.snapshot() else null
        )
        // The input is stored before onSubmit so that a retry can resend it even if the callback
        // finishes the submission at once.
        lastSubmitted = withCorrection
        onSubmit(PurchaseReceiptDraft(withCorrection))
    }

    private fun setChoosingMethod(value: Boolean) {
        // Leaving the method step returns to review or to the entry step, depending on reviewing.
        choosingMethod = value; firstStep.visibility = if (value || reviewing) View.GONE else View.VISIBLE
        reviewStep.visibility = if (!value && reviewing) View.VISIBLE else View.GONE
        payerViews.methodStep.visibility = if (value) View.VISIBLE else View.GONE
        titleView.setText(
            if (value) R.string.purchase_prepayment_payer_store
            else if (reviewing) R.string.purchase_receipt_compact_review
            else entryTitleRes
        )
        if (value) dismissInputMethodForReview()
        else if (isShowing && useBuiltInKeyboard && !reviewing) receiptKeyboard.drawer.open(amountInput)
        leftButton.setText(if (value || reviewing) R.string.purchase_receipt_previous
        else R.string.action_cancel)
        rightButton.setText(confirmTitleRes)
        handlePayerChanged()
    }

    private fun handlePayerChanged() {
        // A carrier payer shows the carried cash; otherwise the hint shows the eligible default
        // method, or a note that the next step collects payment details.
        payerHint.text = if (payerViews.selected == PurchasePrepaymentPayer.CARRIER) "随车现金 ¥${formContext?.carriedCashAmount?.toPurchaseMoneyText().orEmpty()}"
        else eligibleDefaultChoice()?.let { "默认付款方式 · ${it.title}" } ?: "下一步核对客户收款资料"
        // The save-as-default check is shown only on the method step of a new receipt.
        paymentDefault.bind(choosingMethod && correctionRecord == null, !submitting && !profileRejected)
        if (choosingMethod) {
            confirmedDraft?.let { payerViews.render(it.paymentAmount, it.receivedBoxes) }
            // Confirm stays disabled until a method is chosen.
            rightButton.isEnabled = !submitting && payerViews.choice() != null
        } else refreshFirstStepAction()
        requestAdaptiveSheetHeight()
    }

    private fun refreshReviewValues() {
        if (syncing) return
        // Outside review, edits only relabel the entry button.
        if (!reviewing || choosingMethod) { refreshFirstStepAction(); return }
        val received = receivedInput.text.toString().toIntOrNull() ?: return
        // Negative or unparsable values leave the last evaluation on screen.
        val returned = returnedInput.text.toString().toIntOrNull()?.takeIf { it >= 0 } ?: return
        val amount = amountInput.text.toString().toBigDecimalOrNull() ?: return
        val state = formState ?: return
        evaluation = state.evaluate(received, returned, amount); differenceTable.bind(evaluation!!); bindDifferenceDescriptions(evaluation!!)
        emptyDecision.root.visibility = if (evaluation!!.requiresEmptyBoxDecision) View.VISIBLE else View.GONE
        amountDecision.root.visibility = if (evaluation!!.requiresAmountDecision) View.VISIBLE else View.GONE
        requestAdaptiveSheetHeight()
    }

    private fun bindDifferenceDescriptions(value: PurchaseReceiptEvaluation) {
        // A positive difference uses the first label and zero or negative uses the second; the
        // absolute count is shown either way.
        emptyDecision.bindDescription("空箱${if (value.emptyBoxDifference > 0L) "少回" else "多回"} ${kotlin.math.abs(value.emptyBoxDifference)} 箱")
        val amount = value.amountDifference
        amountDecision.bindDescription("店铺${if (amount.signum() < 0) "少付" else "多付"} ¥${amount.abs().toPurchaseMoneyText()}")
    }

    private fun refreshAmountHelp() {
        val ctx = formContext ?: return
        // Unparsable received text counts as 0. For example, unit price 12.50 times 8 boxes gives
        // a goods amount of 100.00.
        val received = receivedInput.text.toString().toIntOrNull() ?: 0
        val goodsAmount = ctx.effectiveUnitPrice.multiply(received.toBigDecimal())
        amountHelp.text = context.getString(R.string.purchase_receipt_compact_formula, goodsAmount.toPurchaseMoneyText(), ctx.prepaymentAmount.toPurchaseMoneyText()) +
            if (ctx.netDepositAmount.signum() == 0) "" else " · 押金净调整 ¥${ctx.netDepositAmount.toPurchaseMoneyText()}（添加减少应付）"
    }

    private fun bindReview(value: PurchaseReceiptEvaluation) {
        differenceTable.bind(value); bindDifferenceDescriptions(value)
        emptyDecision.root.visibility = if (value.requiresEmptyBoxDecision) View.VISIBLE else View.GONE
        amountDecision.root.visibility = if (value.requiresAmountDecision) View.VISIBLE else View.GONE
        // New receipts reset their decisions on each review entry, while corrections keep the
        // decisions restored from the record.
        if (correctionRecord == null) resetDecisions()
    }

    private fun setReviewing(value: Boolean) {
        reviewing = value; titleView.setText(if (value) R.string.purchase_receipt_compact_review else entryTitleRes)
        // Entering review always hides the input method, and with the built-in keyboard it is also
        // hidden before the entry step's drawer reopens.
        if (value || useBuiltInKeyboard) dismissInputMethodForReview()
        firstStep.visibility = if (value) View.GONE else View.VISIBLE
        reviewStep.visibility = if (value) View.VISIBLE else View.GONE
        leftButton.setText(if (value) R.string.purchase_receipt_previous else R.string.action_cancel)
        rightButton.setText(confirmTitleRes)
        if (!value) {
            refreshFirstStepAction()
            // The drawer opens only while the dialog is showing, so the setReviewing call made
            // during showEntry (before show) leaves it closed.
            if (isShowing && useBuiltInKeyboard) receiptKeyboard.drawer.open(receivedInput)
        }
        requestAdaptiveSheetHeight()
    }

    private fun dismissInputMethodForReview() {
        receiptKeyboard.drawer.hide()
        window?.currentFocus?.clearFocus()
        // No token means the sheet is not attached yet, so there is no soft input to hide.
        val token = sheetView.windowToken ?: return
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(token, 0)
    }

    private fun updateInputMethodBottomInset(bottomInset: Int) {
        val currentPadding = sheetView.paddingBottom
        // Repeated inset callbacks with the same inset and padding are ignored to avoid redundant
        // layout passes.
        if (
            inputMethodBottomInset == bottomInset &&
            contentBottomPadding == currentPadding
        ) return
        inputMethodBottomInset = bottomInset
        contentBottomPadding = currentPadding
        requestAdaptiveSheetHeight()
    }

    private fun requestAdaptiveSheetHeight() {
        if (!isShowing) return
        // The height is applied after the pending layout, then again on the next animation frame
        // to catch sizes that settle late.
        scrimView.post {
            if (!isShowing) return@post
            applyAdaptiveSheetHeight()
            scrimView.postOnAnimation { if (isShowing) applyAdaptiveSheetHeight() }
        }
    }

    private fun applyAdaptiveSheetHeight(): Int = scrimView.applyAdaptiveInputBottomSheetLayout(
        sheetView = sheetView,
        formScrollView = formScroll,
        topClearance = dp(24),
        inputMethodBottomInset = inputMethodBottomInset
    )

    private fun resetDecisions() { emptyDecision.resetToLedger(); amountDecision.resetToLedger(); differenceRemark.setText(""); refreshDifferenceRemarkVisibility() }

    /**
     * The remark stays visible whatever the decisions are; the call also re-measures the sheet.
     */
    private fun refreshDifferenceRemarkVisibility() { differenceRemark.visibility = View.VISIBLE; requestAdaptiveSheetHeight() }

    private fun setSubmitting(value: Boolean) {
        submitting = value
        // The location panel stays locked for as long as any of the three blocking flags is set.
        location.view.setLocked(value || outcomeUncertain || profileRejected)
        if (value) receiptKeyboard.drawer.hide()
        val enabled = !value && !outcomeUncertain && !profileRejected
        paymentDefault.bind(choosingMethod && correctionRecord == null, enabled)
        listOf(receivedInput, returnedInput, amountInput).forEach { it.isEnabled = enabled }
        // While the outcome is uncertain, the left button stays disabled so the user cannot back
        // out; the right button stays usable for a retry unless the profile was rejected.
        leftButton.isEnabled = !value && !outcomeUncertain
        rightButton.isEnabled = !value && !profileRejected
        payerViews.setEnabled(enabled)
        emptyDecision.setEnabled(enabled); amountDecision.setEnabled(enabled); differenceRemark.isEnabled = enabled
        // After a submission fails on the method step, the hint and confirm state are refreshed
        // for the current choice.
        if (outcomeUncertain) rightButton.setText(R.string.purchase_receipt_compact_retry)
        else if (!value && choosingMethod && !profileRejected) handlePayerChanged()
    }
}
