/*
 * Bottom sheet for editing one printed field: the shop name, the footer or the print-time format.
 * A receipt preview under the editor follows every keystroke and choice, with the current logo at
 * the selected printer's paper width. Saving validates the whole content first and hands only a
 * valid copy to `save`; the caller then calls setBusy while saving and showFailure on error, as
 * with the printer's other sheets.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.printer.PrinterContentField
import com.zendalia.deviceinfo.printer.PrinterLogoSettings
import com.zendalia.deviceinfo.printer.PrinterPrintContent
import com.zendalia.deviceinfo.printer.PrinterTimeFormat

class PrinterContentSheet(
    context: Context,
    content: PrinterPrintContent,
    private val field: PrinterContentField,
    private val save: (PrinterPrintContent) -> Unit
) : Dialog(context) {
    /** The content as edited so far; only the sheet's own field changes. */
    private var draft = content
    private val preview = PrinterReceiptView(context)
    private val error = context.createAuthText("", 13f, R.color.action_stop)
    private val input = EditText(context).apply {
        tag = "printer.content.input"
        inputType = InputType.TYPE_CLASS_TEXT
        isSingleLine = true
        textSize = 17f
        setTextColor(context.getColor(R.color.primary_text))
        setPadding(context.dp(12), 0, context.dp(12), 0)
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 10, R.color.delivery_card_border)
        hint = if (field == PrinterContentField.SHOP) "最多24字" else "最多60字"
        setText(if (field == PrinterContentField.SHOP) content.shopName else content.footer)
    }
    private val formats = linkedMapOf<PrinterTimeFormat, RadioButton>()
    private val form = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val scroll = FocusedInputAwareScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        addView(form)
    }
    private val confirm = DialogVisualStyle.createActionButton(context, R.string.action_save, R.color.accent, true) { submit() }
    private val cancelButton = DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) { dismiss() }
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Consumes taps so they never reach the scrim's cancel.
        isClickable = true
        setPadding(context.dp(20), context.dp(18), context.dp(20), context.dp(18))
        background = BusinessVisualStyle.createBottomSheetBackground(context, 24)
        addView(context.createAuthText(title(), 21f, R.color.primary_text))
        addView(
            context.createAuthText("修改后将用于测试打印和任务小票", 13f, R.color.secondary_text),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(8); bottomMargin = context.dp(14) }
        )
        addView(scroll)
        addView(
            LinearLayout(context).apply {
                addView(cancelButton, LinearLayout.LayoutParams(0, context.dp(50), 1f).apply { marginEnd = context.dp(12) })
                addView(confirm, LinearLayout.LayoutParams(0, context.dp(50), 1f))
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(16) }
        )
    }
    private val root = FrameLayout(context).apply {
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        setOnClickListener { cancel() }
        addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }
    private var busy = false
    private var ime = 0

    init {
        if (field == PrinterContentField.TIME) {
            PrinterTimeFormat.entries.forEach { format ->
                val option = RadioButton(context).apply {
                    text = format.example()
                    textSize = 15f
                    minHeight = context.dp(52)
                    tag = "printer.content.time.${format.name}"
                    buttonTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
                    setTextColor(context.getColor(R.color.primary_text))
                    setOnClickListener { update(draft.copy(timeFormat = format)) }
                }
                formats[format] = option
                form.addView(option, LinearLayout.LayoutParams(-1, -2))
            }
        } else {
            form.addView(input, LinearLayout.LayoutParams(-1, context.dp(50)))
            input.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    val text = editable?.toString().orEmpty()
                    update(if (field == PrinterContentField.SHOP) draft.copy(shopName = text) else draft.copy(footer = text))
                }
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            })
        }
        form.addView(error, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(6) })
        form.addView(
            preview,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.dp(14)
                gravity = Gravity.CENTER_HORIZONTAL
            }
        )
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        confirm.tag = "printer.content.save"
        cancelButton.tag = "printer.content.cancel"
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            configureBottomSheetSafeArea(root, panel, context.dp(18)) {
                ime = it
                resize()
            }
        }
        root.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
            if (r - l != orr - ol || b - t != ob - ot) resize()
        }
        update(draft)
    }

    fun open() {
        show()
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.applyBottomSheetStatusBarStyle()
        root.post(::resize)
    }

    /** Shows the current logo in the preview at the given paper width. */
    fun renderLogo(value: PrinterLogoSettings, image: Bitmap?, paperWidthMm: Int) {
        preview.renderPaper(paperWidthMm)
        preview.renderLogo(value, image)
        preview.render(draft)
    }

    fun setBusy(value: Boolean) {
        busy = value
        input.isEnabled = !value
        formats.values.forEach { it.isEnabled = !value }
        confirm.isEnabled = !value
        cancelButton.isEnabled = !value
        setCancelable(!value)
    }

    fun showFailure(message: String) {
        setBusy(false)
        error.text = message
        resize()
    }

    override fun cancel() {
        if (!busy) super.cancel()
    }

    private fun update(value: PrinterPrintContent) {
        draft = value
        error.text = ""
        formats.forEach { (format, option) -> option.isChecked = format == value.timeFormat }
        preview.render(value)
        root.post(::resize)
    }

    /** Only a content that passes validated() is handed on; its message is shown otherwise. */
    private fun submit() {
        if (busy) return
        val valid = try {
            draft.validated()
        } catch (exception: IllegalArgumentException) {
            showFailure(exception.message.orEmpty())
            return
        }
        save(valid)
    }

    private fun title() = when (field) {
        PrinterContentField.SHOP -> "店铺名称"
        PrinterContentField.FOOTER -> "页脚文字"
        PrinterContentField.TIME -> "打印时间格式"
    }

    private fun resize() {
        if (!isShowing || root.width <= 0) return
        applyAdaptiveInputBottomSheetLayout(root, panel, scroll, context.dp(24), ime)
    }
}
