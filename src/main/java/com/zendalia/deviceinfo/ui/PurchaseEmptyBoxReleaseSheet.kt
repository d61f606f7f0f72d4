/*
 * A bottom-sheet dialog that collects how many empty boxes to release to a customer and an
 * optional prepayment, then hands a PurchaseEmptyBoxReleaseInput to the caller. showEntry resets
 * all state, validates the prices and the payment profile, then shows the sheet. The caller later
 * answers through finishSubmission, rejectPaymentProfile or updatePaymentConfiguration. The form
 * has two steps that share one scroll view: the main form, and, for store-paid prepayments without
 * a usable default, a payment-method step. The flags submitting, paymentProfileRejected and
 * choosingMethod drive which controls are enabled, the confirm button's label and what cancel
 * does. Layout changes are re-fitted through posted calls to applyAdaptiveSheetHeight.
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
import android.widget.TextView
import android.widget.Toast
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.PurchaseEmptyBoxReleaseInput
import java.math.BigDecimal
import java.util.Locale
import java.util.UUID

internal class PurchaseEmptyBoxReleaseSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
) : Dialog(context) {
    /**
     * Busy while submitting or after the profile is rejected. Height changes are re-fitted on a
     * posted callback, and isShowing is checked again inside it because the dialog may be
     * dismissed before the post runs.
     */
    private val location = PurchaseLocationReviewController(
        context = context,
        isShowing = { isShowing },
        isLocked = { submitting || paymentProfileRejected },
        hideKeyboard = ::hideKeyboardAndClearFocus,
        resize = {
            if (isShowing) scrimView.post {
                if (isShowing) applyAdaptiveSheetHeight()
            }
        },
    )
    /**
     * Whole numbers only. The digits are parsed with toIntOrNull in submit and with
     * toBigDecimalOrNull for the live prepayment limit.
     */
    private val emptyBoxesInput = createInput(
        hintRes = R.string.purchase_empty_box_release_boxes_hint,
        inputTypeValue = InputType.TYPE_CLASS_NUMBER,
        maxLength = MAX_BOX_INPUT_LENGTH,
    )
    /**
     * Allows decimals. submit still enforces at most nine integer digits and two fraction digits.
     */
    private val amountInput = createInput(
        hintRes = R.string.purchase_empty_box_release_amount_hint,
        inputTypeValue = InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_FLAG_DECIMAL,
        maxLength = MAX_MONEY_INPUT_LENGTH,
    )
    private val prepayButton = createActionButton(
        textRes = R.string.purchase_empty_box_release_prepay,
        primary = false,
    ) { togglePrepayment() }
    private val titleRow = PurchaseCustomerActionTitleRow(
        context = context,
        titleRes = R.string.purchase_empty_box_release_title,
    )
    /**
     * Starts as CARRIER, and showEntry sets it back to CARRIER. Because of that,
     * bindPayerSelection can run in init without reading the lateinit configuration.
     */
    private var selectedPayer = PurchasePrepaymentPayer.CARRIER
    /**
     * Payer changes are ignored while a submission is in flight. Otherwise the hint text and
     * confirm label are re-bound.
     */
    private val payerSelector = PurchasePrepaymentPayerSelector(context) { payer ->
        if (!submitting) {
            selectedPayer = payer
            bindPayerSelection()
        }
    }
    /**
     * Holds boxes × effective unit price. The text watcher in init recomputes it on every edit.
     */
    private val prepaymentLimit = TextView(context).apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
        visibility = View.GONE
    }
    private val payerHint = TextView(context).apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
        visibility = View.GONE
    }
    private val prepaymentFields = createPrepaymentFields()
    private val formContent = createFormContent()
    /**
     * Assigned only in showEntry or updatePaymentConfiguration. Code that reads it must not run
     * before the first showEntry, except for paths guarded by a STORE payer or choosingMethod.
     */
    private lateinit var configuration: PurchasePrepaymentPaymentConfiguration
    /**
     * Reports the safe area as visible while either this preview or the sheet itself is showing.
     * Closing the preview therefore does not hide the area under the still-open sheet.
     */
    private val methodPreview = PurchaseCustomerPaymentPreviewSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = { visible ->
            onBottomSafeAreaVisibilityChanged(visible || isShowing)
        },
        onFlashMessage = { _, _ -> },
    )
    private val methodStep = PurchaseStorePaymentStepView(
        context = context,
        onChoose = { key ->
            if (!submitting) {
                // A key with no matching store choice is passed to the caller's editor instead of
                // being selected. A valid key becomes the selection and re-enables confirm.
                if (configuration.storeChoice(key) == null) {
                    editMethods(key)
                } else {
                    chosenMethodKey = key
                    renderMethods()
                    updateConfirmAvailability()
                }
            }
        },
        onAdd = {
            if (!submitting) editMethods(UUID.randomUUID().toString())
        },
        onEdit = { key ->
            if (!submitting) editMethods(key)
        },
        onPreview = { choice ->
            methodPreview.showQrCode(
                methodName = choice.title,
                imageUri = choice.qrUrl,
                customerName = choice.payeeName,
                onImageUnavailable = {
                    Toast.makeText(context, "收款码读取失败，请重试", Toast.LENGTH_SHORT).show()
                },
            )
        },
    ).apply {
        visibility = View.GONE
    }
    private val paymentDefault = PurchaseStorePaymentDefaultCheck(context)
    /**
     * A no-op until showEntry installs the caller's editor.
     */
    private var editMethods: (String) -> Unit = {}
    /**
     * Key of the store method chosen in the method step. It is re-resolved against the
     * configuration whenever that step opens or the configuration changes.
     */
    private var chosenMethodKey: String? = null
    private var choosingMethod = false
    /**
     * The main form and the method step sit in one vertical column here. setMethodStep toggles
     * which of the two is visible.
     */
    private val formScrollView = FocusedInputAwareScrollView(context).apply {
        isFillViewport = false
        isVerticalScrollBarEnabled = false
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(formContent)
                addView(methodStep)
            },
            matchWidthWrapHeight(),
        )
    }
    private val cancelButton = createActionButton(R.string.action_cancel, false) { cancel() }
    private val confirmButton = createActionButton(R.string.dialog_button_confirm, true) { submit() }
    /**
     * Shown by rejectPaymentProfile and hidden again only by the next showEntry.
     */
    private val profileError = TextView(context).apply {
        text = "客户收款资料已变化，请关闭本窗口并重新打开核对。"
        textSize = 13f
        setTextColor(context.getColor(R.color.action_stop))
        visibility = View.GONE
    }
    private val preparationNote = TextView(context).apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
        visibility = View.GONE
    }
    /**
     * Drives the in-app number pad for both inputs. The amount input is offered as a target only
     * while prepayment is expanded.
     */
    private val numberDrawer = DeliveryNumberDrawer(
        context = context,
        inputs = listOf(emptyBoxesInput, amountInput),
        label = { target ->
            context.getString(
                if (target === emptyBoxesInput) {
                    R.string.purchase_empty_box_release_boxes_label
                } else {
                    R.string.purchase_empty_box_release_amount_label
                }
            )
        },
        onSelection = { active ->
            if (active != null) location.view.isExpanded = false
            listOf(emptyBoxesInput, amountInput).forEach { input ->
                val focused = input === active && useBuiltInKeyboard
                input.background = BusinessVisualStyle.createSurface(
                    context = context,
                    fillColorRes = if (focused) {
                        R.color.delivery_remark_info_background
                    } else {
                        R.color.card_background
                    },
                    cornerRadiusDp = 12,
                    strokeColorRes = if (focused) {
                        R.color.accent
                    } else {
                        R.color.page_section_divider
                    },
                )
            }
        },
        onVisibilityChanged = {
            if (isShowing) scrimView.post {
                if (isShowing) applyAdaptiveSheetHeight()
            }
        },
        integerInputs = setOf(emptyBoxesInput),
        unit = { target -> if (target === emptyBoxesInput) "个" else "元" },
        availableInputs = {
            if (prepaymentEnabled) {
                listOf(emptyBoxesInput, amountInput)
            } else {
                listOf(emptyBoxesInput)
            }
        },
    )
    private val sheetView = createSheetView()
    /**
     * Fills the window behind the sheet, and the sheet is pinned to its bottom edge at
     * wrap-content height.
     */
    private val scrimView = FrameLayout(context).apply {
        setBackgroundColor(Color.argb(72, 16, 42, 67))
        addView(sheetView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        ))
    }
    /**
     * Set from showEntry. It picks between the built-in number drawer and the system soft keyboard
     * for every input path below.
     */
    private var useBuiltInKeyboard = false
    /**
     * Clamped to at least 0 in showEntry. It is the upper bound of the valid box range in submit.
     */
    private var availableEmptyBoxes = 0
    private var availableCash = BigDecimal.ZERO
    /**
     * Purchase price plus the customer's fluctuation. For example, 12.00 + (-0.50) gives 11.50,
     * and it is checked to be non-negative.
     */
    private var effectiveUnitPrice = BigDecimal.ZERO
    private var prepaymentEnabled = false
    private var submitting = false
    /**
     * Bottom inset reported by the safe-area helper. It is fed into the adaptive height
     * calculation and reset to 0 on every open and dismiss.
     */
    private var inputMethodBottomInset = 0
    private var paymentProfileRejected = false
    private var customerId = ""
    /**
     * Regenerated only in showEntry. A retry after finishSubmission(false) therefore sends the
     * same id again.
     */
    private var clientRequestId = ""
    private var submitAction: (PurchaseEmptyBoxReleaseInput) -> Unit = {}

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(scrimView)
        setCancelable(true)
        // Touching the scrim does not close the sheet. Back still calls the overridden cancel.
        setCanceledOnTouchOutside(false)
        // Soft-input mode includes ADJUST_RESIZE, so the window resizes for the system keyboard.
        // The safe-area helper reports the resulting bottom inset back to this sheet.
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            configureBottomSheetSafeArea(
                window = this,
                rootView = scrimView,
                sheetView = sheetView,
                baseBottomPadding = dp(SHEET_BOTTOM_PADDING_DP),
            ) { inset ->
                updateInputMethodBottomInset(inset)
            }
        }
        // Runs after every dismiss unless the sheet has been shown again by then. It clears the
        // submitting lock so the next opening starts unlocked, and it releases the location
        // controller, drawer and QR preview.
        setOnDismissListener {
            if (isShowing) return@setOnDismissListener
            location.close()
            numberDrawer.hide()
            methodPreview.dismiss()
            setSubmitting(false)
            inputMethodBottomInset = 0
            onBottomSafeAreaVisibilityChanged(false)
        }
        // Re-fit the sheet whenever the scrim's height actually changes.
        scrimView.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (isShowing && bottom - top > 0 && bottom - top != oldBottom - oldTop) {
                // Deferred so the re-fit runs after the current layout pass rather than inside it.
                scrimView.post {
                    if (isShowing) applyAdaptiveSheetHeight()
                }
            }
        }
        // Safe before any showEntry only because the payer is CARRIER and choosingMethod is false,
        // so neither branch reads configuration.
        bindPayerSelection()
        listOf(emptyBoxesInput, amountInput).forEach { input ->
            val previousFocusListener = input.onFocusChangeListener
            input.setOnFocusChangeListener { view, hasFocus ->
                previousFocusListener?.onFocusChange(view, hasFocus)
                if (hasFocus) location.view.isExpanded = false
            }
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) = Unit

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) = Unit

                override fun afterTextChanged(s: Editable?) {
                    // Clears the error on the edited field. Editing boxes also clears the amount
                    // error, because the goods-value limit depends on the box count.
                    input.error = null
                    if (input === emptyBoxesInput) amountInput.error = null
                    // Empty or unparsable text counts as zero boxes. For example, 8 boxes at 12.50
                    // shows a limit of 100.00, and an empty field shows 0.
                    val boxes = emptyBoxesInput.text.toString().toBigDecimalOrNull() ?: BigDecimal.ZERO
                    prepaymentLimit.text = "本次最多预付 ¥${
                        (effectiveUnitPrice * boxes).toPurchaseMoneyText()
                    }"
                    numberDrawer.refresh()
                }
            })
        }
    }

    fun showEntry(
        customerId: String,
        customerName: String,
        availableEmptyBoxes: Int,
        availableCash: BigDecimal,
        purchasePrice: BigDecimal,
        customerPriceFluctuation: BigDecimal,
        defaultEmptyBoxes: Int,
        paymentConfiguration: PurchasePrepaymentPaymentConfiguration,
        onEditPaymentMethods: (String) -> Unit,
        onSubmit: (PurchaseEmptyBoxReleaseInput) -> Unit,
        useBuiltInKeyboard: Boolean = true,
        locationContext: PurchaseLocationReviewContext? = null,
    ) {
        // A reopen releases the location controller, drawer and QR preview right away, because
        // the dismiss listener is delivered later and skips its reset once the sheet is shown again.
        if (isShowing) {
            location.close()
            numberDrawer.hide()
            methodPreview.dismiss()
            dismiss()
        }
        emptyBoxesInput.error = null
        amountInput.error = null
        this.useBuiltInKeyboard = useBuiltInKeyboard
        this.customerId = customerId
        location.bind(customerName, locationContext)
        clientRequestId = UUID.randomUUID().toString()
        // Negative counts become 0. With 0 available, every positive entry is rejected in submit.
        this.availableEmptyBoxes = availableEmptyBoxes.coerceAtLeast(0)
        this.availableCash = availableCash
        effectiveUnitPrice = purchasePrice + customerPriceFluctuation
        // These checks throw IllegalArgumentException after customerId, location and prices are
        // already assigned. A failing call leaves those updated and the sheet not shown.
        require(purchasePrice > BigDecimal.ZERO) { "进货价格必须大于0" }
        require(effectiveUnitPrice >= BigDecimal.ZERO) { "客户有效进货单价不能小于0" }
        require(paymentConfiguration.customerId == customerId) { "客户收款资料与当前客户不一致" }
        configuration = paymentConfiguration
        editMethods = onEditPaymentMethods
        chosenMethodKey = null
        paymentDefault.reset()
        paymentProfileRejected = false
        profileError.visibility = View.GONE
        setMethodStep(false)
        submitAction = onSubmit
        titleRow.bindCustomerName(customerName)
        // Negative defaults are shown as 0. Setting the text fires the watcher, which refreshes
        // the prepayment limit with the new price.
        emptyBoxesInput.setText(
            String.format(Locale.getDefault(), "%d", defaultEmptyBoxes.coerceAtLeast(0))
        )
        amountInput.setText("")
        prepaymentEnabled = false
        prepaymentFields.visibility = View.GONE
        prepayButton.setText(R.string.purchase_empty_box_release_prepay)
        prepayButton.isEnabled = true
        prepayButton.alpha = 1f
        selectedPayer = PurchasePrepaymentPayer.CARRIER
        preparationNote.text =
            "随车空箱 ${this.availableEmptyBoxes} 个 · 进货单价 ¥${
                effectiveUnitPrice.toPurchaseMoneyText()
            }"
        preparationNote.visibility = if (useBuiltInKeyboard) View.VISIBLE else View.GONE
        prepaymentLimit.visibility = if (useBuiltInKeyboard) View.VISIBLE else View.GONE
        payerHint.visibility = if (useBuiltInKeyboard) View.VISIBLE else View.GONE
        numberDrawer.setBuiltInKeyboardEnabled(useBuiltInKeyboard)
        bindPayerSelection()
        setSubmitting(false)
        inputMethodBottomInset = 0
        // Restores the full-width, wrap-content, bottom-aligned params the sheet was first added
        // with before the new showing is measured.
        sheetView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        )
        // With a location context, the sheet itself takes focus so no input starts focused.
        if (locationContext != null) {
            sheetView.isFocusableInTouchMode = true
            sheetView.requestFocus()
        }
        super.show()
        location.start()
        onBottomSafeAreaVisibilityChanged(true)
        // Window size, gravity and padding are applied after super.show, once the window exists in
        // its shown state.
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle(this)
        }
        // Waits for the first layout. The drawer opens on the box input only in built-in keyboard
        // mode, and only when the location view does not want its details shown on open.
        scrimView.post {
            if (!isShowing) return@post
            if (useBuiltInKeyboard && !location.view.prefersDetailsOnOpen) {
                numberDrawer.open(emptyBoxesInput)
            }
            applyAdaptiveSheetHeight()
        }
    }

    fun updatePaymentConfiguration(
        configuration: PurchasePrepaymentPaymentConfiguration,
        selectedKey: String? = null,
    ) {
        // Configurations for any other customer are ignored.
        if (configuration.customerId != customerId) return
        this.configuration = configuration
        // Key precedence is the caller's selectedKey if it still resolves, then the current choice
        // if it still resolves, then the configuration's preferred method. A removed method
        // therefore falls back without leaving a dangling key.
        chosenMethodKey = configuration.storeChoice(selectedKey)?.key
            ?: configuration.storeChoice(chosenMethodKey)?.key
            ?: preferredStoreMethod()
        if (choosingMethod) renderMethods()
        updateConfirmAvailability()
        if (isShowing) scrimView.post { applyAdaptiveSheetHeight() }
    }

    /**
     * Success closes the sheet. Failure only unlocks it and keeps the inputs and clientRequestId,
     * so the user can retry.
     */
    fun finishSubmission(success: Boolean) {
        if (success) {
            dismiss()
        } else {
            setSubmitting(false)
        }
    }

    /**
     * Sets the flag before unlocking, so setSubmitting(false) still leaves inputs, payer, prepay
     * button and confirm disabled until the next showEntry.
     */
    fun rejectPaymentProfile() {
        paymentProfileRejected = true
        profileError.visibility = View.VISIBLE
        setSubmitting(false)
    }

    /**
     * Covers both the back key and the cancel button. Nothing happens while submitting, and in the
     * method step it returns to the form instead of closing.
     */
    override fun cancel() {
        if (submitting) return
        if (choosingMethod) {
            setMethodStep(false)
            return
        }
        dismiss()
    }

    private fun createSheetView(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(10), dp(20), dp(SHEET_BOTTOM_PADDING_DP))
        // Eight radii in top-left, top-right, bottom-right, bottom-left x/y pairs. Only the top
        // corners are rounded.
        background = GradientDrawable().apply {
            cornerRadii = floatArrayOf(
                dp(22).toFloat(), dp(22).toFloat(),
                dp(22).toFloat(), dp(22).toFloat(), 0f, 0f, 0f, 0f,
            )
            setColor(context.getColor(R.color.card_background))
        }
        elevation = dp(12).toFloat()
        // Consumes taps on the sheet so they do not reach the scrim beneath.
        isClickable = true
        // Drag-handle bar, 42×4 dp, centered at the top.
        addView(
            View(context).apply {
                background = GradientDrawable().apply {
                    cornerRadius = dp(2).toFloat()
                    setColor(context.getColor(R.color.dialog_secondary_border))
                }
            },
            LinearLayout.LayoutParams(dp(42), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            },
        )
        addView(titleRow.root, matchWidthWrapHeight().apply { topMargin = dp(14) })
        addView(preparationNote, matchWidthWrapHeight().apply { topMargin = dp(8) })
        // Children are stacked in order: title, note, scrollable form, profile error, number
        // drawer, default-payment check, and the action row at the bottom.
        addView(formScrollView, matchWidthWrapHeight())
        addView(profileError, matchWidthWrapHeight().apply { topMargin = dp(8) })
        addView(numberDrawer.root, matchWidthWrapHeight())
        addView(paymentDefault, matchWidthWrapHeight().apply { topMargin = dp(8) })
        addView(
            createActionRow(),
            matchWidthWrapHeight().apply { topMargin = dp(18) },
        )
    }

    private fun createFormContent(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(location.view, matchWidthWrapHeight().apply { topMargin = dp(10) })
        addView(createEmptyBoxesField())
        addView(prepaymentFields)
    }

    private fun createEmptyBoxesField(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(
            createLabel(R.string.purchase_empty_box_release_boxes_label),
            matchWidthWrapHeight().apply { topMargin = dp(14) },
        )
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The input takes the remaining width next to a fixed-width prepay button.
                addView(
                    emptyBoxesInput,
                    LinearLayout.LayoutParams(0, dp(50), 1f),
                )
                addView(
                    prepayButton,
                    LinearLayout.LayoutParams(dp(PREPAY_BUTTON_WIDTH_DP), dp(50)).apply {
                        marginStart = dp(8)
                    },
                )
            },
            matchWidthWrapHeight().apply { topMargin = dp(7) },
        )
    }

    /**
     * Starts hidden, and only togglePrepayment or showEntry change its visibility.
     */
    private fun createPrepaymentFields(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        addView(
            createLabeledInput(R.string.purchase_empty_box_release_amount_label, amountInput)
        )
        addView(prepaymentLimit, matchWidthWrapHeight().apply { topMargin = dp(6) })
        addView(
            createLabel(R.string.purchase_prepayment_payer_title),
            matchWidthWrapHeight().apply { topMargin = dp(14) },
        )
        addView(payerSelector, matchWidthWrapHeight().apply { topMargin = dp(7) })
        addView(payerHint, matchWidthWrapHeight().apply { topMargin = dp(6) })
    }

    private fun createLabeledInput(labelRes: Int, input: EditText): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                createLabel(labelRes),
                matchWidthWrapHeight().apply { topMargin = dp(14) },
            )
            addView(
                input,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(50),
                ).apply { topMargin = dp(7) },
            )
        }

    private fun createLabel(labelRes: Int): TextView = TextView(context).apply {
        setText(labelRes)
        textSize = 14f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }

    private fun createInput(
        hintRes: Int,
        inputTypeValue: Int,
        maxLength: Int,
    ): EditText = EditText(context).apply {
        setHint(hintRes)
        setSingleLine(true)
        inputType = inputTypeValue
        // The length cap limits raw characters only. Numeric ranges are enforced in submit.
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
        setPadding(dp(14), 0, dp(14), 0)
        setTextColor(context.getColor(R.color.primary_text))
        setHintTextColor(context.getColor(R.color.secondary_text))
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = 12,
            strokeColorRes = R.color.page_section_divider,
        )
    }

    private fun createActionButton(
        textRes: Int,
        primary: Boolean,
        action: () -> Unit,
    ): Button = DialogVisualStyle.createActionButton(
        context = context,
        textRes = textRes,
        colorRes = R.color.accent,
        primary = primary,
        onClick = action,
    )

    private fun createActionRow(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(cancelButton, LinearLayout.LayoutParams(0, dp(46), 1f))
        addView(
            confirmButton,
            LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginStart = dp(12) },
        )
    }

    /**
     * Collapsing does not clear the typed amount. submit ignores it because the amount becomes "0"
     * whenever prepayment is off.
     */
    private fun togglePrepayment() {
        if (submitting) return
        prepaymentEnabled = !prepaymentEnabled
        // Runs before the visibility change so the confirm label reflects the new prepayment
        // state.
        updateConfirmAvailability()
        prepaymentFields.visibility = if (prepaymentEnabled) View.VISIBLE else View.GONE
        prepayButton.setText(
            if (prepaymentEnabled) {
                R.string.purchase_empty_box_release_prepay_collapse
            } else {
                R.string.purchase_empty_box_release_prepay
            }
        )
        if (useBuiltInKeyboard && prepaymentEnabled) {
            prepayButton.text = "收起预付"
        }
        if (prepaymentEnabled) {
            // Posted so the amount field is laid out before the drawer or focus moves to it and
            // the scroll view reveals it.
            scrimView.post {
                applyAdaptiveSheetHeight()
                if (useBuiltInKeyboard) numberDrawer.open(amountInput)
                else amountInput.requestFocus()
                formScrollView.ensureFocusedInputVisible()
            }
        } else {
            // On collapse, stale amount errors and keyboard focus go away, and the drawer returns
            // to the box input.
            amountInput.error = null
            hideKeyboardAndClearFocus()
            if (useBuiltInKeyboard) numberDrawer.open(emptyBoxesInput)
            scrimView.post {
                if (isShowing) applyAdaptiveSheetHeight()
            }
        }
    }

    private fun bindPayerSelection() {
        payerSelector.bind(selectedPayer, enabled = !submitting)
        // A carrier payer shows the cash on hand. A store payer shows the default store method, or
        // a note that the next step reviews the profile when there is no default.
        payerHint.text = if (selectedPayer == PurchasePrepaymentPayer.CARRIER) {
            "随车现金 ¥${availableCash.toPurchaseMoneyText()}"
        } else {
            configuration.defaultStoreChoice?.let { "默认付款方式 · ${it.title}" }
                ?: "下一步核对客户收款资料"
        }
        updateConfirmAvailability()
    }

    /**
     * Null when the configuration's preferred method does not resolve to a store choice.
     */
    private fun preferredStoreMethod(): String? =
        configuration.storeChoice(configuration.preferredMethod)?.key

    /**
     * The form and the method step replace each other. Opening the step re-resolves the chosen key
     * and hides any keyboard, and closing it reopens the drawer on the relevant input.
     */
    private fun setMethodStep(show: Boolean) {
        choosingMethod = show
        formContent.visibility = if (show) View.GONE else View.VISIBLE
        methodStep.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            chosenMethodKey = configuration.storeChoice(chosenMethodKey)?.key
                ?: preferredStoreMethod()
            hideKeyboardAndClearFocus()
            renderMethods()
        } else if (isShowing && useBuiltInKeyboard) {
            numberDrawer.open(if (prepaymentEnabled) amountInput else emptyBoxesInput)
        }
        // The preparation note appears only on the form step in built-in keyboard mode.
        preparationNote.visibility = if (useBuiltInKeyboard && !show) View.VISIBLE else View.GONE
        cancelButton.text = if (show) {
            "上一步"
        } else {
            context.getString(R.string.action_cancel)
        }
        titleRow.bindTitle(
            if (show) "店铺付款" else context.getString(R.string.purchase_empty_box_release_title)
        )
        updateConfirmAvailability()
        if (isShowing) scrimView.post { applyAdaptiveSheetHeight() }
    }

    private fun renderMethods() {
        // Passes the current raw texts, so the step displays what the user typed even before
        // validation.
        methodStep.bind(
            choices = configuration.storeChoices(),
            selected = chosenMethodKey,
            amount = amountInput.text.toString(),
            boxes = emptyBoxesInput.text.toString(),
            enabled = !submitting && !paymentProfileRejected,
        )
    }

    /**
     * Checks run in order: box count, amount format, goods value, carrier cash, then store method.
     * The first failure shows its error and stops.
     */
    private fun submit() {
        if (submitting || paymentProfileRejected) return
        val boxes: Int? = emptyBoxesInput.text.toString().trim().toIntOrNull()
        // With 30 available, an entry of 31 or an empty field shows the invalid-boxes error, and 0
        // gets its own required message.
        if (boxes == null || boxes !in 0..availableEmptyBoxes) {
            showFieldError(emptyBoxesInput, getContext().getString(R.string.purchase_empty_box_release_invalid_boxes))
            return
        }
        if (boxes == 0) {
            showFieldError(emptyBoxesInput, getContext().getString(R.string.purchase_empty_box_release_boxes_required))
            return
        }
        val amountText = if (prepaymentEnabled) amountInput.text.toString().trim() else "0"
        val amount = amountText.toBigDecimalOrNull()
        // Accepts 1–9 integer digits and up to two decimals. "1234.5" passes, "0.123" fails, and
        // "0" fails the greater-than-zero check.
        if (prepaymentEnabled && (!Regex("^[0-9]{1,9}(\\.[0-9]{1,2})?$").matches(amountText) ||
                amount == null || amount <= BigDecimal.ZERO)
        ) {
            showFieldError(amountInput, getContext().getString(R.string.purchase_empty_box_release_invalid_amount))
            return
        }
        // With 10 boxes at 11.50, goodsValue is 115.00, so an amount of 120 is rejected. When
        // prepayment is off, the amount is 0 and never exceeds it.
        val goodsValue = effectiveUnitPrice.multiply(BigDecimal.valueOf(boxes.toLong()))
        if (amount != null && amount > goodsValue) {
            showFieldError(
                amountInput,
                getContext().getString(
                    R.string.purchase_empty_box_release_amount_exceeds_goods_value,
                    goodsValue.toPurchaseMoneyText(),
                ),
            )
            return
        }
        // Only carrier payments are capped by cash on hand. With 100.00 in cash, an amount of 110
        // is rejected.
        if (prepaymentEnabled && selectedPayer == PurchasePrepaymentPayer.CARRIER &&
            amount != null && amount > availableCash
        ) {
            showFieldError(
                amountInput,
                getContext().getString(
                    R.string.purchase_empty_box_release_amount_exceeds_cash,
                    availableCash.toPurchaseMoneyText(),
                ),
            )
            return
        }
        val storePrepayment = prepaymentEnabled && selectedPayer == PurchasePrepaymentPayer.STORE
        // On the form step, a store prepayment tries the default store choice. Inside the method
        // step, it uses the chosen key.
        val confirmDefaultStore = storePrepayment && !choosingMethod
        val storeChoice = if (storePrepayment) {
            if (confirmDefaultStore) configuration.defaultStoreChoice
            else configuration.storeChoice(chosenMethodKey)
        } else {
            null
        }
        // With no default, the first press opens the method step instead of submitting. Inside the
        // step, a missing choice just returns, and confirm is disabled in that state anyway.
        if (storePrepayment && storeChoice == null) {
            if (confirmDefaultStore) setMethodStep(true)
            return
        }
        val usesCustomStoreMode = storeChoice?.key == "STORE_TRANSFER"
        // Locks the UI before handing off. The caller must answer with finishSubmission or
        // rejectPaymentProfile to unlock it.
        setSubmitting(true)
        submitAction(
            PurchaseEmptyBoxReleaseInput(
                clientRequestId = clientRequestId,
                customerId = customerId,
                emptyBoxes = boxes,
                prepaymentAmount = amountText,
                prepaymentMethod = if (prepaymentEnabled) {
                    // A store choice maps to the method entry whose value equals its key, or OTHER
                    // if none does. A carrier payer always maps to CASH, and no prepayment maps to
                    // null.
                    if (storePrepayment) {
                        PurchasePrepaymentMethod.entries.firstOrNull {
                            it.value == storeChoice?.key
                        } ?: PurchasePrepaymentMethod.OTHER
                    } else {
                        PurchasePrepaymentMethod.CASH
                    }
                } else {
                    null
                }?.value,
                prepaymentPayer = if (prepaymentEnabled) selectedPayer.name else null,
                // Only store-specific methods are sent as a key; built-in ones and the custom transfer are not.
                prepaymentOptionId = storeChoice?.key?.takeIf {
                    it !in setOf("STORE_TRANSFER", "WECHAT", "ALIPAY", "OTHER")
                },
                expectedPaymentProfileVersion = configuration.profileVersion.takeIf {
                    storePrepayment && !usesCustomStoreMode
                },
                storeTransfer = true.takeIf { usesCustomStoreMode },
                storePaymentDefault = paymentDefault.action(confirmDefaultStore)
                    .takeIf { storePrepayment },
                releaseLocation = location.snapshot(),
            )
        )
    }

    /**
     * Rejection overrides unlocking for the inputs, but the cancel button depends only on
     * submitting, so the user can still leave.
     */
    private fun setSubmitting(value: Boolean) {
        submitting = value
        location.view.setLocked(value || paymentProfileRejected)
        emptyBoxesInput.isEnabled = !value && !paymentProfileRejected
        amountInput.isEnabled = !value && !paymentProfileRejected
        payerSelector.bind(selectedPayer, enabled = !value && !paymentProfileRejected)
        if (choosingMethod) renderMethods()
        cancelButton.isEnabled = !value
        updateConfirmAvailability()
        prepayButton.isEnabled = !value && !paymentProfileRejected
        numberDrawer.root.isEnabled = !value && !paymentProfileRejected
    }

    private fun updateConfirmAvailability() {
        paymentDefault.bind(choosingMethod, !submitting && !paymentProfileRejected)
        // The label depends on the step and payer. A store payer with a default, or the method
        // step, confirms directly, and a store payer without a default shows a next-step label.
        confirmButton.text = when {
            choosingMethod -> "确认待支付"
            prepaymentEnabled && selectedPayer == PurchasePrepaymentPayer.STORE &&
                configuration.defaultStoreChoice != null -> "确认待支付"
            prepaymentEnabled && selectedPayer == PurchasePrepaymentPayer.STORE -> "下一步"
            useBuiltInKeyboard -> "确认放空箱"
            else -> context.getString(R.string.dialog_button_confirm)
        }
        // In the method step, confirm also requires the chosen key to resolve to a current store
        // choice.
        confirmButton.isEnabled = !submitting && !paymentProfileRejected &&
            (!choosingMethod || configuration.storeChoice(chosenMethodKey) != null)
        confirmButton.alpha = if (confirmButton.isEnabled) 1f else 0.45f
    }

    private fun hideKeyboardAndClearFocus() {
        numberDrawer.hide()
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Reads currentFocus for its window token before clearing that focus.
        inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        currentFocus?.clearFocus()
    }

    /**
     * Once the warning is visible, the drawer reopens on the offending input in built-in keyboard
     * mode, and the sheet is re-fitted if the warning changes its height.
     */
    private fun showFieldError(input: EditText, message: String) {
        showPurchaseInputWarning(
            input = input,
            message = message,
            prepareInput = {
                if (useBuiltInKeyboard) numberDrawer.open(input)
            },
            updateLayout = {
                if (isShowing) applyAdaptiveSheetHeight()
            },
        )
    }

    private fun updateInputMethodBottomInset(bottomInset: Int) {
        // Repeated reports of the same inset are ignored, so only real changes trigger a posted
        // re-fit.
        if (inputMethodBottomInset == bottomInset) return
        inputMethodBottomInset = bottomInset
        if (isShowing) scrimView.post {
            if (isShowing) applyAdaptiveSheetHeight()
        }
    }

    /**
     * Callers ignore the returned value and use it only for its layout side effect.
     */
    private fun applyAdaptiveSheetHeight(): Int =
        applyAdaptiveInputBottomSheetLayout(
            rootView = scrimView,
            sheetView = sheetView,
            formScrollView = formScrollView,
            topClearance = dp(SHEET_TOP_CLEARANCE_DP),
            inputMethodBottomInset = inputMethodBottomInset,
        )

    private fun matchWidthWrapHeight() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    )

    private companion object {
        const val MAX_BOX_INPUT_LENGTH = 7
        // Twelve characters fit the largest amount that submit accepts: nine digits, a point and
        // two decimals.
        const val MAX_MONEY_INPUT_LENGTH = 12
        const val PREPAY_BUTTON_WIDTH_DP = 88
        const val SHEET_BOTTOM_PADDING_DP = 18
        const val SHEET_TOP_CLEARANCE_DP = 24
    }
}
