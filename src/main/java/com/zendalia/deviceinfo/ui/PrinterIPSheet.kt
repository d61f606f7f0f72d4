/*
 * Shows a bottom-sheet dialog where the user types a printer IP address, checks it, and passes the
 * canonical form to the connect callback. The caller drives the connection: it calls setBusy(true)
 * while connecting and showFailure if it fails. The busy state locks the input and buttons and
 * blocks cancelling. The resize method re-applies the sheet layout whenever the keyboard inset,
 * the root size or the error text changes. The closed callback fires on every dismissal.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.printer.LanPrinterProtocol

class PrinterIPSheet(
    context: Context,
    initialIP: String,
    private val connect: (String) -> Unit,
    private val closed: () -> Unit
) : Dialog(context) {
    private val input = EditText(context).apply {
        tag = "printer.ip"; setText(initialIP); hint = context.getString(R.string.printer_ip_hint)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        setSingleLine(true); textSize = 18f; setTextColor(context.getColor(R.color.primary_text))
        setPadding(context.dp(12), 0, context.dp(12), 0)
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = 12,
            strokeColorRes = R.color.delivery_card_border
        )
    }
    /**
     * Starts empty; only showFailure fills it.
     */
    private val error = context.createAuthText("", 13f, R.color.action_stop)
    private val confirm = DialogVisualStyle.createActionButton(context, R.string.printer_connect, R.color.accent, true) { submit() }
    private val cancel = DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) { dismiss() }
    private val form = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(context.createAuthText(context.getString(R.string.printer_ip_label), 14f, R.color.primary_text))
        addView(input, LinearLayout.LayoutParams(-1, context.dp(50)).apply { topMargin = context.dp(6) })
        addView(error, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(6) })
    }
    private val scroll = FocusedInputAwareScrollView(context).apply { addView(form) }
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Consumes taps on the panel so they don't reach the root's click listener, which cancels
        // the sheet.
        isClickable = true
        setPadding(context.dp(20), context.dp(18), context.dp(20), context.dp(18))
        background = BusinessVisualStyle.createBottomSheetBackground(context, 24)
        addView(context.createAuthText(context.getString(R.string.printer_manual_title), 21f, R.color.primary_text))
        addView(
            context.createAuthText(context.getString(R.string.printer_manual_notice), 13f, R.color.secondary_text),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(8); bottomMargin = context.dp(18) }
        )
        addView(scroll)
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(cancel, LinearLayout.LayoutParams(0, context.dp(50), 1f).apply { marginEnd = context.dp(12) })
                addView(confirm, LinearLayout.LayoutParams(0, context.dp(50), 1f))
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(16) }
        )
    }
    private val root = FrameLayout(context).apply {
        // Translucent backdrop drawn by the root itself, since the window's own dim is cleared in
        // init.
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        // Taps outside the panel go through the overridden cancel, so they are ignored while busy.
        setOnClickListener { this@PrinterIPSheet.cancel() }
        addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }
    /**
     * While true, cancel requests are dropped and the controls stay disabled.
     */
    private var busy = false
    /**
     * Latest keyboard inset from configureBottomSheetSafeArea, passed to the layout on every
     * resize.
     */
    private var ime = 0

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        confirm.tag = "printer.ip.connect"
        cancel.tag = "printer.ip.cancel"
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The window does not react to the keyboard by itself; the ime value drives the layout
            // through resize instead.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            configureBottomSheetSafeArea(root, panel, context.dp(18)) {
                ime = it
                resize()
            }
        }
        // Re-apply the sheet layout only when the root's size actually changes
        root.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
            if (r - l != orr - ol || b - t != ob - ot) resize()
        }
        setOnDismissListener { closed() }
    }

    fun open() {
        show()
        // Makes the window full-screen so the root and its backdrop cover the whole display.
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.applyBottomSheetStatusBarStyle()
        // Posted so it runs after the first layout pass, when the root has a non-zero width and
        // the guard in resize passes.
        root.post(::resize)
    }

    private fun submit() {
        // A null result means the text is not a valid IP. connect only ever receives this
        // canonical string, never the raw text.
        val canonical = LanPrinterProtocol.canonicalIP(input.text.toString())
        if (canonical == null) {
            showFailure(context.getString(R.string.printer_ip_invalid))
            input.requestFocus()
            return
        }
        // Does not set busy itself; the caller must call setBusy(true) if it starts a connection.
        connect(canonical)
    }

    fun setBusy(value: Boolean) {
        busy = value
        input.isEnabled = !value
        cancel.isEnabled = !value
        confirm.isEnabled = !value
        // Disabling cancelable blocks the back key. The overridden cancel separately blocks
        // backdrop taps.
        setCancelable(!value)
        confirm.setText(if (value) R.string.printer_connecting else R.string.printer_connect)
    }

    fun showFailure(message: String) {
        setBusy(false)
        error.text = message
        // A new error message can change the panel height, so the layout is applied again.
        resize()
    }

    private fun resize() {
        // Before show, or before the first layout, the root width is 0 and there is nothing to lay
        // out.
        if (!isShowing || root.width <= 0) return
        applyAdaptiveInputBottomSheetLayout(root, panel, scroll, context.dp(24), ime)
    }

    override fun cancel() {
        // While busy, cancel requests are ignored. dismiss() is not overridden, so it still closes
        // the sheet.
        if (!busy) super.cancel()
    }
}
