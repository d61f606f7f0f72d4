/*
 * Shows a bottom-sheet dialog for editing a one-off remark of at most 300 code points, with cancel
 * and save buttons. open() loads the text and a save callback. submit() trims the text, locks the
 * form through setBusy and waits for the callback's Result. On success it closes the sheet;
 * otherwise it shows the error. The resize runnable refits the panel whenever the root size or the
 * reported inset changes, and visibility is reported to onBottomSafeAreaVisibilityChanged on open
 * and on dismiss.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.PendingCustomerMode

/** 本次业务备注半屏；保存进行中不可关闭，保存失败时在表单内显示错误。 */
internal class DeliveryTaskRemarkSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val mode: PendingCustomerMode = PendingCustomerMode.DELIVERY,
) : Dialog(context) {
    private val input = EditText(context).apply {
        hint = "请输入本次${mode.business}备注"
        textSize = 15f
        minLines = 3
        maxLines = 6
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        // 按码点计数，超过 300 时拒绝本次输入
        filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            val next = StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()).toString()
            // Builds the text the edit would produce. Pasting 2 characters into 299 gives 301, so
            // the whole paste is dropped, not trimmed, by returning the replaced span unchanged.
            if (next.codePointCount(0, next.length) <= 300) null
            else dest.subSequence(dstart, dend)
        })
        tag = "${mode.key}.remark.input"
        setPadding(context.dp(10), context.dp(10), context.dp(10), context.dp(10))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 5, R.color.delivery_card_border)
    }
    private val error = context.customerText("", 13f).apply { setTextColor(context.getColor(R.color.action_stop)) }
    /**
     * Holds the callback given to open(); it does nothing until then.
     */
    private var saveAction: (String, (Result<Unit>) -> Unit) -> Unit = { _, _ -> }
    private var busy = false
    /**
     * Ignored while a save is pending.
     */
    private val cancel = DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) { if (!busy) dismiss() }
    private val save = DialogVisualStyle.createActionButton(context, R.string.action_save, R.color.accent, true) { submit() }
    private val form = FocusedInputAwareScrollView(context).apply {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(error)
            addView(context.customerText("最多300字，仅用于本次${mode.business}", 12f))
        })
    }
    private var ime = 0
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(context.dp(20), context.dp(18), context.dp(20), context.dp(16))
        background = BusinessVisualStyle.createBottomSheetBackground(context, 20)
        // Consumes taps so they do not reach root's dismiss listener behind the panel.
        isClickable = true
        addView(context.customerText("本次${mode.business}备注", 20f, bold = true))
        addView(form, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = context.dp(12) })
        addView(LinearLayout(context).apply {
            addView(cancel, LinearLayout.LayoutParams(0, context.dp(46), 1f))
            addView(save, LinearLayout.LayoutParams(0, context.dp(46), 1f).apply { marginStart = context.dp(12) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = context.dp(12) })
    }
    private val root = FrameLayout(context).apply {
        addView(panel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        ))
        // Taps on the transparent area above the panel close the sheet unless a save is running.
        setOnClickListener { if (!busy) dismiss() }
    }
    /**
     * Refits panel and form using the latest ime value, and is skipped once the dialog is no
     * longer showing.
     */
    private val resize = Runnable { if (isShowing) applyAdaptiveInputBottomSheetLayout(root, panel, form, context.dp(32), ime) }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // Stores the reported value in ime and queues a refit.
            configureBottomSheetSafeArea(root, panel, context.dp(16)) { ime = it; root.post(resize) }
        }
        root.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or2, ob ->
            if (r - l != or2 - ol || b - t != ob - ot) { root.removeCallbacks(resize); root.post(resize) }
        }
        // Drops any queued refit and reports false, pairing with the true sent by open().
        setOnDismissListener { root.removeCallbacks(resize); onBottomSafeAreaVisibilityChanged(false) }
        save.tag = "${mode.key}.remark.save"
        cancel.tag = "${mode.key}.remark.cancel"
    }

    /**
     * Resets the text, error and busy state on every call, so the dialog can be reused. The window
     * is sized and styled after show().
     */
    fun open(initial: String, save: (String, (Result<Unit>) -> Unit) -> Unit) {
        input.setText(initial)
        error.text = ""
        saveAction = save
        setBusy(false)
        show()
        onBottomSafeAreaVisibilityChanged(true)
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            applyBottomSheetStatusBarStyle()
        }
        root.requestApplyInsets()
        root.post(resize)
    }

    private fun submit() {
        if (busy) return
        // Counts code points of the trimmed text, the same unit the input filter uses.
        val value = input.text.toString().trim()
        if (value.codePointCount(0, value.length) > 300) {
            error.text = "备注最多300字"
            return
        }
        setBusy(true)
        error.text = ""
        saveAction(value) { result ->
            if (!isShowing) return@saveAction
            setBusy(false)
            // Success closes the sheet. Failure keeps the text, shows the message or a fallback,
            // and refits because the error line changes height.
            result.fold({ dismiss() }, {
                error.text = it.message ?: "备注保存失败，请重试"
                root.post(resize)
            })
        }
    }

    /**
     * Locks editing, both buttons, back-key cancel and outside-touch cancel together while a save
     * is pending.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        input.isEnabled = !value
        save.isEnabled = !value
        cancel.isEnabled = !value
        setCancelable(!value)
        setCanceledOnTouchOutside(!value)
    }
}
