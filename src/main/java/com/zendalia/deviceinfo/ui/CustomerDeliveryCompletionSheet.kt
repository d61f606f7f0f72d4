/*
 * Shows a bottom-sheet dialog that records a customer delivery or a shop shipment. The user enters
 * delivered boxes, returned empty boxes and the collected amount, and the result is handed to the
 * caller's submit callback as a CustomerDeliveryCompletionDraft. showSheet binds the context,
 * resets per-show state and slides the sheet in. The right-hand button validates the inputs and
 * evaluates them through the form state, then either submits at once or switches to a review step
 * where the user chooses how to handle differences. The caller reports the outcome through
 * finishSubmission. For new records with capture on, a locator feeds a location card once a
 * second, and the user can save the current position as the customer's location; this is guarded
 * by a generation counter and a user/store scope, and every dismissal clears it in
 * resetAfterDismiss.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.view.isVisible

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CommonRemarks
import com.zendalia.deviceinfo.data.DeliveryCompletionLocationProvider
import com.zendalia.deviceinfo.data.PersonalCommonSettings
import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation
import com.zendalia.deviceinfo.data.network.DeliveryRevisionAdjustmentPayload
import com.zendalia.deviceinfo.data.network.DeliveryRevisionDraftPayload
import com.zendalia.deviceinfo.data.network.TaskLocationAccess

import java.math.BigDecimal

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The context also serves as the host Activity when it is one. onBottomSafeAreaVisibilityChanged
 * receives true after each show and false after each dismissal.
 */
class CustomerDeliveryCompletionSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) : Dialog(context) {

    /**
     * Null when the context is not an Activity; the host-window navigation styling is then skipped
     * and the locator gets no activity.
     */
    private val hostActivity: Activity? = context as? Activity
    /**
     * The customer-location save in progress. confirmLocationUpdate will not start a second save
     * while this one is active, and resetAfterDismiss cancels it.
     */
    private var locationSaveJob: Job? = null
    /**
     * Incremented on every showSheet and every dismissal. A confirmation or save that captured an
     * older value sees the mismatch and stops touching the card.
     */
    private var locationGeneration = 0
    /**
     * When false, no location is tracked, the card stays hidden and submitted drafts carry no
     * location snapshot.
     */
    private var captureLocation = true
    /**
     * Invoked after every dismissal, once resetAfterDismiss has run.
     */
    var onClosed: () -> Unit = {}
    /**
     * The user id and store id captured right after the sheet is shown, and null after dismissal.
     * The pair is compared with the current employee access so that work started under one user or
     * store stops if either changes; missing ids compare as empty strings.
     */
    private var locationScope: Pair<String, String>? = null
    /**
     * The scopeIsCurrent lambda lets the locator check that the sheet is still showing for the
     * same user and store it started under.
     */
    private val completionLocator = DeliveryCompletionLocationProvider(
        context = context,
        owner = hostActivity,
        scopeIsCurrent = {
            val access = context.employeeAccessContext()
            isShowing && locationScope == Pair(access?.userId.orEmpty(), access?.storeId.orEmpty())
        }
    )
    /**
     * The caller's per-show save routine. It receives the chosen location and a validity check it
     * can poll. When it is null, confirming an update does nothing.
     */
    private var saveCustomerLocation: (suspend (DeliveryCompletionLocation, () -> Boolean) -> Unit)? = null
    /**
     * The open set/change-location confirmation, kept so that dismissal can close it.
     */
    private var locationConfirmation: AlertDialog? = null
    /**
     * The customer name quoted in the location confirmation message.
     */
    private var locationCustomerName = ""
    /**
     * Coroutines here run on the main thread with immediate dispatch. The SupervisorJob keeps one
     * failed child from cancelling the others.
     */
    private val locationJobs = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Redraws the location card and reposts itself on the card's handler every 1000 ms. It stops
     * rescheduling once the sheet is hidden, a revision is being edited or capture is off;
     * resetAfterDismiss also removes any pending run.
     */
    private val refreshLocation = object : Runnable {
        override fun run() {
            if (!isShowing || revisionDraft != null || !captureLocation) return
            refreshLocationCard()
            locationReview.postDelayed(this, 1_000)
        }
    }
    /**
     * Integer field for the delivered or shipped box count, limited to 7 characters by
     * numberInput.
     */
    private val deliveredInput = numberInput(
        R.string.customer_delivery_complete_boxes_hint,
        decimal = false,
        "delivery.boxes"
    )
    /**
     * Integer field for returned empty boxes. Edits only clear its error and refresh the button
     * label; they do not change the other fields.
     */
    private val emptyInput = numberInput(
        R.string.customer_delivery_complete_empty_hint,
        decimal = false,
        "delivery.empty"
    )
    /**
     * Decimal field for the collected amount, up to 12 characters. Its text is kept in step with
     * collectionAmounts.
     */
    private val amountInput = numberInput(
        R.string.customer_delivery_complete_amount_hint,
        decimal = true,
        "delivery.amount"
    )
    /**
     * Holds the collected amount behind amountInput. amount() yields the parsed BigDecimal, or
     * null when the text is not a usable amount; validation and the button label both read it.
     */
    private val collectionAmounts = DeliveryCollectionAmountState()
    private val header = CustomerDeliveryCompletionHeader(context)
    private val compactForm = DeliveryCompletionCompactForm(
        context = context,
        delivered = deliveredInput,
        empty = emptyInput,
        amount = amountInput
    )
    private val locationReview = DeliveryLocationReview(context)
    /**
     * Two empty-box choices. The code strings are what selection() returns and what goes into the
     * draft; any change refreshes the shared remark.
     */
    private val emptyDecision = CustomerDeliveryDecisionButtons(
        context,
        R.string.customer_delivery_review_empty_handling,
        listOf(
            "LEDGER" to R.string.customer_delivery_review_record_ledger,
            "IGNORE" to R.string.customer_delivery_review_other
        ),
        ::refreshSharedRemarkVisibility,
        false
    )
    /**
     * Five amount-handling choices. bindReview shows or hides OTHER_GOODS, BREAKAGE and
     * RETURN_REFUND according to each evaluation.
     */
    private val amountDecision = CustomerDeliveryDecisionButtons(
        context,
        R.string.customer_delivery_review_amount_handling,
        listOf(
            "LEDGER" to R.string.customer_delivery_review_record_ledger,
            "OTHER_GOODS" to R.string.customer_delivery_review_other_goods,
            "BREAKAGE" to R.string.customer_delivery_review_breakage,
            "RETURN_REFUND" to R.string.customer_delivery_review_return_refund,
            "OTHER" to R.string.customer_delivery_review_other
        ),
        ::refreshSharedRemarkVisibility,
        false
    )
    /**
     * A single remark field shared by both decisions. It also becomes the customer remark.
     */
    private val sharedRemarkInput = CustomerDeliveryDecisionButtons.createSharedRemarkInput(context)
    private val differenceView = DeliveryCompletionDifferenceView(
        context,
        emptyDecision,
        amountDecision,
        sharedRemarkInput
    )
    /**
     * The first step is the compact input form, and the review step starts hidden; setReviewing
     * swaps their visibility.
     */
    private val firstStep = compactForm.root
    private val reviewStep = differenceView.root.apply { visibility = View.GONE }
    private var onSubmit: (CustomerDeliveryCompletionDraft) -> Unit = {}
    private var completionContext: CustomerDeliveryCompletionContext? = null
    /**
     * Created on every showSheet and cleared on dismissal. It computes the linked field values and
     * the evaluations that decide whether review is needed.
     */
    private var formState: CustomerDeliveryCompletionFormState? = null
    /**
     * Both pending fields are filled when the review step opens. A non-null pendingEvaluation also
     * marks that review was already bound during this show, so going back and forward keeps the
     * user's choices.
     */
    private var pendingDraft: CustomerDeliveryCompletionDraft? = null
    private var pendingEvaluation: CustomerDeliveryCompletionEvaluation? = null
    /**
     * Non-null while an existing record is being edited. In that mode there is no location
     * capture, review is always shown, and unchanged remarks are carried over from it.
     */
    private var revisionDraft: DeliveryRevisionDraftPayload? = null
    /**
     * The trimmed remark the field was prefilled with. submitDraft compares against it to decide
     * whether to keep the revision's original remarks.
     */
    private var originalRemarkText = ""
    private val revisionNotice = TextView(context).apply {
        textSize = 12f
        setTextColor(Color.parseColor("#526E88"))
        visibility = View.GONE
    }
    /**
     * Shows "cancel" on the first step and "previous" on the review step; handleLeftAction chooses
     * what it does.
     */
    private val cancelButton = actionButton(R.string.action_cancel, primary = false, ::handleLeftAction)
    private val submitButton = actionButton(
        R.string.customer_delivery_review_next,
        primary = true,
        ::handleRightAction
    )
    /**
     * Receives the three numeric inputs and the label provider. The focus callback marks the
     * active input in the compact form and collapses the location card whenever an input takes the
     * drawer; the resize callback re-fits the sheet.
     */
    private val numberDrawer = DeliveryNumberDrawer(
        context,
        listOf(deliveredInput, emptyInput, amountInput),
        ::numberLabel,
        { input: EditText? ->
            compactForm.setActiveInput(input)
            if (input != null) locationReview.isExpanded = false
        },
        ::requestAdaptiveSheetHeight
    )
    /**
     * These five initialisers must keep their order. The scroll view wraps firstStep and
     * reviewStep, the sheet adds the scroll view and the drawer, and the scrim adds the background
     * and the sheet.
     */
    private val formScrollView = createFormScroll()
    /**
     * The scroll view's own bottom padding. It is restored whenever the number drawer closes.
     */
    private val formScrollBottomPadding = formScrollView.paddingBottom
    private val sheetView = createSheetView()
    private val scrimBackgroundView = createScrimBackgroundView()
    private val scrimView = createScrimView()
    /**
     * Set while the code itself writes into the inputs, so the text watchers ignore those writes
     * instead of recomputing linked values.
     */
    private var syncingLinkedInputs = false
    private var reviewing = false
    /**
     * While true, cancel, both buttons and location confirmation are blocked; setSubmitting keeps
     * the controls in step with it.
     */
    private var submitting = false
    /**
     * True from the start of the exit animation until resetAfterDismiss. It stops repeated
     * dismissals and height recalculation on a sheet that is leaving.
     */
    private var isClosing = false
    private var shipmentMode = false
    /**
     * The latest keyboard inset reported by the safe-area setup; it feeds the sheet height
     * calculation.
     */
    private var inputMethodBottomInset = 0
    /**
     * Where the current touch started. dispatchTouchEvent uses it to tell a tap from a drag.
     */
    private var pointerDownX = 0f
    private var pointerDownY = 0f

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(scrimView)
        setCancelable(true)
        // Outside touches do not dismiss automatically. The scrim background handles its own
        // clicks through cancel(), which respects submitting and the open drawer.
        setCanceledOnTouchOutside(false)
        // The window is transparent and undimmed because the scrim view draws its own tint. The
        // keyboard starts hidden, and the window resizes when it appears.
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            // Hands the bottom padding and the keyboard-inset callback to the shared bottom-sheet
            // safe-area setup.
            configureBottomSheetSafeArea(
                this,
                scrimView,
                sheetView,
                dp(SHEET_BOTTOM_PADDING_DP),
                ::updateInputMethodBottomInset
            )
        }
        // Runs on every dismissal path, animated or direct, so per-show state is cleared before
        // onClosed fires.
        setOnDismissListener {
            resetAfterDismiss()
            onClosed()
        }
        // The revision notice goes at index 0 and the location card at index 1, above the compact
        // form's own rows.
        firstStep.addView(revisionNotice, 0)
        firstStep.addView(
            locationReview,
            1,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) }
        )
        // Expanding the card closes the drawer, drops focus and hides the keyboard so that the
        // card has room.
        locationReview.onExpand = {
            numberDrawer.hide()
            window?.currentFocus?.clearFocus()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as? InputMethodManager
            imm?.hideSoftInputFromWindow(sheetView.windowToken, 0)
        }
        locationReview.onResize = ::requestAdaptiveSheetHeight
        locationReview.onUpdate = ::confirmLocationUpdate
        locationReview.onRetry = { completionLocator.retry() }
        // openSettings returns false when settings cannot be opened; the card then shows a failure
        // message instead.
        locationReview.onSettings = {
            if (!completionLocator.openSettings()) {
                locationReview.failed("暂时无法打开设置，可重新定位或继续记账。")
            }
        }
        bindLinkedInputs()

        // Re-fits the sheet only on real height changes while it is shown and not closing, for
        // example when the keyboard resizes the window.
        scrimView.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            val height = bottom - top
            if (isShowing && height > 0 && height != oldBottom - oldTop &&
                !isClosing
            ) {
                requestAdaptiveSheetHeight()
            }
        }
    }

    /**
     * Redraws the card from the locator's current state. It serves both as the locator's update
     * callback and as the periodic refresh.
     */
    private fun refreshLocationCard() {
        locationReview.refreshFrom(completionLocator)
    }

    fun showSheet(
        customerName: String,
        initialDeliveredBoxes: Int,
        deliveryContext: CustomerDeliveryCompletionContext,
        personalSettings: PersonalCommonSettings = PersonalCommonSettings(),
        commonRemarks: CommonRemarks? = null,
        revision: DeliveryRevisionDraftPayload? = null,
        adjustments: List<DeliveryRevisionAdjustmentPayload> = emptyList(),
        customerLocation: DeliveryCustomerCoordinate? = null,
        saveLocation: (suspend (
            DeliveryCompletionLocation,
            () -> Boolean
        ) -> Unit)? = null,
        captureLocation: Boolean = true,
        shipmentMode: Boolean = false,
        recentLocation: (suspend () -> DeliveryCompletionLocation?)? = null,
        sharedLocation: TaskLocationAccess? = null,
        submit: (CustomerDeliveryCompletionDraft) -> Unit
    ) {
        // A sheet that is already visible is dismissed before the new content is bound.
        if (isShowing) dismiss()
        this.captureLocation = captureLocation
        this.shipmentMode = shipmentMode
        header.shipmentMode = shipmentMode
        compactForm.setShipmentMode(shipmentMode)
        completionContext = deliveryContext
        revisionDraft = revision
        // Takes the first non-empty of the completion, amount and empty-box remarks. For example,
        // "" then "late" then "x" gives "late"; with no revision it is empty.
        originalRemarkText = listOf(
            revision?.completionRemark.orEmpty(),
            revision?.amountRemark.orEmpty(),
            revision?.emptyBoxRemark.orEmpty()
        ).firstOrNull { it.isNotEmpty() }
            .orEmpty()
        revisionNotice.isVisible = revision != null
        // Each adjustment with hasAdjustments adds one segment, and the prefix appears only when
        // at least one exists. With no such adjustments the notice is the first sentence alone.
        revisionNotice.text = "按原送货单价修改，以下金额不含后续附加处理。${
            adjustments.filter { it.hasAdjustments }.joinToString(
                separator = "",
                prefix = if (adjustments.any { it.hasAdjustments }) "\n保留原处理：" else ""
            ) {
                "押金￥${it.depositAmount}，抵扣￥${it.deductionAmount}，退款￥${it.returnRefundAmount}，折损￥${it.breakageAmount}；"
            }
        }"
        numberDrawer.hide()
        numberDrawer.setBuiltInKeyboardEnabled(
            personalSettings.useBuiltInKeyboard
        )
        // Invalidates any confirmation or save still holding the previous generation.
        locationGeneration += 1
        locationCustomerName = customerName
        saveCustomerLocation = saveLocation
        locationReview.bind(customerLocation)
        // The card is shown only for new records with capture on, matching the condition that
        // starts the locator below.
        locationReview.isVisible = revision == null && captureLocation
        val state = CustomerDeliveryCompletionFormState(
            effectiveDeliveryPrice = deliveryContext.effectiveDeliveryPrice
        )
        formState = state
        this.onSubmit = submit
        pendingDraft = null
        pendingEvaluation = null
        compactForm.bind(deliveryContext)
        differenceView.bindPersonalRemarks(commonRemarks?.quickTexts ?: emptyList())
        header.bindCustomer(
            customerName = customerName,
            price = deliveryContext.effectiveDeliveryPrice,
            availableGoodsBoxes = deliveryContext.availableGoodsBoxes
        )
        // initialize supplies the starting texts, and the collected amount resets to the initial
        // payment. A revision then restores its amounts, and the form state is told the payment
        // was edited by hand, as the amount watcher does.
        val initial = state.initialize(initialDeliveredBoxes)
        collectionAmounts.reset(initial.paymentAmount)
        if (revision != null) {
            collectionAmounts.restore(revision)
            formState?.markPaymentAmountManuallyEdited()
        }
        // Guarded so the prefill does not trigger the delivered-boxes watcher to overwrite the
        // empty-box and amount fields.
        syncingLinkedInputs = true
        deliveredInput.setText(revision?.deliveredBoxes?.toString() ?: initial.deliveredBoxes)
        emptyInput.setText(revision?.returnedEmptyBoxes?.toString() ?: initial.returnedEmptyBoxes)
        amountInput.setText(collectionAmounts.mainText)
        syncingLinkedInputs = false
        // The remark is read back trimmed, so an untouched field later compares equal to
        // originalRemarkText in submitDraft.
        sharedRemarkInput.setText(originalRemarkText)
        originalRemarkText = sharedRemarkInput.text.toString().trim()
        setReviewing(false)
        setSubmitting(false)
        setCancelable(true)
        formScrollView.scrollTo(0, 0)
        inputMethodBottomInset = 0
        sheetView.isFocusableInTouchMode = true
        sheetView.requestFocus()
        // Layout params are reset to bottom-aligned wrap-content before the height is measured
        // again.
        sheetView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        // The sheet starts fully hidden: a transparent scrim and a sheet pushed one screen height
        // down. animateEntrance brings both in.
        scrimBackgroundView.alpha = 0f
        sheetView.translationY = context.resources.displayMetrics.heightPixels.toFloat()
        super.show()
        // The scope is captured after super.show(), so isShowing is already true when the locator
        // first checks scopeStillValid.
        val access = context.employeeAccessContext()
        locationScope = Pair(access?.userId.orEmpty(), access?.storeId.orEmpty())
        if (revision == null && captureLocation) {
            completionLocator.start(::refreshLocationCard, sharedLocation)
            // A recent location, when one is supplied, seeds the locator in the background while
            // live tracking starts.
            recentLocation?.let {
                locationJobs.launch { completionLocator.seedFrom(it) }
            }
            // Runs the first refresh immediately; it then reposts itself every second.
            refreshLocation.run()
        }
        onBottomSafeAreaVisibilityChanged(true)
        // The window fills the screen with bottom gravity so the scrim covers everything behind
        // the sheet.
        window?.run {
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle()
            applyPreviewNavigationStyle()
        }
        // The host window's navigation bar is restyled to match the sheet; resetAfterDismiss
        // restores it.
        hostActivity?.window?.applyPreviewNavigationStyle()
        // Posted so that the first measurement happens after layout. The value returned becomes
        // the offset the entrance animation slides up from.
        scrimView.post {
            sheetView.translationY = applyAdaptiveSheetHeight().toFloat()
            animateEntrance()
        }
    }

    /**
     * Called by the owner after onSubmit. Success animates the sheet out; failure unlocks the
     * inputs and allows cancelling again.
     */
    fun finishSubmission(success: Boolean) {
        if (success) {
            dismissAnimated()
        } else {
            setCancelable(true)
            setSubmitting(false)
        }
    }

    /**
     * setSubmitting(false) re-enables everything first, and the inputs, cancel and decisions are
     * then disabled again. Only the relabelled submit button stays usable; pressing it goes
     * through handleRightAction again, and the sheet cannot be cancelled.
     */
    fun showShipmentRecovery() {
        setSubmitting(false)
        listOf(deliveredInput, emptyInput, amountInput, sharedRemarkInput, cancelButton)
            .forEach { it.isEnabled = false }
        emptyDecision.setEnabled(false)
        amountDecision.setEnabled(false)
        setCancelable(false)
        submitButton.isEnabled = true
        submitButton.text = "核实出货结果"
    }

    /**
     * Unlocks first so that the submitting flag does not outlive the sheet, then animates it out.
     */
    fun dismissForInventoryConflict() {
        setSubmitting(false)
        dismissAnimated()
    }

    /**
     * Handles the back key and scrim taps. It is ignored while submitting and in shipment recovery,
     * where the cancel button is disabled too; otherwise an open number drawer is closed first, and
     * only a second cancel dismisses the sheet.
     */
    override fun cancel() {
        if (submitting || !cancelButton.isEnabled) return
        if (numberDrawer.isOpen) {
            numberDrawer.hide()
            return
        }
        dismissAnimated()
    }


    /**
     * Closes the open number drawer on a tap outside it and outside the compact form's editing
     * controls. Bounds are taken before dispatch, because dispatch can change the drawer. If the
     * drawer is not visible, the rect stays empty and contains nothing. A tap means less than 8dp
     * of movement on each axis: 5dp by 3dp closes the drawer, 12dp vertically does not.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            pointerDownX = event.rawX
            pointerDownY = event.rawY
        }
        val drawerBounds = Rect()
        if (numberDrawer.root.getLocalVisibleRect(drawerBounds)) {
            val location = IntArray(2)
            numberDrawer.root.getLocationOnScreen(location)
            drawerBounds.offset(location[0], location[1])
        }
        val outsideDrawer = numberDrawer.isOpen &&
            !drawerBounds.contains(event.rawX.toInt(), event.rawY.toInt()) &&
            !compactForm.containsEditingControlPoint(
                event.rawX.toInt(),
                event.rawY.toInt()
            )
        val consumed = super.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP && outsideDrawer) {
            val movedX = abs(event.rawX - pointerDownX)
            val movedY = abs(event.rawY - pointerDownY)
            if (movedX < dp(8) && movedY < dp(8)) numberDrawer.hide()
        }
        return consumed
    }

    /**
     * In review this goes back to the first step; otherwise it closes the sheet unless a
     * submission is running.
     */
    private fun handleLeftAction() {
        if (reviewing) setReviewing(false) else if (!submitting) dismissAnimated()
    }

    /**
     * In review this submits the chosen handling. Otherwise it validates, and it opens review when
     * the evaluation asks for it or a revision is being edited; in every other case it submits
     * straight away.
     */
    private fun handleRightAction() {
        if (submitting) return
        numberDrawer.hide()
        if (reviewing) {
            submitReviewed()
            return
        }
        validateAndEvaluate()?.let { (draft, evaluation) ->
            if (evaluation.requiresReview || revisionDraft != null) {
                pendingDraft = draft
                bindReview(evaluation)
                setReviewing(true)
            } else {
                submitDraft(draft)
            }
        }
    }

    /**
     * Checks boxes, then empty boxes, then amount, and stops at the first failure: it sets that
     * field's error, opens the drawer on it and returns null. Delivered boxes must lie in
     * 0..availableGoodsBoxes, so with 10 available "12" fails. Empty boxes are capped by
     * availableEmptyBoxCapacity, and non-numeric text fails through toIntOrNull.
     */
    private fun validateAndEvaluate(): Pair<CustomerDeliveryCompletionDraft, CustomerDeliveryCompletionEvaluation>? {
        val deliveredBoxes = deliveredInput.text.toString().toIntOrNull()
        val returnedEmptyBoxes = emptyInput.text.toString().toIntOrNull()
        val paymentAmount = collectionAmounts.amount()
        val context = completionContext ?: return null
        if (deliveredBoxes == null ||
            deliveredBoxes < 0 ||
            deliveredBoxes > context.availableGoodsBoxes
        ) {
            deliveredInput.error = if (shipmentMode) {
                "请填写不超过店铺库存的出货箱数"
            } else {
                "请填写不超过随车货物的送货箱数"
            }
            numberDrawer.open(deliveredInput)
            return null
        }
        if (returnedEmptyBoxes == null ||
            returnedEmptyBoxes < 0 ||
            returnedEmptyBoxes > context.availableEmptyBoxCapacity
        ) {
            emptyInput.error = "请检查收回空箱数量"
            numberDrawer.open(emptyInput)
            return null
        }
        if (paymentAmount == null) {
            amountInput.error = "请填写最多两位小数的非负金额"
            numberDrawer.open(amountInput)
            return null
        }
        // The draft carries the trimmed remark. Its handling fields stay unset until
        // submitReviewed fills them.
        val draft = CustomerDeliveryCompletionDraft(
            deliveredBoxes = deliveredBoxes,
            returnedEmptyBoxes = returnedEmptyBoxes,
            paymentAmount = paymentAmount,
            expectedUnitPrice = context.effectiveDeliveryPrice,
            completionRemark = sharedRemarkInput.text.toString().trim()
        )
        val state = formState ?: throw IllegalArgumentException("Required value was null.")
        return draft to state.evaluate(
            deliveredBoxes = deliveredBoxes,
            returnedEmptyBoxes = returnedEmptyBoxes,
            paymentAmount = paymentAmount
        )
    }

    /**
     * Fills the difference view and configures the decision options for this evaluation. Default
     * selections, taken from the revision or LEDGER, are applied only the first time review is
     * bound during a show.
     */
    private fun bindReview(value: CustomerDeliveryCompletionEvaluation) {
        val remarksChanged = pendingEvaluation != null
        pendingEvaluation = value
        differenceView.bind(value)
        if (!remarksChanged) {
            emptyDecision.select(
                revisionDraft?.emptyBoxHandling ?: "LEDGER"
            )
            amountDecision.select(
                revisionDraft?.amountHandling ?: "LEDGER"
            )
        }
        // OTHER_GOODS is offered only when the payment difference is above zero; a difference of
        // 0.00 hides and disables it.
        val amountHasFullGoodsDifference =
            value.paymentAmountDifference > BigDecimal.ZERO
        amountDecision.setOptionEnabled(
            "OTHER_GOODS",
            amountHasFullGoodsDifference
        )
        amountDecision.setOptionVisible(
            "OTHER_GOODS",
            amountHasFullGoodsDifference
        )
        listOf("BREAKAGE", "RETURN_REFUND")
            .forEach {
                amountDecision.setOptionEnabled(it, value.canRecordAmountBreakage)
                amountDecision.setOptionVisible(it, value.canRecordAmountBreakage)
            }
        // Because && binds tighter than ||, this reads as (breakage not allowed and BREAKAGE or
        // RETURN_REFUND selected) or (no positive difference and OTHER_GOODS selected). A
        // selection that was just hidden falls back to LEDGER.
        if (!value.canRecordAmountBreakage && amountDecision.selection() in
            listOf("BREAKAGE", "RETURN_REFUND") ||
            (!amountHasFullGoodsDifference &&
                amountDecision.selection() == "OTHER_GOODS")
        ) {
            amountDecision.select("LEDGER")
        }
        refreshSharedRemarkVisibility()
    }

    /**
     * Returns without feedback when pending state is missing or a required decision has no
     * selection. Decisions that are not required are submitted as null.
     */
    private fun submitReviewed() {
        val draft = pendingDraft ?: return
        val evaluation = pendingEvaluation ?: return
        val empty = if (evaluation.requiresEmptyBoxDecision) emptyDecision.selection() else null
        val amount = if (evaluation.requiresAmountDecision) amountDecision.selection() else null
        if ((evaluation.requiresEmptyBoxDecision && empty == null) ||
            (evaluation.requiresAmountDecision && amount == null)
        ) {
            return
        }
        // OTHER_GOODS is never submitted as is. With a positive difference it becomes OTHER and
        // the remark gets a fixed prefix; otherwise it becomes LEDGER.
        val otherGoodsNeedsDetail =
            amount == "OTHER_GOODS" &&
                evaluation.paymentAmountDifference > BigDecimal.ZERO
        val canonicalAmount = if (amount == "OTHER_GOODS") {
            if (otherGoodsNeedsDetail) {
                "OTHER"
            } else {
                "LEDGER"
            }
        } else {
            amount
        }
        val rawRemark = sharedRemarkInput.text.toString().trim()
        // For example, a raw remark "eggs" becomes the prefix, a colon and "eggs", and an empty
        // remark becomes the prefix alone.
        val canonicalRemark = if (otherGoodsNeedsDetail) {
            if (rawRemark.isEmpty()) "其他货品" else "其他货品：$rawRemark"
        } else {
            rawRemark
        }
        // Length is counted in code points, including any added prefix, so a character outside the
        // Basic Multilingual Plane counts once. 300 pass, 301 fail and the field is focused and
        // scrolled into view.
        if (Character.codePointCount(canonicalRemark, 0, canonicalRemark.length) > 300) {
            sharedRemarkInput.error = if (otherGoodsNeedsDetail) {
                context.getString(R.string.customer_delivery_review_other_goods_remark_too_long)
            } else {
                "差额处理备注最多300字"
            }
            sharedRemarkInput.requestFocus()
            formScrollView.ensureFocusedInputVisible()
            requestAdaptiveSheetHeight()
            return
        }
        // The empty-box remark is kept only for IGNORE. The amount remark is kept only when
        // customerDeliveryAmountHandlingUsesRemark accepts the canonical handling. customerRemark
        // always carries the canonical remark.
        submitDraft(
            draft.copy(
                emptyBoxHandling = empty,
                emptyBoxRemark = if (empty == "IGNORE") {
                    rawRemark
                } else {
                    ""
                },
                amountHandling = canonicalAmount,
                amountRemark = if (customerDeliveryAmountHandlingUsesRemark(canonicalAmount)) {
                    canonicalRemark
                } else {
                    ""
                },
                completionRemark = canonicalRemark
            )
        )
    }

    /**
     * Locks the sheet before handing the draft to the caller. When editing a revision whose remark
     * text is unchanged, each handling that also stayed the same keeps the revision's own remark,
     * and the completion remark reverts to the original. For example, a previous OTHER with remark
     * "x" that is still OTHER keeps "x".
     */
    private fun submitDraft(draft: CustomerDeliveryCompletionDraft) {
        setSubmitting(true)
        val previous = revisionDraft
        val normalizedDraft = if (
            previous != null && sharedRemarkInput.text.toString().trim() == originalRemarkText
        ) {
            val original = previous.completionRemark
            draft.copy(
                emptyBoxRemark = if (
                    draft.emptyBoxHandling == previous.emptyBoxHandling
                ) {
                    previous.emptyBoxRemark
                } else {
                    draft.emptyBoxRemark
                },
                amountRemark = if (
                    draft.amountHandling == previous.amountHandling
                ) {
                    previous.amountRemark
                } else {
                    draft.amountRemark
                },
                completionRemark = original
            )
        } else {
            draft
        }
        // A location snapshot is attached only for new records with capture on; revisions and
        // capture-off shows send null.
        onSubmit(
            normalizedDraft.copy(
                completionLocation = if (revisionDraft == null && captureLocation) {
                    completionLocator.snapshot()
                } else {
                    null
                }
            )
        )
    }


    /**
     * Keeps the remark field visible, clears any stale length error, and re-fits the sheet, since
     * a decision change can alter the layout.
     */
    private fun refreshSharedRemarkVisibility() {
        sharedRemarkInput.isVisible = true
        sharedRemarkInput.error = null
        requestAdaptiveSheetHeight()
    }

    /**
     * Both steps sit in one vertical column inside the scroll view, and only one of them is
     * visible at a time.
     */
    private fun createFormScroll(): FocusedInputAwareScrollView =
        FocusedInputAwareScrollView(context).apply {
        isFillViewport = false
        isVerticalScrollBarEnabled = false
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(firstStep)
                addView(reviewStep)
            },
            full()
        )
    }

    /**
     * cornerRadii holds x/y pairs in the order top-left, top-right, bottom-right, bottom-left, so
     * only the top corners are rounded, by 22dp scaled by density. Children stack as handle,
     * header, scrolling form, number drawer and button row.
     */
    private fun createSheetView(): LinearLayout =
        LinearLayout(context).apply {
            tag = "delivery.sheet"
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(10), dp(20), dp(18))
            background = GradientDrawable().apply {
                cornerRadii = floatArrayOf(22f, 22f, 22f, 22f, 0f, 0f, 0f, 0f)
                    .map { it * context.resources.displayMetrics.density }
                    .toFloatArray()
                setColor(context.getColor(R.color.card_background))
            }
            addView(createDragHandle())
            addView(header, full().apply { topMargin = dp(15) })
            addView(formScrollView, full())
            addView(numberDrawer.root, full())
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(cancelButton, LinearLayout.LayoutParams(0, dp(50), 1f))
                    addView(
                        submitButton,
                        LinearLayout.LayoutParams(0, dp(50), 1f).apply {
                            marginStart = dp(12)
                        }
                    )
                },
                full().apply { topMargin = dp(10) }
            )
        }

    private fun createDragHandle(): View =
        View(context).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(2).toFloat()
                setColor(context.getColor(R.color.dialog_secondary_border))
            }
            layoutParams = LinearLayout.LayoutParams(dp(38), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }

    /**
     * Clickable so that taps on the dimmed area do not pass through; a click goes through cancel()
     * and its checks.
     */
    private fun createScrimBackgroundView(): View =
        View(context).apply {
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            isClickable = true
            setOnClickListener { cancel() }
        }

    private fun createScrimView(): FrameLayout =
        FrameLayout(context).apply {
            addView(scrimBackgroundView, FrameLayout.LayoutParams(-1, -1))
            addView(
                sheetView,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM
                )
            )
        }

    /**
     * Changing delivered boxes recomputes the empty-box count and the amount through the form
     * state and writes both under the sync guard. Because that guard silences the amount watcher,
     * collectionAmounts is updated explicitly first. Editing the amount directly records a manual
     * edit.
     */
    private fun bindLinkedInputs() {
        deliveredInput.addTextChangedListener(
            watcher {
                if (syncingLinkedInputs) return@watcher
                val linked = formState?.onDeliveredBoxesChanged(
                    deliveredBoxesText = deliveredInput.text.toString(),
                    currentPaymentAmount = collectionAmounts.singleAmountText
                ) ?: return@watcher
                syncingLinkedInputs = true
                emptyInput.setText(linked.returnedEmptyBoxes)
                collectionAmounts.updateSingleAmount(linked.paymentAmount)
                amountInput.setText(linked.paymentAmount)
                syncingLinkedInputs = false
                deliveredInput.error = null
                refreshFirstStepAction()
            }
        )
        amountInput.addTextChangedListener(
            watcher {
                if (syncingLinkedInputs) return@watcher
                collectionAmounts.updateMain(amountInput.text.toString())
                formState?.markPaymentAmountManuallyEdited()
                amountInput.error = null
                refreshCollectionSummary()
            }
        )
        emptyInput.addTextChangedListener(
            watcher {
                if (syncingLinkedInputs) return@watcher
                emptyInput.error = null
                refreshFirstStepAction()
            }
        )
    }

    /**
     * An amount edit can change both the button label and the height of the sheet.
     */
    private fun refreshCollectionSummary() {
        refreshFirstStepAction()
        requestAdaptiveSheetHeight()
    }

    /**
     * Only afterTextChanged forwards to the callback, so each edit triggers it once the text is
     * final.
     */
    private fun watcher(changed: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            changed()
        }
    }

    /**
     * Switches steps, hides the drawer and keyboard, and relabels both buttons. The submit label
     * in review depends on revision and shipment mode; going back recomputes the first-step label.
     */
    private fun setReviewing(value: Boolean) {
        reviewing = value
        numberDrawer.hide()
        dismissInputMethodForReview()
        firstStep.isVisible = !value
        reviewStep.isVisible = value
        header.bindStep(value)
        cancelButton.setText(
            if (value) {
                R.string.customer_delivery_review_previous
            } else {
                R.string.action_cancel
            }
        )
        submitButton.text = if (value) {
            when {
                revisionDraft != null -> "保存修改"
                shipmentMode -> "确定出货"
                else -> "确定送货"
            }
        } else {
            "下一步"
        }
        if (!value) refreshFirstStepAction()
        formScrollView.scrollTo(0, 0)
        requestAdaptiveSheetHeight()
    }

    /**
     * Hiding is skipped when the sheet is not attached to a window yet, since there is no token
     * then.
     */
    private fun dismissInputMethodForReview() {
        window?.currentFocus?.clearFocus()
        val token = sheetView.windowToken ?: return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(token, 0)
    }

    /**
     * Repeated insets of the same value are ignored to avoid needless layout passes.
     */
    private fun updateInputMethodBottomInset(value: Int) {
        if (inputMethodBottomInset == value) return
        inputMethodBottomInset = value
        requestAdaptiveSheetHeight()
    }

    /**
     * Both the outer and the inner post re-check the state, because the sheet can start closing
     * before a posted frame runs.
     */
    private fun requestAdaptiveSheetHeight() {
        if (!isShowing || isClosing) return
        scrimView.post {
            if (!isShowing || isClosing) return@post
            applyAdaptiveSheetHeight()
            // 下一帧布局稳定后再计算一次。
            scrimView.post {
                if (isShowing && !isClosing) applyAdaptiveSheetHeight()
            }
        }
    }

    /**
     * While the drawer is open, the scroll view's bottom padding is dropped to zero and the drawer
     * takes that space. The shared layout helper receives a 24dp margin and the current keyboard
     * inset.
     */
    private fun applyAdaptiveSheetHeight(): Int {
        formScrollView.setPadding(
            formScrollView.paddingLeft,
            formScrollView.paddingTop,
            formScrollView.paddingRight,
            if (numberDrawer.isOpen) 0 else formScrollBottomPadding
        )
        return applyAdaptiveInputBottomSheetLayout(
            scrimView,
            sheetView,
            formScrollView,
            dp(24),
            inputMethodBottomInset
        )
    }

    /**
     * Fades the scrim in and slides the sheet to its resting position over 190 ms. It does nothing
     * if the sheet was closed before the posted call ran.
     */
    private fun animateEntrance() {
        if (!isShowing || isClosing) return
        scrimBackgroundView.animate()
            .alpha(1f)
            .setDuration(190)
            .start()
        sheetView.animate()
            .translationY(0f)
            .setDuration(190)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * isClosing blocks repeated calls and further height updates. The real dismiss() runs only
     * after the 190 ms slide-out ends.
     */
    private fun dismissAnimated() {
        if (!isShowing || isClosing) return
        isClosing = true
        scrimBackgroundView.animate()
            .alpha(0f)
            .setDuration(190)
            .start()
        sheetView.animate()
            .translationY(sheetView.height.toFloat())
            .setDuration(190)
            .withEndAction { dismiss() }
            .start()
    }

    /**
     * The generation is bumped first so that any running save or open confirmation stops touching
     * the card, before the job, the dialog and the locator are torn down. The flags and step
     * visibility return to their defaults for the next showSheet.
     */
    private fun resetAfterDismiss() {
        locationGeneration += 1
        locationReview.removeCallbacks(refreshLocation)
        locationConfirmation?.dismiss()
        locationConfirmation = null
        locationSaveJob?.cancel()
        locationSaveJob = null
        saveCustomerLocation = null
        completionLocator.stop()
        locationScope = null
        numberDrawer.hide()
        isClosing = false
        reviewing = false
        pendingDraft = null
        pendingEvaluation = null
        completionContext = null
        formState = null
        inputMethodBottomInset = 0
        firstStep.isVisible = true
        reviewStep.isVisible = false
        setSubmitting(false)
        onBottomSafeAreaVisibilityChanged(false)
        hostActivity?.window?.applySystemNavigationBarStyle()
        hostActivity?.window?.decorView
            ?.findViewById<View>(R.id.system_navigation_bar_background)
            ?.setBackgroundColor(context.getColor(R.color.system_navigation_background))
    }

    /**
     * Integer inputs accept up to 7 characters and decimal inputs up to 12; the length filter
     * counts the decimal point too.
     */
    private fun numberInput(@StringRes hint: Int, decimal: Boolean, tag: String): EditText =
        EditText(context).apply {
            this.tag = tag
            setHint(hint)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_NUMBER or
                if (decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0
            filters = arrayOf(
                InputFilter.LengthFilter(if (decimal) 12 else 7)
            )
        }

    /**
     * Uses the shared dialog button, then replaces its background, drops the press elevation and
     * tags it by role.
     */
    private fun actionButton(
        @StringRes label: Int,
        primary: Boolean,
        click: () -> Unit
    ): Button =
        DialogVisualStyle.createActionButton(
            context = context,
            textRes = label,
            colorRes = R.color.accent,
            primary = primary,
            onClick = click
        ).apply {
            textSize = 16f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            background = DialogVisualStyle.createActionBackground(
                context = context,
                accentColorRes = R.color.accent,
                primary = primary,
                cornerRadiusDp = 10
            )
            stateListAnimator = null
            elevation = 0f
            translationZ = 0f
            tag = if (primary) "delivery.next" else "delivery.back"
        }

    /**
     * When true, every input, button and decision is disabled, the location card is locked and the
     * drawer closes. refreshFirstStepAction then only refreshes the drawer, because it returns
     * early while submitting.
     */
    private fun setSubmitting(value: Boolean) {
        submitting = value
        locationReview.setLocked(value)
        listOf(deliveredInput, emptyInput, amountInput, cancelButton, submitButton,
            sharedRemarkInput).forEach { it.isEnabled = !value }
        compactForm.setEnabled(!value)
        emptyDecision.setEnabled(!value)
        amountDecision.setEnabled(!value)
        if (value) numberDrawer.hide()
        refreshFirstStepAction()
    }

    /**
     * The snapshot is taken when the user asks, not when they confirm. Generation, scope and
     * submitting are checked again in the positive handler, and a fix older than 120 seconds is
     * refused. The saving indicator is cleared only if the sheet is still valid afterwards.
     */
    private fun confirmLocationUpdate() {
        if (submitting || locationSaveJob?.isActive == true) return
        val update = completionLocator.snapshot()
        if (update == null) {
            locationReview.failed("暂未取得可用定位，可直接记账。")
            return
        }
        val save = saveCustomerLocation ?: return
        val generation = locationGeneration
        // With no stored customer coordinate the dialog offers to set one; otherwise it offers to
        // change it.
        val isNewLocation = locationReview.customer == null
        val scope = locationScope
        val scopeStillValid = {
            val access = context.employeeAccessContext()
            isShowing && generation == locationGeneration &&
                scope == Pair(access?.userId.orEmpty(), access?.storeId.orEmpty())
        }
        // Reuses the expand handler to close the drawer and keyboard before the dialog appears.
        locationReview.onExpand()
        locationConfirmation = AlertDialog.Builder(context)
            .setTitle(if (isNewLocation) "设置客户定位？" else "修改客户定位？")
            .setMessage("将“$locationCustomerName”的客户定位${if (isNewLocation) "设为" else "改为"}当前位置。")
            .setNegativeButton("暂不修改", null)
            .setPositiveButton(if (isNewLocation) "确认设置" else "确认修改") { _, _ ->
                if (!scopeStillValid() || submitting) return@setPositiveButton
                if (!update.usable(maxAgeSeconds = 120)) {
                    locationReview.failed("刚才的定位已过期，请重新核对；仍可直接记账。")
                    return@setPositiveButton
                }
                locationReview.setSaving(true)
                locationSaveJob = locationJobs.launch {
                    try {
                        save(update, scopeStillValid)
                    } finally {
                        if (scopeStillValid()) locationReview.setSaving(false)
                    }
                }
            }
            .show()
    }

    /**
     * Predicts whether the next press opens review. It shows "next" when the current values would
     * require review or a revision is being edited; otherwise it shows the final confirm label.
     * Any missing or negative value counts as not requiring review.
     */
    private fun refreshFirstStepAction() {
        numberDrawer.refresh()
        if (reviewing || submitting) return
        val deliveredBoxes = deliveredInput.text.toString().toIntOrNull()
        val returnedEmptyBoxes = emptyInput.text.toString().toIntOrNull()
        val paymentAmount = collectionAmounts.amount()
        val state = formState
        val requiresReview = deliveredBoxes != null && deliveredBoxes >= 0 &&
            returnedEmptyBoxes != null && returnedEmptyBoxes >= 0 &&
            paymentAmount != null && paymentAmount >= BigDecimal.ZERO &&
            state?.evaluate(deliveredBoxes, returnedEmptyBoxes, paymentAmount)
                ?.requiresReview == true
        submitButton.text = if (requiresReview || revisionDraft != null) {
            "下一步"
        } else {
            if (shipmentMode) "确定出货" else "确定送货"
        }
    }

    private fun full() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )

    /**
     * Any input other than the two box fields is labelled as the amount.
     */
    private fun numberLabel(input: EditText): String = when (input) {
        deliveredInput -> if (shipmentMode) "出货箱数" else "送货箱数"
        emptyInput -> "收回空箱"
        else -> "应收金额"
    }

    /**
     * Matches the navigation bar to the sheet background and asks for dark navigation icons. The
     * divider colour needs API 28 or later; API 30 and later use the insets controller, and older
     * versions set the light-navigation flag.
     */
    private fun Window.applyPreviewNavigationStyle() {
        // 导航栏与底部表单使用同一背景色。
        val background = context.getColor(R.color.card_background)
        navigationBarColor = background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            navigationBarDividerColor = background
        }
        decorView.findViewById<View>(R.id.system_navigation_bar_background)
            ?.setBackgroundColor(background)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility =
                decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }

    private companion object {
        /**
         * Bottom padding in dp passed to the safe-area setup; it matches the sheet's own 18dp
         * bottom padding.
         */
        const val SHEET_BOTTOM_PADDING_DP = 18
    }

}
