/*
 * A cancellable bottom-sheet dialog collects one store name, validates it and passes a normalized
 * draft to a callback supplied by the caller. The whole view tree is built once, at construction:
 * a full-screen scrim holds a tappable tinted background and a sheet with a title, a description,
 * a scrolling input list and a button row. showSheet opens the sheet. It stores the callback,
 * clears the field, caps the sheet height and reports the bottom safe area as visible. Every
 * dismissal that leaves the sheet closed runs resetAfterDismiss, which drops the callback and
 * reports the safe area as hidden.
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
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min

import com.zendalia.deviceinfo.R

class StoreApplicationSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) : Dialog(context) {

    /**
     * Declared before sheetContent because createInputList, reached from createSheetContent, reads
     * this field during construction.
     */
    private val storeNameInput = AuthFlatInput(
        context = context,
        label = context.getString(R.string.auth_store_name_label),
        hint = context.getString(R.string.auth_store_name_hint),
        inputType = InputType.TYPE_CLASS_TEXT
    )
    /**
     * Property initializers run in declaration order, and each builder reads an earlier field:
     * sheetView adds sheetContent, and scrimView adds scrimBackgroundView and sheetView. Moving
     * any of these fields up would make a builder read a field that is still null.
     */
    private val sheetContent = createSheetContent()
    private val sheetView: FrameLayout = createSheetView()
    private val scrimBackgroundView: View = createScrimBackgroundView()
    private val scrimView: FrameLayout = createScrimView()

    /**
     * Defaults to a no-op so a submit with no live callback does nothing. resetAfterDismiss
     * restores this default.
     */
    private var submitAction: (StoreApplicationDraft) -> Unit = {}

    init {
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setContentView(scrimView)

        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The system dim is turned off because scrimBackgroundView draws its own tint.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the weighted ScrollView
            // gives up height. ALWAYS_HIDDEN keeps the keyboard closed when the sheet first
            // appears.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            )
            configureBottomSheetSafeArea(scrimView, sheetContent, dp(SHEET_BOTTOM_PADDING_DP))
        }

        // Covers every way of closing: cancel, a tap on the scrim and a successful submit. The
        // listener runs later, so it skips the reset when showSheet has already shown the sheet again.
        setOnDismissListener { if (!isShowing) resetAfterDismiss() }
    }

    fun showSheet(onSubmit: (StoreApplicationDraft) -> Unit) {
        // An already open sheet is dismissed before being shown again with the new callback and
        // cleared input.
        if (isShowing) {
            dismiss()
        }
        submitAction = onSubmit
        clearInputs()
        // The cap is the smaller of 48% of the screen height and 440dp. For example, a 2400px
        // screen gives 2400*48/100 = 1152px, and 440dp at 3x density is about 1320px, so the sheet
        // gets 1152px.
        val maxHeight = min(
            context.resources.displayMetrics.heightPixels * MAX_HEIGHT_PERCENT / 100,
            dp(MAX_HEIGHT_DP)
        )
        sheetView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            maxHeight,
            Gravity.BOTTOM
        )
        super.show()
        onBottomSafeAreaVisibilityChanged(true)
        // The window is made full-screen after show so the scrim covers the whole display. Zero
        // decor padding lets the scrim reach the screen edges.
        window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
        }
    }

    private fun submitApplication() {
        // Clears any earlier error so that only the current validation result is shown.
        clearErrors()
        val draft = StoreApplicationDraft(storeNameInput.inputView.text.toString())
        val error = validateStoreApplicationDraft(draft)
        // On a validation error the sheet stays open with the field focused, and the callback is
        // not called.
        if (error != null) {
            when (error) {
                StoreApplicationValidationError.STORE_NAME_REQUIRED -> {
                    showError(storeNameInput, R.string.auth_store_name_required)
                }
            }
            return
        }

        // The callback is read before dismiss because resetAfterDismiss replaces submitAction with
        // a no-op.
        val action = submitAction
        dismiss()
        // Validation runs on the raw draft, but the caller receives the normalized draft.
        action(draft.normalized())
    }

    private fun showError(input: AuthFlatInput, errorRes: Int) {
        input.inputView.error = context.getString(errorRes)
        input.focusInput()
        // The keyboard request is posted to the view's queue so that it runs after the focus
        // change has been handled.
        input.post {
            val imm = context.getSystemService(InputMethodManager::class.java)
            imm?.showSoftInput(input.inputView, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun resetAfterDismiss() {
        hideKeyboard()
        clearErrors()
        submitAction = {}
        onBottomSafeAreaVisibilityChanged(false)
    }

    private fun clearInputs() {
        storeNameInput.inputView.text?.clear()
        storeNameInput.inputView.clearFocus()
        clearErrors()
    }

    private fun clearErrors() {
        storeNameInput.inputView.error = null
    }

    private fun hideKeyboard() {
        // With no focused view there is no window token and no keyboard to hide.
        val focused = currentFocus ?: return
        val imm = context.getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(focused.windowToken, 0)
    }

    private fun createScrimView(): FrameLayout = FrameLayout(context).apply {
        addView(scrimBackgroundView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        addView(sheetView)
    }

    // Tapping the dimmed area outside the sheet cancels the dialog.
    private fun createScrimBackgroundView(): View = View(context).apply {
        // A partly transparent tint over the content behind the sheet.
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        isClickable = true
        setOnClickListener { cancel() }
    }

    private fun createSheetView() = FrameLayout(context).apply {
        background = createSheetBackground()
        elevation = dp(12).toFloat()
        // The sheet consumes its own taps, so they never reach the scrim behind it, which would
        // cancel the dialog.
        isClickable = true
        addView(sheetContent, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        contentDescription = context.getString(R.string.store_application_sheet_accessibility)
    }

    private fun createSheetContent(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(10), dp(20), dp(18))

        addView(
            createDragHandle(),
            LinearLayout.LayoutParams(dp(42), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        )
        addView(createTitle(), matchWidthWrapHeightParams().withTopMargin(dp(14)))
        addView(createDescription(), matchWidthWrapHeightParams().withTopMargin(dp(7)))
        // Zero height with weight 1 gives the ScrollView whatever space remains between the header
        // and the buttons, so only the input list scrolls when the height cap is reached.
        addView(
            ScrollView(context).apply {
                isVerticalScrollBarEnabled = false
                addView(createInputList())
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            ).apply {
                topMargin = dp(10)
            }
        )
        addView(createButtonRow(), matchWidthWrapHeightParams().withTopMargin(dp(12)))
    }

    private fun createInputList(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Typed or pasted text longer than 40 characters is cut to 40.
        storeNameInput.inputView.filters = arrayOf(InputFilter.LengthFilter(STORE_NAME_MAX_LENGTH))
        addView(storeNameInput)
    }

    private fun createButtonRow(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(
            createActionButton(R.string.action_cancel, isPrimary = false) { cancel() },
            LinearLayout.LayoutParams(0, dp(ACTION_HEIGHT_DP), 1f)
        )
        addView(
            createActionButton(R.string.store_application_submit, isPrimary = true) { submitApplication() },
            LinearLayout.LayoutParams(0, dp(ACTION_HEIGHT_DP), 1f).apply {
                marginStart = dp(12)
            }
        )
    }

    private fun createActionButton(
        textRes: Int,
        isPrimary: Boolean,
        onClick: () -> Unit
    ): Button = DialogVisualStyle.createActionButton(
        context = context,
        textRes = textRes,
        colorRes = R.color.accent,
        primary = isPrimary,
        onClick = onClick
    )

    private fun createDragHandle(): View = View(context).apply {
        background = GradientDrawable().apply {
            cornerRadius = dp(2).toFloat()
            setColor(context.getColor(R.color.dialog_secondary_border))
        }
    }

    private fun createTitle(): TextView = TextView(context).apply {
        setText(R.string.store_application_title)
        textSize = 21f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }

    private fun createDescription(): TextView = TextView(context).apply {
        setText(R.string.store_application_description)
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
    }

    // Only the top corners are rounded.
    private fun createSheetBackground(): GradientDrawable = GradientDrawable().apply {
        // The values come in x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so the last two pairs are zero.
        cornerRadii = floatArrayOf(
            dp(SHEET_CORNER_RADIUS_DP).toFloat(), dp(SHEET_CORNER_RADIUS_DP).toFloat(),
            dp(SHEET_CORNER_RADIUS_DP).toFloat(), dp(SHEET_CORNER_RADIUS_DP).toFloat(),
            0f, 0f,
            0f, 0f
        )
        setColor(context.getColor(R.color.card_background))
    }

    /**
     * Sizes are in dp, MAX_HEIGHT_PERCENT is a share of the screen height, and
     * STORE_NAME_MAX_LENGTH counts characters.
     */
    private companion object {
        const val MAX_HEIGHT_PERCENT = 48
        const val MAX_HEIGHT_DP = 440
        const val SHEET_BOTTOM_PADDING_DP = 18
        const val ACTION_HEIGHT_DP = 48
        const val SHEET_CORNER_RADIUS_DP = 22
        const val STORE_NAME_MAX_LENGTH = 40
    }
}
