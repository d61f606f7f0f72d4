/*
 * Shows a bottom-sheet dialog for a retail sale taken from store stock. The sale is a weight in
 * kg, an amount received, a payment method and, when needed, a number of opened boxes. Each call
 * to show() resets the sheet's state and slides the sheet in. Text watchers recompute the
 * receivable amount, the stock hint and the submit label as the user types. submit() checks the
 * inputs against the loose and boxed stock and then hands a StoreRetailSubmissionData to the
 * caller. The caller must then call finishSubmission, because the sheet stays locked while
 * submitting is true.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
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
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreInventoryValuesData
import com.zendalia.deviceinfo.data.StoreRetailSubmissionData
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * Arithmetic for a retail sale drawn from loose weight and whole boxes: the receivable is rounded
 * half-up to cents, and opened boxes add their weight before the sale is subtracted.
 */
internal fun calculateRetailReceivable(
    quantityKg: BigDecimal,
    unitPrice: BigDecimal,
): BigDecimal = quantityKg.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP)

internal fun calculateRetailLooseAfterSale(
    currentLooseKg: BigDecimal,
    quantityKg: BigDecimal,
    openedBoxes: Long,
    boxWeightKg: BigDecimal,
): BigDecimal {
    val openedWeight = boxWeightKg.multiply(BigDecimal.valueOf(openedBoxes))
    return currentLooseKg.add(openedWeight).subtract(quantityKg)
}

internal fun calculateMinimumRetailOpenedBoxes(
    currentLooseKg: BigDecimal,
    quantityKg: BigDecimal,
    boxWeightKg: BigDecimal,
): Long {
    val shortage = quantityKg.subtract(currentLooseKg)
    if (shortage.signum() <= 0) return 0
    // Rounds up so the boxes always cover the shortage, e.g. 2.5 kg short with 1 kg boxes gives 3.
    return shortage.divide(boxWeightKg, 0, RoundingMode.CEILING).longValueExact()
}

/**
 * The dialog uses a full-window root: a tappable scrim with the sheet pinned to its bottom.
 * onBottomSafeAreaVisibilityChanged gets true right after the dialog is shown and false when it is
 * dismissed.
 */
internal class StoreRetailSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) : Dialog(context) {

    /**
     * Stays null until show() runs; submit() and updateQuote() return early while it is null.
     */
    private var inventory: StoreInventoryValuesData? = null
    private var retailPrice = BigDecimal.ZERO
    private var boxWeightKg = BigDecimal.ZERO
    private var paymentMethods: List<DeliveryPaymentMethodOption> = emptyList()
    /**
     * Replaced in show() by the first deduplicated payment key, so this initial value is only seen
     * before the first show.
     */
    private var selectedPaymentMethod = "CASH"
    /**
     * Set to a new UUID once per show() and reused on every retry within that showing. A resubmit
     * after finishSubmission(false) therefore carries the same id.
     */
    private var clientRequestId = ""
    /**
     * Starts as a no-op and is replaced by the onSubmit given to each show().
     */
    private var submitAction: (StoreRetailSubmissionData) -> Unit = {}
    /**
     * While true, cancel(), the break-box toggle and updateQuote's button relabel are all
     * suppressed, and the inputs are disabled.
     */
    private var submitting = false
    /**
     * Set only around the programmatic setText in updateAutomaticAmount. It lets the receivable
     * watcher tell an automatic fill apart from user typing.
     */
    private var updatingAmount = false
    /**
     * Set once the exit animation starts. Posted layout work checks it so the sheet is not resized
     * while it slides out. The dismiss listener resets it.
     */
    private var isClosing = false
    /**
     * Latest soft-keyboard bottom inset reported by the safe-area callback. It is passed to the
     * adaptive height calculation.
     */
    private var inputMethodBottomInset = 0
    private var breakBoxExpanded = false

    /**
     * With a 16-digit integer part, a dot and 2 decimals, the longest text DECIMAL_PATTERN accepts
     * is 19 characters, which is MAX_DECIMAL_LENGTH.
     */
    private val quantityInput = createInput(
        R.string.store_retail_quantity_hint,
        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
        MAX_DECIMAL_LENGTH,
        EditorInfo.IME_ACTION_NEXT
    )
    private val receivableInput = createInput(
        R.string.store_retail_receivable_hint,
        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
        MAX_DECIMAL_LENGTH,
        EditorInfo.IME_ACTION_DONE
    )
    /**
     * Digits only, capped at 7 characters. This matches submit()'s accepted range of 1 to
     * 9,999,999.
     */
    private val openedBoxesInput = createInput(
        R.string.store_retail_opened_boxes_hint,
        InputType.TYPE_CLASS_NUMBER,
        MAX_BOX_COUNT_LENGTH,
        EditorInfo.IME_ACTION_NEXT
    )
    private val quantityCard = numberCard("重量 / kg", quantityInput)
    private val receivableCard = numberCard("实收 / 元", receivableInput)
    private val quote = TextView(context).apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
    }
    private val stockHint = TextView(context).apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
    }
    /**
     * Every input is registered with the number drawer. The drawer only offers the opened-boxes
     * input while the break-box field is expanded, and treats that input as integer-only.
     */
    private val numberDrawer = DeliveryNumberDrawer(
        context = context,
        inputs = listOf(quantityInput, receivableInput, openedBoxesInput),
        label = {
            when (it) {
                quantityInput -> "零售重量"
                receivableInput -> "实收金额"
                else -> "拆箱数量"
            }
        },
        onSelection = ::highlightNumber,
        onVisibilityChanged = {
            if (isShowing) {
                // The relayout is posted so it runs after the drawer's own layout change. It is
                // skipped if the sheet began closing in the meantime.
                root.post {
                    if (!isClosing) applyAdaptiveHeight()
                }
            }
        },
        integerInputs = setOf(openedBoxesInput),
        unit = {
            when (it) {
                quantityInput -> "kg"
                receivableInput -> "元"
                else -> "箱"
            }
        },
        availableInputs = {
            listOf(quantityInput, receivableInput) + if (breakBoxExpanded) {
                listOf(openedBoxesInput)
            } else {
                emptyList()
            }
        }
    )
    private val breakBoxButton = createBreakBoxButton()
    private val openedBoxesField = createLabeledInput(
        R.string.store_retail_opened_boxes_required,
        openedBoxesInput
    ).apply {
        visibility = View.GONE
    }
    private val paymentMethodHost = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    /**
     * The scroll view wraps only the form. The adaptive height logic receives it so the form can
     * be limited when the sheet must shrink.
     */
    private val formScrollView = FocusedInputAwareScrollView(context).apply {
        isFillViewport = false
        isVerticalScrollBarEnabled = false
        addView(createForm(), matchWidthWrapHeightParams())
    }
    private val cancelButton = createActionButton(R.string.action_cancel, false) {
        cancel()
    }
    private val submitButton = createActionButton(R.string.store_retail_confirm, true) {
        submit()
    }
    private val sheetView = createSheetView()
    private val scrimBackground = View(context).apply {
        // Semi-transparent overlay. Because the window's own dim is cleared in init, this view
        // alone darkens the background and catches outside taps.
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        isClickable = true
        // Tapping outside the sheet goes through the overridden cancel(), so it is ignored while a
        // submission is pending.
        setOnClickListener { cancel() }
    }
    private val root = FrameLayout(context).apply {
        addView(scrimBackground, FrameLayout.LayoutParams(-1, -1))
        addView(sheetView, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        openedBoxesInput.tag = "store.retail.opened"
        setContentView(root)
        setCancelable(true)
        // The window fills the screen, so any outside tap is handled by the scrim's click listener
        // instead of the dialog's own touch-outside handling.
        setCanceledOnTouchOutside(false)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // ALWAYS_HIDDEN keeps the system keyboard closed when the sheet opens. ADJUST_RESIZE
            // makes the window resize when the keyboard does appear, which drives the inset
            // callback.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            // The safe-area helper reports bottom insets through updateInputMethodBottomInset,
            // which re-fits the sheet.
            configureBottomSheetSafeArea(
                window = this,
                rootView = root,
                sheetView = sheetView,
                baseBottomPadding = dp(SHEET_BOTTOM_PADDING_DP),
                onInputMethodBottomInsetChanged = ::updateInputMethodBottomInset
            )
        }

        // A quantity edit clears its error and rewrites the receivable amount from the retail
        // price. That setText fires the receivable watcher in turn.
        quantityInput.addTextChangedListener(simpleTextWatcher {
            quantityInput.error = null
            updateAutomaticAmount()
        })
        // A change to the opened-box count only affects the stock hint, so it just refreshes the
        // quote.
        openedBoxesInput.addTextChangedListener(simpleTextWatcher {
            openedBoxesInput.error = null
            updateQuote()
        })
        // During an automatic fill, updatingAmount skips the error reset and the quote update,
        // because updateAutomaticAmount calls updateQuote itself afterwards. The drawer is
        // refreshed either way.
        receivableInput.addTextChangedListener(simpleTextWatcher {
            if (!updatingAmount) {
                receivableInput.error = null
                updateQuote()
            }
            numberDrawer.refresh()
        })
        // The Next action on the box count moves focus to the receivable field, skipping quantity.
        openedBoxesInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                receivableInput.requestFocus()
                true
            } else false
        }
        // Done on the receivable field submits directly, with the same validation as the submit
        // button.
        receivableInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else false
        }
        // This runs for every dismissal path. Unless the sheet is already showing again, it
        // restores the flags so the next show() starts unlocked, and reports the safe area as
        // hidden.
        setOnDismissListener {
            if (isShowing) return@setOnDismissListener
            numberDrawer.hide()
            submitting = false
            isClosing = false
            onBottomSafeAreaVisibilityChanged(false)
        }
        // Re-fit the sheet whenever the root height changes while it is open.
        root.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (isShowing) {
                val height = bottom - top
                if (height > 0 && height != oldBottom - oldTop && !isClosing) {
                    root.post {
                        if (isShowing && !isClosing) {
                            applyAdaptiveHeight()
                        }
                    }
                }
            }
        }
    }

    /**
     * require() throws IllegalArgumentException when paymentMethods is empty, before any state
     * changes. A sheet that is already showing is dismissed without animation and then fully
     * re-initialised.
     */
    fun show(
        inventory: StoreInventoryValuesData,
        retailPrice: BigDecimal,
        boxWeightKg: BigDecimal,
        paymentMethods: List<DeliveryPaymentMethodOption>,
        useBuiltInKeyboard: Boolean = true,
        onSubmit: (StoreRetailSubmissionData) -> Unit
    ) {
        require(paymentMethods.isNotEmpty()) { "收款方式不能为空" }
        if (isShowing) dismiss()
        this.inventory = inventory
        this.retailPrice = retailPrice
        this.boxWeightKg = boxWeightKg
        // Keep only the first payment method for each key.
        val localKeys = HashSet<String>()
        // HashSet.add returns false for a repeated key, so keys A, B, A become A, B, keeping the
        // first A.
        this.paymentMethods = paymentMethods.filter { localKeys.add(it.key) }
        selectedPaymentMethod = this.paymentMethods.first().key
        submitAction = onSubmit
        numberDrawer.setBuiltInKeyboardEnabled(useBuiltInKeyboard)
        clientRequestId = UUID.randomUUID().toString()
        quantityInput.text.clear()
        receivableInput.text.clear()
        // The box count is prefilled with DEFAULT_OPENED_BOXES even while the field is hidden.
        // submit() and updateQuote() ignore it until the field is expanded.
        openedBoxesInput.setText(DEFAULT_OPENED_BOXES)
        clearErrors()
        // This unlocks the inputs and restores the button text. It also runs updateQuote before
        // renderPaymentMethods, while the previous payment rows may still be present.
        setSubmitting(false)
        breakBoxExpanded = false
        openedBoxesField.visibility = View.GONE
        bindBreakBoxButton()
        renderPaymentMethods()
        updateQuote()
        inputMethodBottomInset = 0
        isClosing = false
        // New layout params drop any height that applyAdaptiveHeight set during an earlier
        // showing.
        sheetView.layoutParams = FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)
        scrimBackground.alpha = 0f
        // The sheet starts a full screen height below its place, so it cannot flash in position
        // before the entrance animation measures its real height.
        sheetView.translationY = context.resources.displayMetrics.heightPixels.toFloat()
        super.show()
        onBottomSafeAreaVisibilityChanged(true)
        window?.apply {
            // The window is stretched to full screen after super.show(), so the scrim covers
            // everything and the sheet's bottom gravity places it at the screen edge.
            setLayout(-1, -1)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle(this)
        }
        // This is posted so the first layout pass has run and applyAdaptiveHeight can measure. The
        // drawer is opened on quantity only if the sheet was not closed in the meantime.
        root.post {
            animateEntrance()
            if (useBuiltInKeyboard && isShowing && !isClosing) {
                numberDrawer.open(quantityInput)
            }
        }
    }

    /**
     * The start offset is reset to the fitted sheet height returned by applyAdaptiveHeight. The
     * slide-in then travels exactly one sheet height, alongside the scrim fade.
     */
    private fun animateEntrance() {
        if (!isShowing || isClosing) return
        val targetHeight = applyAdaptiveHeight()
        sheetView.translationY = targetHeight.toFloat()
        scrimBackground.animate().alpha(1f).setDuration(ANIMATION_DURATION_MS).start()
        sheetView.animate()
            .translationY(0f)
            .setDuration(ANIMATION_DURATION_MS)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * Must be called after each submitAction. On success the sheet animates out. On failure it
     * unlocks with the same clientRequestId kept for the retry.
     */
    fun finishSubmission(success: Boolean) {
        if (success) dismissAnimated() else setSubmitting(false)
    }

    /**
     * Back press, the close glyph, the cancel button and scrim taps all end here. Every one is
     * ignored while submitting.
     */
    override fun cancel() {
        if (!submitting) dismissAnimated()
    }

    /**
     * A non-positive or unparsable quantity clears the receivable field instead of filling it. The
     * cursor is moved to the end so further typing appends.
     */
    private fun updateAutomaticAmount() {
        val quantity = decimalOrNull(quantityInput)?.takeIf { it.signum() > 0 }
        updatingAmount = true
        receivableInput.setText(
            quantity?.let { calculateRetailReceivable(it, retailPrice).toPlainString() }.orEmpty()
        )
        receivableInput.setSelection(receivableInput.text?.length ?: 0)
        updatingAmount = false
        updateQuote()
    }

    /**
     * Each check returns at its first failure, after putting an error on the matching field and
     * focusing it. Unparsable stock values count as zero.
     */
    private fun submit() {
        clearErrors()
        val stock = inventory ?: return
        val quantity = validDecimal(quantityInput, allowZero = false)
            ?: return showInputError(quantityInput, R.string.store_retail_quantity_invalid)
        val received = validDecimal(receivableInput, allowZero = true)
            ?: return showInputError(receivableInput, R.string.store_retail_receivable_invalid)
        val availableLoose = stock.currentLooseItems.toBigDecimalOrNull() ?: BigDecimal.ZERO
        // A weight above the loose stock is only rejected here when box breaking is not expanded.
        // With boxes opened, the minimum-box check below decides.
        if (quantity > availableLoose) {
            if (!breakBoxExpanded) {
                return showInputError(quantityInput, R.string.store_retail_break_box_required)
            }
        }
        // With the field expanded, the count must parse and lie in 1 to 9,999,999. "0", blank or
        // non-numeric text are rejected.
        val openedBoxCount = if (breakBoxExpanded) {
            openedBoxesInput.text.toString().trim().toLongOrNull()
                ?.takeIf { it in 1 until 10_000_000L }
                ?: return showInputError(openedBoxesInput, R.string.store_retail_opened_boxes_invalid)
        } else {
            0L
        }
        val availableBoxes = stock.currentBoxes.toLongOrNull() ?: 0L
        // Example: 3 boxes in stock and a count of 5 is rejected here, before the minimum is
        // checked.
        if (openedBoxCount > availableBoxes) {
            return showInputError(openedBoxesInput, R.string.store_retail_opened_boxes_exceeds_stock)
        }
        // The minimum comes from calculateMinimumRetailOpenedBoxes. With the field collapsed the
        // count is 0, so any positive minimum is reported on the hidden opened-boxes field.
        val minimumBoxes = calculateMinimumRetailOpenedBoxes(
            currentLooseKg = availableLoose,
            quantityKg = quantity,
            boxWeightKg = boxWeightKg
        )
        if (openedBoxCount < minimumBoxes) {
            return showInputError(
                openedBoxesInput,
                context.getString(R.string.store_retail_opened_boxes_not_enough, minimumBoxes)
            )
        }
        // The input lock is applied before the callback, so a synchronous finishSubmission from
        // the callback still leaves the lock state correct.
        hideKeyboard()
        setSubmitting(true)
        // Numbers are sent as plain strings without trailing zeros. For example, a quantity of
        // 2.50 is sent as "2.5" and a price of 100 as "100", not "1E+2".
        submitAction(
            StoreRetailSubmissionData(
                clientRequestId = clientRequestId,
                quantityKg = quantity.toDisplayText(),
                expectedRetailPrice = retailPrice.toDisplayText(),
                receivableAmount = received.toDisplayText(),
                paymentMethodKey = selectedPaymentMethod,
                openedBoxes = openedBoxCount
            )
        )
    }

    /**
     * Top to bottom the sheet holds a grab handle, the title row, the scrollable form, the number
     * drawer and the button row. Only the top corners are rounded.
     */
    private fun createSheetView(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(10), dp(22), dp(SHEET_BOTTOM_PADDING_DP))
            background = GradientDrawable().apply {
                cornerRadii = floatArrayOf(
                    dp(22).toFloat(), dp(22).toFloat(),
                    dp(22).toFloat(), dp(22).toFloat(),
                    0f, 0f, 0f, 0f
                )
                setColor(context.getColor(R.color.card_background))
            }
            elevation = dp(12).toFloat()
            // Being clickable, the sheet consumes taps on its empty areas, so they do not reach
            // the scrim underneath and cancel.
            isClickable = true
            addView(View(context).apply {
                background = GradientDrawable().apply {
                    cornerRadius = dp(2).toFloat()
                    setColor(context.getColor(R.color.dialog_secondary_border))
                }
            }, LinearLayout.LayoutParams(dp(42), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
            addView(createTitleRow(), matchWidthWrapHeightParams().withTopMargin(dp(14)))
            // The scroll view's height is later changed by applyAdaptiveHeight, so it is added
            // with wrap-content height.
            addView(formScrollView, LinearLayout.LayoutParams(-1, -2))
            addView(numberDrawer.root, matchWidthWrapHeightParams())
            addView(createButtonRow(), matchWidthWrapHeightParams().withTopMargin(dp(12)))
        }
    }

    private fun createTitleRow(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = "零售收银"
                textSize = 21f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.primary_text))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(context).apply {
                text = "×"
                textSize = 26f
                gravity = Gravity.CENTER
                contentDescription = "关闭零售"
                setTextColor(context.getColor(R.color.secondary_text))
                // The close glyph also goes through cancel(), so it has no effect during a
                // submission.
                setOnClickListener { cancel() }
            }, LinearLayout.LayoutParams(dp(44), dp(44)))
        }
    }

    private fun createForm(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(quantityCard, LinearLayout.LayoutParams(0, -2, 1f))
                addView(receivableCard, LinearLayout.LayoutParams(0, -2, 1f).apply {
                    marginStart = dp(10)
                })
            }, matchWidthWrapHeightParams().withTopMargin(dp(8)))
            addView(quote, matchWidthWrapHeightParams().withTopMargin(dp(10)))
            addView(
                paymentMethodHost,
                matchWidthWrapHeightParams().withTopMargin(dp(12))
            )
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(stockHint, LinearLayout.LayoutParams(0, -2, 1f))
                addView(
                    breakBoxButton,
                    LinearLayout.LayoutParams(dp(96), dp(42)).apply { marginStart = dp(8) }
                )
            }, matchWidthWrapHeightParams().withTopMargin(dp(10)))
            addView(openedBoxesField)
        }
    }

    /**
     * This styles the EditText passed in and adds it to a card. The view tag is chosen by
     * identity, so any input other than quantityInput is tagged as receivable.
     */
    private fun numberCard(label: String, input: EditText): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = numberBackground(active = false)
            addView(TextView(context).apply {
                text = label
                textSize = 12f
                setTextColor(context.getColor(R.color.secondary_text))
            })
            input.apply {
                setPadding(0, dp(4), 0, 0)
                background = null
                textSize = 28f
                hint = "0.00"
                minimumHeight = dp(40)
                // Both inputs carry a fixed tag string, like the opened-boxes field in init.
                tag = if (input === quantityInput) {
                    "store.retail.quantity"
                } else {
                    "store.retail.receivable"
                }
                if (input === receivableInput) {
                    setTextColor(Color.rgb(22, 136, 118))
                }
            }
            addView(input, LinearLayout.LayoutParams(-1, dp(42)))
        }
    }

    /**
     * Only the two cards change style. When the drawer activates the opened-boxes input, both
     * cards show the inactive background.
     */
    private fun highlightNumber(input: EditText?) {
        quantityCard.background = numberBackground(input === quantityInput)
        receivableCard.background = numberBackground(input === receivableInput)
        // This is posted so the input has been laid out and its width and height are real when the
        // sheet is asked to scroll it into view.
        input?.post {
            input.requestRectangleOnScreen(
                Rect(0, 0, input.width, input.height),
                false
            )
        }
    }

    private fun numberBackground(active: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dp(13).toFloat()
            setColor(context.getColor(if (active) R.color.message_info_background else R.color.card_background))
            setStroke(dp(1), context.getColor(if (active) R.color.accent else R.color.page_section_divider))
        }
    }

    /**
     * This rebuilds every button from scratch, and is re-run on each selection to move the
     * highlight. New buttons take their enabled state from submitting, so a rebuild does not
     * unlock them mid-submit.
     */
    private fun renderPaymentMethods() {
        paymentMethodHost.removeAllViews()
        // Example: 5 methods give rows of 3 and 2. The second row gets one empty weighted spacer,
        // so its buttons match the width of the first row.
        paymentMethods.chunked(3).forEach { rowItems ->
            paymentMethodHost.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                rowItems.forEachIndexed { index, method ->
                    val active = method.key == selectedPaymentMethod
                    addView(TextView(context).apply {
                        text = method.name
                        textSize = 13f
                        gravity = Gravity.CENTER
                        maxLines = 2
                        setTextColor(context.getColor(if (active) R.color.accent else R.color.primary_text))
                        background = numberBackground(active)
                        isEnabled = !submitting
                        setOnClickListener {
                            selectedPaymentMethod = method.key
                            renderPaymentMethods()
                        }
                    }, LinearLayout.LayoutParams(0, dp(44), 1f).apply {
                        if (index > 0) marginStart = dp(7)
                    })
                }
                // Pad short rows so buttons keep the same width across rows.
                if (paymentMethods.size > 3) {
                    repeat(3 - rowItems.size) {
                        addView(
                            View(context),
                            LinearLayout.LayoutParams(0, dp(44), 1f)
                        )
                    }
                }
            }, matchWidthWrapHeightParams().withTopMargin(dp(6)))
        }
    }

    /**
     * This shows the price and the loose stock. It then shows the loose stock left after the typed
     * sale, as reported by calculateRetailLooseAfterSale; a negative result is shown as a shortage
     * in a warning colour. It also relabels the submit button.
     */
    private fun updateQuote() {
        val stock = inventory ?: return
        val availableLoose = stock.currentLooseItems.toBigDecimalOrNull() ?: BigDecimal.ZERO
        quote.text = "今日单价 ¥${retailPrice.toDisplayText()} / kg · 散货 ${availableLoose.toDisplayText()} kg"
        // The box count only counts while the field is expanded. Text that does not parse counts
        // as 0.
        val openedBoxes = if (breakBoxExpanded) {
            openedBoxesInput.text.toString().toLongOrNull() ?: 0L
        } else {
            0L
        }
        val quantity = decimalOrNull(quantityInput) ?: BigDecimal.ZERO
        val remainingLoose = calculateRetailLooseAfterSale(
            currentLooseKg = availableLoose,
            quantityKg = quantity,
            openedBoxes = openedBoxes,
            boxWeightKg = boxWeightKg
        )
        stockHint.text = if (remainingLoose.signum() < 0) {
            "散货不足 ${remainingLoose.abs().toDisplayText()} kg，请拆箱"
        } else {
            "售后散货 ${remainingLoose.toDisplayText()} kg"
        }
        stockHint.setTextColor(
            if (remainingLoose.signum() < 0) Color.rgb(181, 106, 21)
            else context.getColor(R.color.secondary_text)
        )
        numberDrawer.refresh()
        // Skipped during submission so the submitting label set by setSubmitting stays. Otherwise
        // the amount is shown to 2 places with HALF_UP, for example 12.5 as ¥12.50.
        if (!submitting) {
            // The label uses the strict DECIMAL_PATTERN check, so a value with 3 decimals shows no
            // amount even though it parses.
            val amount = validDecimal(receivableInput, allowZero = true)
            submitButton.text = if (amount == null) {
                "确认零售"
            } else {
                "确认零售 · ¥${amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()}"
            }
        }
    }

    private fun createBreakBoxButton(): Button {
        return DialogVisualStyle.createActionButton(
            context = context,
            textRes = R.string.store_retail_break_box_action,
            colorRes = R.color.accent,
            primary = false,
            onClick = ::toggleBreakBoxInput
        ).apply {
            setTextColor(context.getColor(R.color.accent))
        }
    }

    /**
     * Ignored during submission. Opening the field focuses the box count; closing it resets the
     * count.
     */
    private fun toggleBreakBoxInput() {
        if (submitting) return
        if (breakBoxExpanded) {
            collapseBreakBoxInput()
        } else {
            revealBreakBoxInput(requestFocus = true)
        }
    }

    private fun revealBreakBoxInput(requestFocus: Boolean) {
        breakBoxExpanded = true
        openedBoxesField.visibility = View.VISIBLE
        // The default is restored only when the field is blank, so a count typed earlier in this
        // showing is kept.
        if (openedBoxesInput.text.isNullOrBlank()) {
            openedBoxesInput.setText(DEFAULT_OPENED_BOXES)
        }
        bindBreakBoxButton()
        updateQuote()
        // This is posted so the newly visible field is measured before the sheet re-fits. It then
        // focuses the field, places the cursor at the end and calls performClick so its click
        // handling runs.
        root.post {
            if (isShowing) applyAdaptiveHeight()
            if (requestFocus) {
                openedBoxesInput.requestFocus()
                openedBoxesInput.setSelection(openedBoxesInput.text.length)
                openedBoxesInput.performClick()
            }
        }
    }

    /**
     * The drawer is hidden first because it may be targeting the field that is being hidden. The
     * count goes back to the default, so the next expansion starts from it.
     */
    private fun collapseBreakBoxInput() {
        numberDrawer.hide()
        breakBoxExpanded = false
        openedBoxesField.visibility = View.GONE
        openedBoxesInput.error = null
        openedBoxesInput.setText(DEFAULT_OPENED_BOXES)
        if (openedBoxesInput.hasFocus()) {
            openedBoxesInput.clearFocus()
            hideKeyboard()
        }
        bindBreakBoxButton()
        updateQuote()
        root.post {
            if (isShowing) applyAdaptiveHeight()
        }
    }

    /**
     * The label and the surface colours follow breakBoxExpanded, and the filled, accented style
     * marks the expanded state.
     */
    private fun bindBreakBoxButton() {
        breakBoxButton.text = context.getString(
            if (breakBoxExpanded) {
                R.string.store_retail_break_box_collapse
            } else {
                R.string.store_retail_break_box_action
            }
        )
        breakBoxButton.text = if (breakBoxExpanded) "收起拆箱" else "拆箱补货"
        breakBoxButton.background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = if (breakBoxExpanded) {
                R.color.message_info_background
            } else {
                R.color.card_background
            },
            cornerRadiusDp = 10,
            strokeColorRes = if (breakBoxExpanded) {
                R.color.accent
            } else {
                R.color.dialog_secondary_border
            }
        )
    }

    private fun createLabeledInput(labelRes: Int, input: EditText): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                setText(labelRes)
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.primary_text))
            })
            addView(input, matchWidthWrapHeightParams().withTopMargin(dp(7)))
            // Layout params are set on the field itself, so addView(openedBoxesField) in
            // createForm picks up the top margin.
            layoutParams = matchWidthWrapHeightParams().withTopMargin(dp(14))
        }
    }

    /**
     * The length filter also limits pasted text. Single-line mode lets the IME action keys fire
     * the editor-action listeners set in init.
     */
    private fun createInput(hintRes: Int, type: Int, maxLength: Int, action: Int): EditText {
        return EditText(context).apply {
            setHint(hintRes)
            inputType = type
            filters = arrayOf(InputFilter.LengthFilter(maxLength))
            imeOptions = action
            isSingleLine = true
            textSize = 15f
            setTextColor(context.getColor(R.color.primary_text))
            setHintTextColor(context.getColor(R.color.secondary_text))
            setPadding(dp(14), dp(10), dp(14), dp(10))
            minHeight = dp(48)
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(context.getColor(R.color.card_background))
                setStroke(dp(1), context.getColor(R.color.page_section_divider))
            }
        }
    }

    private fun createButtonRow(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(cancelButton, LinearLayout.LayoutParams(dp(74), dp(48)))
            addView(submitButton, LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                marginStart = dp(12)
            })
        }
    }

    private fun createActionButton(
        textRes: Int,
        primary: Boolean,
        action: () -> Unit
    ): Button {
        return DialogVisualStyle.createActionButton(
            context = context,
            textRes = textRes,
            colorRes = R.color.accent,
            primary = primary,
            onClick = action
        )
    }

    /**
     * Lenient parse used for live recalculation. It accepts any BigDecimal text, including more
     * than 2 decimals or exponents.
     */
    private fun decimalOrNull(input: EditText): BigDecimal? {
        return input.text.toString().trim().toBigDecimalOrNull()
    }

    /**
     * Used for submitting and for the button label. For example, "12.5" and "0" pass (0 only with
     * allowZero), while ".5", "12." and "1.234" fail the pattern.
     */
    private fun validDecimal(input: EditText, allowZero: Boolean): BigDecimal? {
        val text = input.text.toString().trim()
        if (!DECIMAL_PATTERN.matches(text)) return null
        val value = text.toBigDecimalOrNull() ?: return null
        // The pattern has no sign, so the non-negative check only matters if the pattern changes.
        // allowZero decides whether "0" or "0.00" is accepted.
        return value.takeIf { it.signum() >= 0 && (allowZero || it.signum() > 0) }
    }

    private fun showInputError(input: EditText, messageRes: Int) {
        showInputError(input, input.context.getString(messageRes))
    }

    /**
     * Focus moves to the invalid field so its error shows. Errors from earlier checks were already
     * cleared by clearErrors at the start of submit().
     */
    private fun showInputError(input: EditText, message: String) {
        input.error = message
        input.requestFocus()
    }

    private fun clearErrors() {
        quantityInput.error = null
        receivableInput.error = null
        openedBoxesInput.error = null
    }

    /**
     * Payment buttons are reached by walking the host's rows, because they are not kept in fields.
     * A rebuild by renderPaymentMethods gets the same state through submitting.
     */
    private fun setSubmitting(value: Boolean) {
        submitting = value
        if (value) numberDrawer.hide()
        listOf(
            quantityInput, receivableInput, openedBoxesInput,
            breakBoxButton, cancelButton, submitButton
        ).forEach { it.isEnabled = !value }
        for (row in 0 until paymentMethodHost.childCount) {
            val rowView = paymentMethodHost.getChildAt(row) as? LinearLayout ?: continue
            for (column in 0 until rowView.childCount) {
                rowView.getChildAt(column).isEnabled = !value
            }
        }
        // When unlocking, this plain confirm label is shown briefly, then updateQuote replaces it
        // with the amount if the receivable amount is valid.
        submitButton.text = context.getString(if (value) R.string.store_retail_submitting else R.string.store_retail_confirm)
        if (!value) updateQuote()
    }

    private fun updateInputMethodBottomInset(value: Int) {
        // An unchanged inset returns early, so repeated reports of the same value do not queue
        // another relayout.
        if (inputMethodBottomInset == value) return
        inputMethodBottomInset = value
        if (isShowing && !isClosing) {
            root.post { applyAdaptiveHeight() }
        }
    }

    /**
     * Returns the fitted sheet height, which animateEntrance uses as the slide-in start offset.
     */
    private fun applyAdaptiveHeight(): Int {
        return applyAdaptiveInputBottomSheetLayout(
            rootView = root,
            sheetView = sheetView,
            formScrollView = formScrollView,
            topClearance = dp(42),
            inputMethodBottomInset = inputMethodBottomInset
        )
    }

    /**
     * isClosing makes repeated calls, for example a double tap, start only one exit. The sheet
     * slides down by its current height while the scrim fades.
     */
    private fun dismissAnimated() {
        if (!isShowing || isClosing) return
        isClosing = true
        hideKeyboard()
        scrimBackground.animate().alpha(0f).setDuration(ANIMATION_DURATION_MS).start()
        sheetView.animate()
            .translationY(sheetView.height.toFloat())
            .setDuration(ANIMATION_DURATION_MS)
            .withEndAction {
                // The end action re-checks that the dialog is still showing and still attached,
                // because show() may already have dismissed it without animation.
                if (isShowing && sheetView.isAttachedToWindow) dismiss()
            }
            .start()
    }

    /**
     * This closes both the in-sheet number drawer and the system keyboard.
     */
    private fun hideKeyboard() {
        numberDrawer.hide()
        val manager = context.getSystemService(InputMethodManager::class.java) ?: return
        manager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    /**
     * Adapts a no-argument callback to TextWatcher. The callback runs only after a change; the
     * other two hooks do nothing.
     */
    private fun simpleTextWatcher(after: () -> Unit) = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = after()
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }

    /**
     * For example, 2.500 becomes "2.5" and 100 becomes "100"; toPlainString keeps the 1E+2 form
     * that stripTrailingZeros gives from turning into an exponent.
     */
    private fun BigDecimal.toDisplayText(): String {
        return stripTrailingZeros().toPlainString()
    }

    private companion object {
        const val MAX_DECIMAL_LENGTH = 19
        const val MAX_BOX_COUNT_LENGTH = 7
        const val ANIMATION_DURATION_MS = 220L
        const val SHEET_BOTTOM_PADDING_DP = 18
        /**
         * Allows 1 to 16 integer digits and, optionally, a dot with 1 or 2 decimals. There is no
         * sign, no leading dot and no trailing dot.
         */
        val DECIMAL_PATTERN = Regex("^\\d{1,16}(?:\\.\\d{1,2})?$")
        const val DEFAULT_OPENED_BOXES = "1"
    }
}
