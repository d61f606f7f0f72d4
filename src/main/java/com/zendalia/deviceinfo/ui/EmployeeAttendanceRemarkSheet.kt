/*
 * Shows a full-screen dialog with a tinted scrim and a sheet pinned to the bottom half of the
 * screen, holding a date title, a help note and a multi-line text field capped at 200 characters.
 * The trimmed text is handed to a caller-supplied callback when the user saves. showRemark fills
 * the views, stores the callback, parks the sheet below the screen, shows the window and then
 * posts the slide-in animation. Every close path (scrim tap, cancel button, back press, save) goes
 * through dismissAnimated, which uses isClosing so only one exit animation runs and calls the real
 * dismiss when it ends. The dismiss listener then resets state and reports the safe area as
 * hidden.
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
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.time.LocalDate

/**
 * onBottomSafeAreaVisibilityChanged receives true after every showRemark and false from the
 * dismiss listener, so the caller sees one true/false pair per display.
 */
internal class EmployeeAttendanceRemarkSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) : Dialog(context) {

    private val titleView = TextView(context).apply {
        textSize = 21f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }

    private val noteInput = EditText(context).apply {
        setHint(R.string.job_management_employee_calendar_remark_hint)
        textSize = 15f
        setTextColor(context.getColor(R.color.primary_text))
        setHintTextColor(context.getColor(R.color.secondary_text))
        setPadding(dp(14), dp(12), dp(14), dp(12))
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        gravity = Gravity.TOP or Gravity.START
        minLines = 3
        maxLines = 5
        filters = arrayOf(InputFilter.LengthFilter(200))
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = 12,
            strokeColorRes = R.color.page_section_divider
        )
    }

    /**
     * Property initializers run in order, so titleView and noteInput must be declared above this
     * line because createSheetView adds them; scrimView in turn needs sheetView to exist.
     */
    private val sheetView = createSheetView()
    private val scrimBackgroundView = View(context).apply {
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        // Taps on the tinted area close the sheet with animation. The sheet itself is clickable
        // and sits above this view, so taps inside it do not reach here.
        isClickable = true
        isFocusable = true
        setOnClickListener { dismissAnimated() }
    }
    private val scrimView = FrameLayout(context).apply {
        addView(scrimBackgroundView, FrameLayout.LayoutParams(-1, -1))
        addView(sheetView)
    }

    /**
     * Set while an exit animation runs so repeated close requests are dropped; cleared in
     * showRemark and in the dismiss listener.
     */
    private var isClosing = false
    /**
     * Replaced on each showRemark and reset to a no-op on dismiss, so a later save cannot reach a
     * previous caller's callback.
     */
    private var submitAction: (String) -> Unit = {}

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        // The window fills the screen, so outside touches are handled by the scrim view instead;
        // back presses arrive through the overridden cancel.
        setCanceledOnTouchOutside(false)
        setContentView(scrimView)
        window?.let { dialogWindow ->
            dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The scrim view draws its own tint, so the system dim would darken the screen twice.
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialogWindow.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            dialogWindow.configureBottomSheetSafeArea(scrimView, sheetView, dp(SHEET_BOTTOM_PADDING_DP))
        }
        // Runs for both the animated close and the direct dismiss() in showRemark.
        setOnDismissListener {
            submitAction = {}
            isClosing = false
            noteInput.clearFocus()
            onBottomSafeAreaVisibilityChanged(false)
        }
    }

    fun showRemark(date: LocalDate, initialRemark: String, onSubmit: (String) -> Unit) {
        // A reopen while visible closes at once without animation, so the dismiss listener clears
        // the old callback before the new one is stored below.
        if (isShowing) {
            dismiss()
        }

        titleView.text = context.getString(
            R.string.job_management_employee_calendar_remark_sheet_title,
            date.year,
            date.monthValue,
            date.dayOfMonth
        )
        noteInput.setText(initialRemark)
        // Places the caret after the existing text, e.g. a remark of "Late" puts it at index 4;
        // null text falls back to 0.
        noteInput.setSelection(noteInput.text?.length ?: 0)
        noteInput.error = null
        submitAction = onSubmit
        sheetView.contentDescription = titleView.text

        // Sheet height is half the display, e.g. 2400 px gives 1200 px. The sheet starts
        // translated by that same amount, so it begins fully below the bottom edge and
        // animateEntrance slides it to 0.
        val targetHeight = context.resources.displayMetrics.heightPixels / 2
        sheetView.layoutParams = FrameLayout.LayoutParams(-1, targetHeight, Gravity.BOTTOM)
        isClosing = false
        scrimBackgroundView.alpha = 0f
        sheetView.translationY = targetHeight.toFloat()

        super.show()
        window?.applyBottomSheetStatusBarStyle()
        onBottomSafeAreaVisibilityChanged(true)
        // Applied after show so the window spans the whole screen and the scrim covers everything
        // behind the sheet.
        window?.apply {
            setLayout(-1, -1)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
        }
        // Posted so the animation starts after the first layout pass; animateEntrance skips it if
        // the sheet was closed in the meantime.
        scrimView.post { animateEntrance() }
    }

    /**
     * Routes back-press cancellation through the same animated close as the buttons.
     */
    override fun cancel() {
        dismissAnimated()
    }

    private fun createSheetView(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(10), dp(20), dp(18))
            elevation = dp(12).toFloat()
            isClickable = true
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left,
                // so only the two top corners are rounded by 22 dp.
                cornerRadii = floatArrayOf(
                    dp(22).toFloat(), dp(22).toFloat(),
                    dp(22).toFloat(), dp(22).toFloat(),
                    0f, 0f,
                    0f, 0f
                )
                setColor(context.getColor(R.color.card_background))
            }

            // A 42 by 4 dp rounded bar centred at the top of the sheet.
            addView(View(context).apply {
                background = BusinessVisualStyle.createSurface(
                    context = context,
                    fillColorRes = R.color.dialog_secondary_border,
                    cornerRadiusDp = 2
                )
            }, LinearLayout.LayoutParams(dp(42), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })

            addView(titleView, withTopMargin(matchWidthWrapHeightParams(), dp(14)))
            addView(TextView(context).apply {
                setText(R.string.job_management_employee_calendar_remark_shared_help)
                textSize = 13f
                setTextColor(context.getColor(R.color.accent))
                setPadding(dp(10), dp(8), dp(10), dp(8))
                background = BusinessVisualStyle.createSurface(
                    context = context,
                    fillColorRes = R.color.message_info_background,
                    cornerRadiusDp = 10,
                    strokeColorRes = R.color.message_info_border
                )
            }, withTopMargin(matchWidthWrapHeightParams(), dp(16)))
            addView(TextView(context).apply {
                setText(R.string.job_management_employee_calendar_remark_label)
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.primary_text))
            }, withTopMargin(matchWidthWrapHeightParams(), dp(18)))
            addView(
                noteInput,
                LinearLayout.LayoutParams(-1, dp(NOTE_INPUT_HEIGHT_DP)).apply {
                    topMargin = dp(8)
                }
            )
            // The weighted Space takes all leftover height in the fixed-height sheet, pushing the
            // button row to the bottom.
            addView(
                Space(context),
                LinearLayout.LayoutParams(1, 0, 1f)
            )
            addView(createButtonRow(), withTopMargin(matchWidthWrapHeightParams(), dp(12)))
        }
    }

    private fun createButtonRow(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                DialogVisualStyle.createActionButton(
                    context = context,
                    textRes = R.string.action_cancel,
                    colorRes = R.color.accent,
                    primary = false
                ) { dismissAnimated() },
                LinearLayout.LayoutParams(0, dp(ACTION_HEIGHT_DP), 1f)
            )
            addView(
                DialogVisualStyle.createActionButton(
                    context = context,
                    textRes = R.string.action_save,
                    colorRes = R.color.accent,
                    primary = true
                ) {
                    submitRemark()
                },
                LinearLayout.LayoutParams(0, dp(ACTION_HEIGHT_DP), 1f).apply {
                    marginStart = dp(12)
                }
            )
        }
    }

    private fun submitRemark() {
        // Captured before closing so the callback current at tap time is the one invoked,
        // regardless of the dismiss listener resetting submitAction.
        val submittedAction = submitAction
        // Null text becomes an empty string, and whitespace-only input is submitted as an empty
        // string.
        val remark = noteInput.text?.toString().orEmpty().trim()
        dismissAnimated {
            submittedAction(remark)
        }
    }

    private fun animateEntrance() {
        if (!isShowing || isClosing) {
            return
        }
        scrimBackgroundView.animate()
            .alpha(1f)
            .setDuration(180L)
            .start()
        sheetView.animate()
            .translationY(0f)
            .setDuration(260L)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private fun dismissAnimated(afterDismiss: () -> Unit = {}) {
        // When the dialog is not visible, afterDismiss runs immediately with no animation.
        if (!isShowing) {
            afterDismiss()
            return
        }
        // A request that arrives during an exit animation returns without running its own
        // afterDismiss.
        if (isClosing) {
            return
        }
        isClosing = true
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(
            noteInput.windowToken,
            0
        )
        scrimBackgroundView.animate()
            .alpha(0f)
            .setDuration(160L)
            .start()
        // Moves the sheet down by its own measured height so it ends fully off screen; the scrim
        // fades slightly faster (160 ms against 220 ms).
        sheetView.animate()
            .translationY(sheetView.height.toFloat())
            .setDuration(220L)
            .withEndAction {
                // The real dismissal happens only here, after the slide finishes. The dismiss
                // listener is triggered by it, and the caller's afterDismiss follows.
                super.dismiss()
                afterDismiss()
            }
            .start()
    }

    private companion object {
        /**
         * Sizes in dp, converted with dp() where used: button height, sheet bottom padding for the
         * safe area, and the fixed text field height.
         */
        const val ACTION_HEIGHT_DP = 46
        const val SHEET_BOTTOM_PADDING_DP = 18
        const val NOTE_INPUT_HEIGHT_DP = 110
    }
}
