/*
 * A modal bottom-sheet dialog for editing store inventory values, with one numeric row per field,
 * that validates them and hands them back as a snapshot. showSheet writes a snapshot into the
 * inputs and shows the dialog with the sheet hidden; on the next layout pass it measures the
 * content, sizes the sheet and slides it up over a fading scrim. Save checks every field, marks
 * errors and scrolls to the first bad row, or builds a normalized snapshot and runs the submit
 * callback once the exit animation has dismissed the dialog. The flags hasAnimatedEntrance and
 * isClosing keep entrance, re-fit and exit from overlapping, and resetAfterDismiss clears them and
 * the callback on every dismiss.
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
import android.widget.ScrollView
import android.widget.TextView

import com.zendalia.deviceinfo.R

internal class StoreInventorySheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
) : Dialog(context) {
    /**
     * Filled as a side effect of building sheetContent, in field order, so index + 1 is the next
     * row. It must be declared before sheetContent, because property initializers run top to
     * bottom and createFieldRow adds to this list.
     */
    private val fieldBindings = mutableListOf<StoreInventoryFieldBinding>()
    /**
     * The order of these initializers matters: sheetView wraps sheetContent, and scrimView adds
     * scrimBackgroundView and sheetView, so each must exist before the view that contains it.
     */
    private val sheetContent = createSheetContent()
    private val sheetView = createSheetView()
    private val scrimBackgroundView = createScrimBackgroundView()
    private val scrimView = createScrimView()
    /**
     * Replaced on every showSheet and reset to a no-op on dismiss, so a closed sheet keeps no
     * caller's callback.
     */
    private var submitAction: (StoreInventorySnapshot) -> Unit = {}
    /**
     * Set only by animateEntrance; until then, height changes do not trigger a re-fit.
     */
    private var hasAnimatedEntrance = false
    /**
     * True from the start of the exit animation until resetAfterDismiss; it blocks re-entry, a
     * repeated exit and re-fits.
     */
    private var isClosing = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back press goes through cancel(), which is overridden below to use the animated exit.
        setCancelable(true)
        // The full-window scrim handles taps itself through its click listener, which runs the
        // animated dismiss.
        setCanceledOnTouchOutside(false)
        setContentView(scrimView)

        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The system dim is turned off because scrimBackgroundView draws and fades its own
            // tint.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The keyboard stays closed when the sheet opens, and ADJUST_RESIZE shrinks the window
            // when it opens later, which changes scrimView's bottom and fires the listener below.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
            configureBottomSheetSafeArea(scrimView, sheetContent, dp(SHEET_BOTTOM_PADDING_DP))
        }

        // Re-fit the sheet whenever the available height changes after it has appeared.
        scrimView.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (isShowing && hasAnimatedEntrance && bottom != oldBottom && !isClosing) {
                updateSheetHeight(animateEntrance = false)
            }
        }
        // Runs on every dismiss path, both the animated exit and the direct dismiss() in
        // showSheet, unless showSheet has shown the sheet again before the dismissal arrives.
        setOnDismissListener { if (!isShowing) resetAfterDismiss() }
    }

    fun showSheet(
        initialSnapshot: StoreInventorySnapshot,
        onSubmit: (StoreInventorySnapshot) -> Unit,
    ) {
        // A sheet that is already open is closed at once, without the exit animation, before the
        // new snapshot is bound.
        if (isShowing) dismiss()
        submitAction = onSubmit
        bindSnapshot(initialSnapshot)
        isClosing = false
        hasAnimatedEntrance = false
        // The sheet stays invisible and the scrim transparent until updateSheetHeight has measured
        // them, so the first frame never shows an unsized sheet.
        sheetView.visibility = View.INVISIBLE
        scrimBackgroundView.alpha = 0f
        super.show()
        onBottomSafeAreaVisibilityChanged(true)

        window?.apply {
            // The window fills the screen so the scrim covers everything, and the sheet is placed
            // at the bottom inside scrimView.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
        }

        // Posted so scrimView usually has real dimensions when it is measured; updateSheetHeight
        // falls back to the display metrics if it does not.
        scrimView.post { updateSheetHeight(animateEntrance = true) }
    }

    /**
     * Both cancel() and back press slide the sheet out instead of closing at once; super.cancel is
     * never called.
     */
    override fun cancel() {
        dismissAnimated()
    }

    private fun updateSheetHeight(animateEntrance: Boolean) {
        val availableWidth = scrimView.width.takeIf { it > 0 } ?: context.resources.displayMetrics.widthPixels
        val availableHeight = scrimView.height.takeIf { it > 0 } ?: context.resources.displayMetrics.heightPixels
        val widthSpec = View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY)
        // An UNSPECIFIED height lets the content report its full natural height (all rows plus the
        // buttons), whatever the screen size.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        sheetContent.measure(widthSpec, heightSpec)

        // The natural height and the available height go to resolveAdaptiveBottomSheetHeight. A
        // non-positive result leaves the layout params as they were and skips the entrance, so the
        // sheet stays invisible.
        val targetHeight = resolveAdaptiveBottomSheetHeight(
            sheetContent.measuredHeight,
            availableHeight,
        )
        if (targetHeight > 0) {
            // sheetView is a ScrollView, so content taller than targetHeight scrolls inside it.
            sheetView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                targetHeight,
                Gravity.BOTTOM,
            )

            if (animateEntrance) {
                // The sheet starts exactly its own height below its resting place, for example 600
                // px down for a 600 px sheet, so animating to 0 slides it fully into view.
                sheetView.translationY = targetHeight.toFloat()
                sheetView.visibility = View.VISIBLE
                // Posted so the new layout params take effect before the slide starts.
                sheetView.post { animateEntrance() }
            }
        }
    }

    private fun animateEntrance() {
        // The sheet may have been dismissed or started closing between the post and this run. The
        // flag also keeps a second post from restarting the animation.
        if (!isShowing || isClosing || hasAnimatedEntrance) return
        hasAnimatedEntrance = true

        scrimBackgroundView.animate().cancel()
        sheetView.animate().cancel()
        scrimBackgroundView.animate()
            .alpha(1f)
            .setDuration(SCRIM_ENTER_DURATION_MS)
            .start()
        sheetView.animate()
            .translationY(0f)
            .setDuration(SHEET_ENTER_DURATION_MS)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private fun submitInventory() {
        var firstInvalid: StoreInventoryFieldBinding? = null
        // Every field is checked rather than stopping at the first error, so all messages appear
        // at once; firstInvalid keeps the earliest row.
        fieldBindings.forEach { binding ->
            binding.inputView.error = null
            val validationError = validateStoreInventoryValue(binding.field, binding.inputView.text.toString())
            if (validationError != null) {
                binding.inputView.error = createErrorText(binding.field, validationError)
                if (firstInvalid == null) firstInvalid = binding
            }
        }

        firstInvalid?.let { invalidBinding ->
            invalidBinding.inputView.requestFocus()
            sheetView.post {
                // Scrolls to 12 dp above the invalid row, clamped at 0. A row whose top is 8 dp
                // scrolls to 0.
                sheetView.smoothScrollTo(0, (invalidBinding.rowView.top - dp(12)).coerceAtLeast(0))
                showKeyboard(invalidBinding.inputView)
            }
            return
        }

        // Each value is normalized per field before it goes into the snapshot; only values that
        // passed validation get here.
        val inventorySnapshot = createStoreInventorySnapshot(
            fieldBindings.associate { binding ->
                binding.field to normalizeStoreInventoryValue(
                    binding.field,
                    binding.inputView.text.toString(),
                )
            },
        )
        // The callback is captured now because the dismiss listener replaces submitAction with a
        // no-op.
        val currentSubmitAction = submitAction
        dismissAnimated(afterDismiss = { currentSubmitAction(inventorySnapshot) })
    }

    private fun createErrorText(
        field: StoreInventoryField,
        error: StoreInventoryValueError,
    ): String {
        // An exhaustive when over the error types; the chosen format string receives the field's
        // label as its argument.
        val messageRes = when (error) {
            StoreInventoryValueError.REQUIRED -> R.string.store_inventory_value_required
            StoreInventoryValueError.INVALID_QUANTITY -> R.string.store_inventory_quantity_invalid
            StoreInventoryValueError.INVALID_WEIGHT -> R.string.store_inventory_weight_invalid
            StoreInventoryValueError.INVALID_BALANCE -> R.string.store_inventory_balance_invalid
        }
        return context.getString(messageRes, context.getString(field.labelRes))
    }

    private fun dismissAnimated(afterDismiss: () -> Unit = {}) {
        // When the dialog is not showing, the callback runs at once with no animation.
        if (!isShowing) {
            afterDismiss()
            return
        }
        // A second call during the exit is ignored, together with its afterDismiss, so a Save
        // pressed while closing has no effect.
        if (isClosing) return
        isClosing = true
        hideKeyboard()
        scrimBackgroundView.animate().cancel()
        sheetView.animate().cancel()
        scrimBackgroundView.animate()
            .alpha(0f)
            .setDuration(SCRIM_EXIT_DURATION_MS)
            .start()
        sheetView.animate()
            .translationY(sheetView.height.toFloat())
            .setDuration(SHEET_EXIT_DURATION_MS)
            .withEndAction {
                // Dismisses through Dialog directly, after the slide ends. This fires
                // resetAfterDismiss, and afterDismiss runs after it.
                super.dismiss()
                afterDismiss()
            }
            .start()
    }

    /**
     * Clears errors, focus, the callback and both flags so the next showSheet starts clean. Field
     * text stays until bindSnapshot overwrites it.
     */
    private fun resetAfterDismiss() {
        scrimBackgroundView.animate().cancel()
        sheetView.animate().cancel()
        fieldBindings.forEach { binding ->
            binding.inputView.error = null
            binding.inputView.clearFocus()
        }
        submitAction = {}
        isClosing = false
        hasAnimatedEntrance = false
        onBottomSafeAreaVisibilityChanged(false)
    }

    private fun bindSnapshot(snapshot: StoreInventorySnapshot) {
        fieldBindings.forEach { binding ->
            binding.inputView.apply {
                setText(snapshot.valueFor(binding.field))
                // The cursor goes to the end of the bound value.
                setSelection(text.length)
                error = null
                clearFocus()
            }
        }
        // Every opening starts scrolled to the top.
        sheetView.scrollTo(0, 0)
    }

    private fun createScrimView(): FrameLayout = FrameLayout(context).apply {
        addView(
            scrimBackgroundView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        addView(sheetView)
    }

    private fun createScrimBackgroundView(): View = View(context).apply {
        setBackgroundColor(Color.argb(92, 0x10, 0x2A, 0x43))
        // Clickable, so a tap on the tinted area outside the sheet closes it with the animated
        // exit.
        isClickable = true
        isFocusable = true
        setOnClickListener { dismissAnimated() }
    }

    private fun createSheetView(): ScrollView = ScrollView(context).apply {
        isFillViewport = false
        overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        // The sheet height is set explicitly in updateSheetHeight, so the viewport is not
        // stretched to fill it.
        background = BusinessVisualStyle.createBottomSheetBackground(context, SHEET_CORNER_RADIUS_DP)
        // Clips the scrolling content to the rounded background's outline.
        clipToOutline = true
        elevation = dp(12).toFloat()
        // A clickable sheet consumes taps that would otherwise reach the scrim beneath it and
        // dismiss the sheet.
        isClickable = true
        isFocusable = true
        contentDescription = context.getString(R.string.store_inventory_sheet_description)
        addView(sheetContent, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
    }

    private fun createSheetContent(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(10), dp(20), dp(18))

        addView(
            createDragHandle(),
            LinearLayout.LayoutParams(dp(42), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            },
        )

        addView(
            createTitleView(),
            matchWidthWrapHeightParams().apply {
                topMargin = dp(14)
            },
        )

        // One row per field from resolveStoreInventoryFields. The first row has an 18 dp gap below
        // the title and the others have 10 dp.
        resolveStoreInventoryFields().forEachIndexed { index, field ->
            addView(
                createFieldRow(field = field, index = index),
                matchWidthWrapHeightParams().apply {
                    topMargin = dp(if (index == 0) 18 else 10)
                },
            )
        }

        addView(
            createButtonRow(),
            matchWidthWrapHeightParams().apply {
                topMargin = dp(18)
            },
        )
    }

    /**
     * Besides returning the row, this registers its binding in fieldBindings, so the binding order
     * matches the row order.
     */
    private fun createFieldRow(
        field: StoreInventoryField,
        index: Int,
    ): LinearLayout {
        val inputView = createInputView(field = field, index = index)
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                createFieldLabel(field),
                LinearLayout.LayoutParams(dp(FIELD_LABEL_WIDTH_DP), dp(INPUT_HEIGHT_DP)),
            )
            addView(
                createInputContainer(field, inputView),
                LinearLayout.LayoutParams(0, dp(INPUT_HEIGHT_DP), 1f).apply {
                    marginStart = dp(10)
                },
            )
            contentDescription = context.getString(field.labelRes)
            fieldBindings += StoreInventoryFieldBinding(
                field = field,
                inputView = inputView,
                rowView = this,
            )
        }
    }

    private fun createFieldLabel(field: StoreInventoryField): TextView = TextView(context).apply {
        setText(field.labelRes)
        textSize = 14f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun createInputView(field: StoreInventoryField, index: Int): EditText = EditText(context).apply {
        // Quantity takes whole digits only, while weight and balance also accept a decimal point.
        inputType = when (field.inputKind) {
            StoreInventoryInputKind.QUANTITY -> InputType.TYPE_CLASS_NUMBER
            StoreInventoryInputKind.WEIGHT,
            StoreInventoryInputKind.BALANCE -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        filters = arrayOf(InputFilter.LengthFilter(field.maxLength))
        setHint(field.hintRes)
        textSize = 15f
        setTextColor(context.getColor(R.color.primary_text))
        setHintTextColor(context.getColor(R.color.secondary_text))
        setPadding(dp(12), 0, dp(6), 0)
        // The input has no background of its own; createInputContainer draws the bordered box
        // around it and the unit label.
        background = null
        isSingleLine = true
        // Focusing a field selects its value, so typing replaces it.
        setSelectAllOnFocus(true)
        // Only the field at the last index of StoreInventoryField.entries gets Done, which
        // submits; every other field gets Next.
        imeOptions = if (index == StoreInventoryField.entries.lastIndex) {
            EditorInfo.IME_ACTION_DONE
        } else {
            EditorInfo.IME_ACTION_NEXT
        }
        setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    // Focus moves to the following row. With no next binding, getOrNull yields
                    // null and nothing moves, but the action is still reported as handled.
                    fieldBindings.getOrNull(index + 1)?.inputView?.requestFocus()
                    true
                }
                EditorInfo.IME_ACTION_DONE -> {
                    submitInventory()
                    true
                }
                else -> false
            }
        }
    }

    private fun createInputContainer(
        field: StoreInventoryField,
        inputView: EditText,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(INPUT_CORNER_RADIUS_DP).toFloat()
            setColor(context.getColor(R.color.card_background))
            setStroke(dp(1), context.getColor(R.color.page_section_divider))
        }
        addView(inputView, LinearLayout.LayoutParams(0, dp(INPUT_HEIGHT_DP), 1f))
        addView(
            TextView(context).apply {
                setText(field.unitRes)
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.secondary_text))
                gravity = Gravity.CENTER
                setPadding(dp(6), 0, dp(12), 0)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(INPUT_HEIGHT_DP)),
        )
    }

    /**
     * Cancel and Save each take half the width, 12 dp apart; Cancel exits like a scrim tap, and
     * Save validates first.
     */
    private fun createButtonRow(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(
            createActionButton(R.string.action_cancel, isPrimary = false) { dismissAnimated() },
            LinearLayout.LayoutParams(0, dp(ACTION_HEIGHT_DP), 1f),
        )
        addView(
            createActionButton(R.string.action_save, isPrimary = true) { submitInventory() },
            LinearLayout.LayoutParams(0, dp(ACTION_HEIGHT_DP), 1f).apply {
                marginStart = dp(12)
            },
        )
    }

    private fun createActionButton(
        textRes: Int,
        isPrimary: Boolean,
        onClick: () -> Unit,
    ): Button = DialogVisualStyle.createActionButton(
        context,
        textRes,
        R.color.accent,
        isPrimary,
        onClick = onClick,
    )

    private fun createTitleView(): TextView = TextView(context).apply {
        setText(R.string.management_store_inventory)
        textSize = 21f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }

    private fun createDragHandle(): View = View(context).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(2).toFloat()
            setColor(context.getColor(R.color.dialog_secondary_border))
        }
    }

    private fun hideKeyboard() {
        // With no input method service available, the call is skipped silently.
        val inputMethodManager = context.getSystemService(InputMethodManager::class.java) ?: return
        inputMethodManager.hideSoftInputFromWindow(sheetView.windowToken, 0)
    }

    private fun showKeyboard(inputView: EditText) {
        val inputMethodManager = context.getSystemService(InputMethodManager::class.java) ?: return
        // SHOW_IMPLICIT asks to show the keyboard as a soft request, used here after jumping to an
        // invalid field.
        inputMethodManager.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT)
    }

    private companion object {
        /**
         * Sizes are in dp and converted with dp(); durations are in milliseconds, and each exit is
         * a little shorter than its entrance.
         */
        const val SHEET_CORNER_RADIUS_DP = 22
        const val FIELD_LABEL_WIDTH_DP = 92
        const val INPUT_HEIGHT_DP = 48
        const val INPUT_CORNER_RADIUS_DP = 12
        const val ACTION_HEIGHT_DP = 46
        const val SHEET_BOTTOM_PADDING_DP = 18
        const val SCRIM_ENTER_DURATION_MS = 180L
        const val SHEET_ENTER_DURATION_MS = 260L
        const val SCRIM_EXIT_DURATION_MS = 160L
        const val SHEET_EXIT_DURATION_MS = 220L
    }
}
