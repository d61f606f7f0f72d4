/*
 * Shows a full-screen dialog with a bottom panel that lists saved printers as radio options, so
 * the user can pick the printer for the current task. The current choice starts as currentIP, and
 * each tap updates it. bind() then repaints every option's checked state and background. Confirm
 * passes the chosen IP to select and dismisses the sheet. With no printers saved, confirm
 * dismisses and calls manage instead. Every way of dismissing, including tapping outside the
 * panel, ends in closed. Callers use open() rather than show(), so the window fills the screen and
 * the panel is sized after layout.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.printer.SavedPrinter

internal class TaskPrinterSheet(
    context: Context,
    printers: List<SavedPrinter>,
    currentIP: String?,
    private val select: (String) -> Unit,
    private val manage: () -> Unit,
    closed: () -> Unit
) : Dialog(context) {
    /**
     * Options are keyed by IP in insertion order. If two printers share an IP, both buttons are
     * still added, but only the later one stays in the map for bind to update.
     */
    private val options = linkedMapOf<String, RadioButton>()
    /**
     * Sits below the options. It is cleared when an option is tapped and filled when confirming
     * fails.
     */
    private val error = context.createAuthText("", 13f, R.color.action_stop)
    private val form = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val scroll = FocusedInputAwareScrollView(context).apply {
        addView(form)
    }
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Being clickable makes the panel consume taps, so only taps on the dimmed area outside
        // reach root and cancel the sheet.
        isClickable = true
        setPadding(context.dp(20), context.dp(18), context.dp(20), context.dp(18))
        background = BusinessVisualStyle.createBottomSheetBackground(context, 24)
        addView(context.createAuthText("选择打印机", 21f, R.color.primary_text))
        addView(context.createAuthText("用于本次任务打印", 13f, R.color.secondary_text), LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = context.dp(8)
            bottomMargin = context.dp(16)
        })
        addView(scroll)
    }
    private val root = FrameLayout(context).apply {
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        setOnClickListener { cancel() }
        addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }
    /**
     * This can be null or an IP that no option has. In that case nothing is checked, and
     * confirming with null shows the error from requireNotNull.
     */
    private var choice = currentIP

    init {
        for (printer in printers) {
            val option = RadioButton(context).apply {
                text = "${printer.name}\n${printer.ip} · ${printer.paperWidthMm} mm"
                textSize = 15f
                minHeight = context.dp(72)
                tag = "task.printer.${printer.ip}"
                maxLines = 3
                setTextColor(context.getColor(R.color.primary_text))
                setPadding(context.dp(12), context.dp(8), context.dp(12), context.dp(8))
                buttonTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
                setOnClickListener {
                    choice = printer.ip
                    this@TaskPrinterSheet.error.text = ""
                    bind()
                }
            }
            options[printer.ip] = option
            form.addView(option, LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = context.dp(10)
            })
        }
        if (printers.isEmpty()) {
            form.addView(context.createAuthText("尚未保存打印机，请先添加打印机", 15f, R.color.secondary_text))
        }
        form.addView(error)
        val cancelButton = DialogVisualStyle.createActionButton(
            context,
            R.string.action_cancel,
            R.color.accent,
            false
        ) { dismiss() }.apply { tag = "task.printer.cancel" }
        val confirmButton = DialogVisualStyle.createActionButton(
            context,
            R.string.action_save,
            R.color.accent,
            true
        ) {
            try {
                if (printers.isEmpty()) {
                    dismiss()
                    manage()
                } else {
                    // select runs before dismiss, so if select throws, the sheet stays open and
                    // shows the exception message. A null choice throws here with the prompt text.
                    select(requireNotNull(choice) { "请选择打印机" })
                    dismiss()
                }
            } catch (e: Exception) {
                error.text = e.message ?: "打印机无法使用，请重新选择"
                // The error text changes the panel height, so the layout is recomputed.
                resize()
            }
        }.apply {
            // This replaces the label from the resource passed above. It reads as adding a printer
            // when the list is empty.
            text = if (printers.isEmpty()) "添加打印机" else "确定"
            tag = "task.printer.confirm"
        }
        panel.addView(LinearLayout(context).apply {
            addView(cancelButton, LinearLayout.LayoutParams(0, context.dp(50), 1f).apply {
                marginEnd = context.dp(12)
            })
            addView(confirmButton, LinearLayout.LayoutParams(0, context.dp(50), 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(16) })
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // root paints its own translucent backdrop, so the window's default dimming is turned
            // off.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            configureBottomSheetSafeArea(root, panel, context.dp(18)) { resize() }
        }
        // Resizing only on a real size change keeps the relayout that resize causes from
        // triggering it again.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                resize()
            }
        }
        setOnDismissListener { closed() }
        // Marks the option matching currentIP before the sheet is first shown.
        bind()
    }

    fun open() {
        show()
        // The window layout is set after show() so the full-screen size applies to the live
        // window.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.applyBottomSheetStatusBarStyle()
        // The resize is posted because resize does nothing until root has a measured width.
        root.post { resize() }
    }

    private fun bind() {
        options.forEach { (ip, option) ->
            option.isChecked = choice == ip
            option.background = BusinessVisualStyle.createSurface(
                context,
                if (choice == ip) R.color.message_info_background else R.color.card_background,
                10,
                if (choice == ip) R.color.accent else R.color.delivery_card_border
            )
        }
    }

    private fun resize() {
        if (!isShowing || root.width <= 0) return
        root.applyAdaptiveInputBottomSheetLayout(panel, scroll, context.dp(24), 0)
    }
}
