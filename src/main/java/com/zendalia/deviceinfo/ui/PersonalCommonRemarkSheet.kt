/*
 * Bottom-sheet dialog for adding or editing one common remark, with a multi-line input, an error
 * line, and cancel and confirm buttons over a full-window translucent backdrop. Confirm hands the
 * text to onSave and leaves the outcome to the caller. The caller then drives the sheet through
 * setBusy, showPending and showFailure. A saving flag blocks repeated saves and backdrop dismissal
 * in between. resize recomputes the sheet layout whenever the window size or keyboard height
 * changes, but only after open has shown the dialog and the root has been laid out.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R

internal class PersonalCommonRemarkSheet(
    context: Context,
    initial: String?,
    title: String? = null,
    private val onSave: (String) -> Unit
) : Dialog(context) {
    val input = EditText(context).apply {
        tag = "common.remark.input"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        gravity = Gravity.TOP
        textSize = 16f
        minLines = 3
        setText(initial.orEmpty())
        hint = "填写常用备注，最多300字"
        setTextColor(context.getColor(R.color.primary_text))
        setPadding(context.dp(12), context.dp(10), context.dp(12), context.dp(10))
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = 6,
            strokeColorRes = R.color.delivery_card_border
        )
    }
    /**
     * Starts empty; only showPending and showFailure fill it.
     */
    private val error = createAuthText(context, "", 13f, R.color.action_stop).apply {
        tag = "common.remark.error"
    }
    private val confirm = DialogVisualStyle.createActionButton(
        context,
        R.string.personal_common_settings_confirm,
        R.color.accent,
        primary = true
    ) {
        // Ignored while saving is set, so taps during a save never reach onSave.
        if (!saving) onSave(input.text.toString())
    }.apply { tag = "common.remark.confirm" }
    private val cancel = DialogVisualStyle.createActionButton(
        context,
        R.string.action_cancel,
        R.color.accent,
        primary = false
    ) {
        dismiss()
    }.apply { tag = "common.remark.cancel" }
    private val form = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(input, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        addView(error)
    }
    private val scroll = FocusedInputAwareScrollView(context).apply { addView(form) }
    /**
     * Read by the confirm and backdrop click handlers; written only by setBusy.
     */
    private var saving = false
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Being clickable, the panel consumes taps inside itself, so they never reach the
        // backdrop's cancel listener.
        isClickable = true
        setPadding(context.dp(20), context.dp(18), context.dp(20), context.dp(18))
        background = BusinessVisualStyle.createBottomSheetBackground(context, 24)
        // An explicit title wins. Otherwise a null initial gives the add title, and any non-null
        // value, even an empty one, gives the edit title.
        addView(createAuthText(
            context = context,
            text = title ?: if (initial == null) "添加常用备注" else "修改常用备注",
            sizeSp = 20f,
            colorRes = R.color.primary_text
        ))
        addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = context.dp(16) })
        addView(LinearLayout(context).apply {
            addView(cancel, LinearLayout.LayoutParams(
                0,
                context.dp(50),
                1f
            ).apply { marginEnd = context.dp(12) })
            addView(
                confirm,
                LinearLayout.LayoutParams(0, context.dp(50), 1f)
            )
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = context.dp(12) })
    }
    private val root = FrameLayout(context).apply {
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        // Tapping outside the panel cancels unless a save is running.
        setOnClickListener { if (!saving) cancel() }
        addView(panel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        ))
    }
    /**
     * Latest keyboard height reported by the safe-area callback, fed into every resize.
     */
    private var ime = 0

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        // The full-window root handles outside taps itself, so the dialog's own outside-cancel is
        // turned off.
        setCanceledOnTouchOutside(false)
        window?.let { bottomSheet ->
            bottomSheet.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            bottomSheet.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // With ADJUST_NOTHING the window does not move for the keyboard. Instead, the keyboard
            // height arrives through onImeChanged, and resize lays the sheet out around it.
            bottomSheet.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            bottomSheet.configureBottomSheetSafeArea(
                rootView = root,
                sheetView = panel,
                baseBottomPadding = context.dp(18),
                onInputMethodBottomInsetChanged = { value ->
                    ime = value
                    resize()
                }
            )
        }
        // Only width or height changes trigger resize; a pure move does not.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resize()
        }
    }

    fun open() {
        show()
        // Set after show so the dialog window fills the screen and the root can act as the
        // backdrop.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.applyBottomSheetStatusBarStyle()
        // Posted so it runs after the first layout, when root.width is non-zero; a direct call
        // here would be skipped.
        root.post { resize() }
    }

    /**
     * Locks or unlocks the input, both buttons and back-button cancelling together; showFailure
     * turns it back off.
     */
    fun setBusy(value: Boolean) {
        saving = value
        input.isEnabled = !value
        confirm.isEnabled = !value
        cancel.isEnabled = !value
        setCancelable(!value)
    }

    /**
     * Leaves the saving flag and the confirm button's enabled state unchanged. Only the input is
     * locked, and the confirm label and error message change; the layout is then recomputed.
     */
    fun showPending() {
        input.isEnabled = false
        confirm.text = "核实保存"
        error.text = "保存结果待核实，请再次点击核实保存"
        resize()
    }

    fun showFailure(message: String) {
        setBusy(false)
        error.text = message
        // Re-run because the new message can change the form's height.
        resize()
    }

    private fun resize() {
        // Skipped before the dialog is shown or laid out; the call posted by open covers the first
        // pass.
        if (isShowing && root.width > 0) {
            applyAdaptiveInputBottomSheetLayout(
                rootView = root,
                sheetView = panel,
                formScrollView = scroll,
                topClearance = context.dp(18),
                inputMethodBottomInset = ime
            )
        }
    }
}
