/*
 * Shows a bottom-sheet dialog that edits how many empty boxes were released to one customer and
 * hands the new count to a caller-supplied callback. showSheet loads the customer name, the
 * current count and the upper limit, then slides the sheet up over a tinted scrim. It can open a
 * DeliveryNumberDrawer as an on-sheet keypad for the single count field. submit validates the
 * typed value and locks the form before calling the callback. The caller must then call
 * finishSubmission to either close the sheet or unlock it. Every dismissal goes through
 * resetAfterDismiss, so the next showSheet starts from clean state.
 *
 * Parses one to seven digits into a count, or returns null unless it falls within 1..maximum.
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
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R
import java.util.Locale
import kotlin.math.min

internal fun parsePurchaseReleasedEmptyBoxes(value:String,maximum:Int):Int?{if(maximum < 1 || !value.matches(Regex("^\\d{1,7}$")))return null;val parsed=value.toIntOrNull()?:return null;return parsed.takeIf{it in 1..maximum}}

internal class PurchaseReleasedEmptyBoxesSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) : Dialog(context) {
    /**
     * Count the sheet was opened with; submit compares against it so an unchanged value closes the
     * sheet without calling the callback.
     */
    private var currentEmptyBoxes = 1
    /**
     * Upper bound for a valid entry, set in showSheet and passed to the parser and to the
     * invalid-input message.
     */
    private var maximumEmptyBoxes = 1
    /**
     * True from the moment the callback is invoked until finishSubmission or dismissal; while set,
     * cancel and submit do nothing.
     */
    private var submitting = false
    /**
     * Set once the exit animation starts so repeated close requests and late layout passes are
     * ignored.
     */
    private var closing = false
    /**
     * Bottom inset reported through configureBottomSheetSafeArea and fed into the adaptive height
     * calculation; reset to 0 on each show and dismissal.
     */
    private var inputMethodBottomInset = 0
    private var useBuiltInKeyboard = false
    /**
     * Replaced with a no-op after dismissal so a stale callback from an earlier showing can never
     * run.
     */
    private var submitAction: (Int) -> Unit = {}

    private val countInput = createCountInput()
    /**
     * The drawer edits only countInput, with a fixed label and unit suffix. It selects the
     * existing text when it opens and shows a done key.
     */
    private val numberDrawer = DeliveryNumberDrawer(
        context,
        listOf(countInput),
        { "已放空箱" },
        { focused ->
            // Highlight the input row while the built-in keyboard edits it
            (countInput.parent as? LinearLayout)?.background = BusinessVisualStyle.createSurface(
                context,
                if (focused != null && useBuiltInKeyboard) {
                    R.color.delivery_remark_info_background
                } else {
                    R.color.card_background
                },
                12,
                if (focused != null && useBuiltInKeyboard) {
                    R.color.accent
                } else {
                    R.color.page_section_divider
                }
            )
            // When the built-in keyboard targets a view that lacks focus, focus is moved to it so
            // typing and selection follow the keypad.
            if (focused != null && useBuiltInKeyboard && !focused.hasFocus()) {
                focused.requestFocus()
            }
        },
        {
            // Relayout is posted to the next frame and re-checked there, because the sheet may
            // have started closing in between.
            if (isShowing) {
                scrimView.post {
                    if (isShowing && !closing) {
                        applyAdaptiveSheetHeight()
                    }
                }
            }
        },
        setOf(countInput),
        { "个" },
        availableInputs = { listOf(countInput) }
    )
    private val customerView = createCustomerView()
    private val helpView = createHelpView()
    private val cancelButton = createActionButton(R.string.action_cancel, primary = false) { cancel() }
    private val saveButton = createActionButton(R.string.action_save, primary = true) { submit() }
    private val formScrollView = createFormScroll()
    private val sheetView = createSheetView()
    private val scrimBackgroundView = createScrimBackgroundView()
    private val scrimView = createScrimView()

    init {
        // The title feature must be removed before setContentView, or the platform refuses the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(scrimView)
        setCancelable(true)
        setCanceledOnTouchOutside(false)

        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The platform dim is cleared because scrimBackgroundView draws and animates its own
            // tint.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The window resizes for the system keyboard, and the system keyboard starts hidden so
            // the built-in keypad can be used instead.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            )
            // Reported inset changes go to updateInputMethodBottomInset, which reapplies the
            // adaptive sheet height.
            configureBottomSheetSafeArea(
                window = this,
                rootView = scrimView,
                sheetView = sheetView,
                baseBottomPadding = dp(SHEET_BOTTOM_PADDING_DP),
                onInputMethodBottomInsetChanged = ::updateInputMethodBottomInset
            )
        }

        countInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // Any edit clears the previous validation error and lets the drawer refresh its
                // display.
                countInput.error = null
                numberDrawer.refresh()
            }
        })
        // The Done action on the system keyboard runs the same validation as the Save button.
        countInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }
        // All dismiss paths, animated or direct, end here so state is reset exactly once per
        // showing.
        setOnDismissListener { resetAfterDismiss() }
    }

    fun showSheet(
        customerName: String,
        releasedEmptyBoxes: Int,
        carriedEmptyBoxes: Int,
        useBuiltInKeyboard: Boolean = true,
        onSubmit: (Int) -> Unit
    ) {
        // Accepts 1 through 9_999_999, which matches the seven-digit length filter on the input.
        require(releasedEmptyBoxes in 1 until 10_000_000) { "Failed requirement." }
        require(carriedEmptyBoxes >= 0) { "Failed requirement." }
        // Calling showSheet again while visible closes the current showing first, which also
        // clears its callback.
        if (isShowing) {
            setOnDismissListener(null)
            dismiss()
            resetAfterDismiss()
            setOnDismissListener { resetAfterDismiss() }
        }

        this.useBuiltInKeyboard = useBuiltInKeyboard
        numberDrawer.setBuiltInKeyboardEnabled(useBuiltInKeyboard)
        currentEmptyBoxes = releasedEmptyBoxes
        // For example, released 5 and carried 3 gives a maximum of 8; released 9_999_990 and
        // carried 20 is capped at 9_999_999.
        maximumEmptyBoxes = min(MAX_EMPTY_BOXES, releasedEmptyBoxes + carriedEmptyBoxes)
        submitAction = onSubmit
        customerView.text = context.getString(R.string.purchase_released_boxes_change_customer, customerName)
        helpView.text = context.getString(
            R.string.purchase_released_boxes_change_help,
            releasedEmptyBoxes,
            maximumEmptyBoxes
        )
        countInput.setText(String.format(Locale.getDefault(), "%d", releasedEmptyBoxes))
        // The cursor is placed after the prefilled number.
        countInput.setSelection(countInput.text.length)
        countInput.error = null
        setSubmitting(false)

        // The sheet starts hidden: scrim fully transparent and sheet pushed down by the full
        // display height, so nothing flashes before the entrance animation.
        inputMethodBottomInset = 0
        sheetView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        scrimBackgroundView.alpha = 0f
        sheetView.translationY = context.resources.displayMetrics.heightPixels.toFloat()

        super.show()
        // The host is told the sheet now covers the bottom area; resetAfterDismiss sends false
        // when it closes.
        onBottomSafeAreaVisibilityChanged(true)
        window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle(this)
        }
        // Posting waits until the sheet is laid out. The drawer is opened before the height is
        // computed so the keypad's space is included. The returned value becomes the starting
        // offset for the slide-in.
        scrimView.post {
            if (useBuiltInKeyboard) {
                numberDrawer.open(countInput)
            }
            sheetView.translationY = applyAdaptiveSheetHeight().toFloat()
            animateEntrance()
        }
    }

    /**
     * Called by the owner after the submit callback finishes. On success the sheet animates
     * closed; on failure the form is unlocked for another try.
     */
    fun finishSubmission(success: Boolean) {
        if (success) dismissAnimated() else setSubmitting(false)
    }

    /**
     * Covers the Cancel button, scrim taps and the back key. All are ignored while a submission is
     * pending.
     */
    override fun cancel() {
        if (submitting) return
        dismissAnimated()
    }

    private fun submit() {
        if (submitting) return
        // Trimmed text is parsed against maximumEmptyBoxes; null means the value is not accepted,
        // and the warning message names the allowed maximum.
        val value = parsePurchaseReleasedEmptyBoxes(countInput.text.toString().trim(), maximumEmptyBoxes)
        if (value == null) {
            val message = context.getString(R.string.purchase_released_boxes_change_invalid, maximumEmptyBoxes)
            showPurchaseInputWarning(
                countInput,
                message,
                prepareInput = { if (useBuiltInKeyboard) numberDrawer.open(countInput) },
                updateLayout = { if (isShowing) applyAdaptiveSheetHeight() }
            )
            return
        }
        if (value == currentEmptyBoxes) {
            dismissAnimated()
            return
        }

        // Keyboards are hidden before locking the form so the sheet returns to its resting height
        // while waiting.
        hideKeyboard()
        setSubmitting(true)
        submitAction(value)
    }

    /**
     * Locks or unlocks the field and both buttons together; the save button is dimmed to 0.65
     * alpha while locked.
     */
    private fun setSubmitting(value: Boolean) {
        submitting = value
        countInput.isEnabled = !value
        cancelButton.isEnabled = !value
        saveButton.isEnabled = !value
        saveButton.alpha = if (value) 0.65f else 1f
    }

    /**
     * The sheet stacks its children top to bottom, with the form between the header and the drawer
     * so only the form area scrolls.
     */
    private fun createSheetView(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(10), dp(20), dp(18))
            background = createSheetBackground()
            addView(createDragHandle())
            addView(
                createTitleView(),
                matchWidthWrapHeightParams().withTopMargin(dp(12))
            )
            addView(
                customerView,
                matchWidthWrapHeightParams().withTopMargin(dp(4))
            )
            addView(formScrollView, matchWidthWrapHeightParams())
            addView(numberDrawer.root, matchWidthWrapHeightParams())
            addView(
                createActionRow(),
                matchWidthWrapHeightParams().withTopMargin(dp(16))
            )
        }
    }

    /**
     * The scroll view wraps only the label, input row and help text; its height is managed by
     * applyAdaptiveSheetHeight.
     */
    private fun createFormScroll(): FocusedInputAwareScrollView {
        return FocusedInputAwareScrollView(context).apply {
            isFillViewport = false
            isVerticalScrollBarEnabled = false
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(
                        createFieldLabel(),
                        matchWidthWrapHeightParams().withTopMargin(dp(16))
                    )
                    addView(
                        createInputRow(),
                        matchWidthWrapHeightParams().withTopMargin(dp(6))
                    )
                    addView(
                        helpView,
                        matchWidthWrapHeightParams().withTopMargin(dp(7))
                    )
                }
            )
        }
    }

    /**
     * The row draws the rounded surface that the drawer's focus callback later swaps to show the
     * highlighted state.
     */
    private fun createInputRow(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                12,
                R.color.page_section_divider
            )
            addView(
                countInput,
                LinearLayout.LayoutParams(0, dp(INPUT_HEIGHT_DP), 1f)
            )
            addView(
                TextView(context).apply {
                    text = "个"
                    textSize = 14f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(context.getColor(R.color.secondary_text))
                    setPadding(dp(8), 0, dp(14), 0)
                    gravity = Gravity.CENTER
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(INPUT_HEIGHT_DP))
            )
        }
    }

    /**
     * Digits only, at most seven characters, and all text is selected on focus so typing replaces
     * the old count.
     */
    private fun createCountInput(): EditText {
        return EditText(context).apply {
            tag = "purchase.released.boxes"
            setHint(R.string.purchase_released_boxes_change_hint)
            setSingleLine(true)
            gravity = Gravity.CENTER_VERTICAL
            inputType = InputType.TYPE_CLASS_NUMBER
            imeOptions = EditorInfo.IME_ACTION_DONE
            filters = arrayOf(InputFilter.LengthFilter(7))
            setPadding(dp(14), 0, dp(8), 0)
            background = null
            setSelectAllOnFocus(true)
        }
    }

    private fun createTitleView(): TextView {
        return TextView(context).apply {
            setText(R.string.purchase_released_boxes_change_title)
            textSize = 21f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }
    }

    private fun createCustomerView(): TextView {
        return TextView(context).apply {
            textSize = 13f
            setTextColor(context.getColor(R.color.secondary_text))
        }
    }

    private fun createFieldLabel(): TextView {
        return TextView(context).apply {
            setText(R.string.purchase_released_boxes_change_label)
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }
    }

    private fun createHelpView(): TextView {
        return TextView(context).apply {
            textSize = 12f
            setTextColor(context.getColor(R.color.secondary_text))
        }
    }

    private fun createActionRow(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                cancelButton,
                LinearLayout.LayoutParams(0, dp(ACTION_HEIGHT_DP), 1f)
            )
            addView(
                saveButton,
                LinearLayout.LayoutParams(0, dp(ACTION_HEIGHT_DP), 1f).apply { marginStart = dp(12) }
            )
        }
    }

    private fun createActionButton(@StringRes textRes: Int, primary: Boolean, onClick: () -> Unit): Button {
        return DialogVisualStyle.createActionButton(context, textRes, R.color.accent, primary, onClick = onClick)
    }

    private fun createScrimBackgroundView(): View {
        return View(context).apply {
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            // Scrim taps route through cancel, so they are ignored during submission;
            // outside-touch cancel is turned off because the scrim fills the window.
            isClickable = true
            setOnClickListener { cancel() }
        }
    }

    private fun createScrimView(): FrameLayout {
        return FrameLayout(context).apply {
            // The scrim fills the whole window and the sheet sits at its bottom with wrap-content
            // height.
            addView(scrimBackgroundView, FrameLayout.LayoutParams(-1, -1))
            addView(sheetView, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
    }

    private fun createDragHandle(): View {
        return View(context).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(2).toFloat()
                setColor(context.getColor(R.color.dialog_secondary_border))
            }
            layoutParams = LinearLayout.LayoutParams(dp(42), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL }
        }
    }

    private fun createSheetBackground(): GradientDrawable {
        return GradientDrawable().apply {
            val radius = dp(SHEET_CORNER_RADIUS_DP).toFloat()
            // GradientDrawable radii come in corner pairs starting at top-left, so only the two
            // top corners are rounded.
            cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
            setColor(context.getColor(R.color.card_background))
        }
    }

    /**
     * Repeated reports of the same inset are ignored. A change reapplies the sheet height on the
     * next frame, but only while the sheet is showing and not closing.
     */
    private fun updateInputMethodBottomInset(value: Int) {
        if (inputMethodBottomInset == value) return
        inputMethodBottomInset = value
        if (isShowing && !closing) {
            scrimView.post { applyAdaptiveSheetHeight() }
        }
    }

    /**
     * Returns the Int from applyAdaptiveInputBottomSheetLayout; showSheet uses it as the initial
     * slide offset.
     */
    private fun applyAdaptiveSheetHeight(): Int {
        return applyAdaptiveInputBottomSheetLayout(
            rootView = scrimView,
            sheetView = sheetView,
            formScrollView = formScrollView,
            topClearance = dp(SHEET_TOP_CLEARANCE_DP),
            inputMethodBottomInset = inputMethodBottomInset
        )
    }

    private fun animateEntrance() {
        // Skipped if the dialog closed or began closing before the posted entrance ran.
        if (!isShowing || closing) return
        scrimBackgroundView.animate().alpha(1f).setDuration(ANIMATION_DURATION_MS).start()
        sheetView.animate()
            .translationY(0f)
            .setDuration(ANIMATION_DURATION_MS)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * The sheet slides down by its own height while the scrim fades out, and the dialog is
     * dismissed only when the slide ends.
     */
    private fun dismissAnimated() {
        if (!isShowing || closing) return
        closing = true
        hideKeyboard()
        scrimBackgroundView.animate().alpha(0f).setDuration(ANIMATION_DURATION_MS).start()
        sheetView.animate()
            .translationY(sheetView.height.toFloat())
            .setDuration(ANIMATION_DURATION_MS)
            .withEndAction { dismiss() }
            .start()
    }

    /**
     * Both the built-in drawer and the system keyboard are hidden, since either may be in use.
     */
    private fun hideKeyboard() {
        numberDrawer.hide()
        val inputManager = context.getSystemService(InputMethodManager::class.java) ?: return
        inputManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    /**
     * Pending animations are cancelled so a late end action cannot act on a dialog that may be
     * shown again.
     */
    private fun resetAfterDismiss() {
        numberDrawer.hide()
        sheetView.animate().cancel()
        scrimBackgroundView.animate().cancel()
        onBottomSafeAreaVisibilityChanged(false)
        submitAction = {}
        submitting = false
        closing = false
        inputMethodBottomInset = 0
    }

    private companion object {
        /**
         * Matches the seven-digit input limit and caps the released plus carried total.
         */
        const val MAX_EMPTY_BOXES = 9_999_999
        const val INPUT_HEIGHT_DP = 52
        const val ACTION_HEIGHT_DP = 46
        const val SHEET_CORNER_RADIUS_DP = 22
        const val SHEET_TOP_CLEARANCE_DP = 36
        const val SHEET_BOTTOM_PADDING_DP = 18
        const val ANIMATION_DURATION_MS = 220L
    }
}
