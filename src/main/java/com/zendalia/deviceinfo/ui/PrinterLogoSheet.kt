/*
 * Shows a bottom-sheet dialog for editing printer logo settings: whether a logo prints, whether it
 * uses the brand image or a custom image, its printed width and height in millimetres, and an
 * aspect-ratio lock. Every edit replaces the immutable `value` with a modified copy and calls
 * refresh, which redraws the source buttons, the status text and a receipt preview built by the
 * `preview` callback. Picking and saving are left to the caller: `pick` requests an image, the
 * caller returns its bytes through selected, and `save` receives the settings plus any new bytes.
 * The caller brackets a save with setBusy and reports errors through showFailure, and cancel is
 * ignored while a save is in progress.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.printer.PrinterLogoSettings
import com.zendalia.deviceinfo.printer.PrinterPrintContent

internal class PrinterLogoSheet(
    context: Context,
    initial: PrinterLogoSettings,
    private val content: PrinterPrintContent,
    private val preview: (PrinterLogoSettings, ByteArray?) -> Bitmap,
    private val pick: () -> Unit,
    private val save: (PrinterLogoSettings, ByteArray?) -> Unit,
    private val paperWidthMm: Int = 58
) : Dialog(context) {
    /**
     * Working copy of the settings, replaced through copy() on each accepted edit and passed to
     * both preview and save.
     */
    private var value = initial
    /**
     * Bytes of a newly picked image that has not been saved yet; null means custom mode falls back
     * to the stored fileKey.
     */
    private var candidate: ByteArray? = null
    /**
     * Raised while code writes into the size fields, so their listeners skip that programmatic
     * change instead of treating it as user input.
     */
    private var binding = false
    /**
     * Height-to-width ratio kept while the lock is on; taken when the lock is turned on or an
     * image is picked, so intermediate typed values do not change it.
     */
    private var aspect = initial.heightMm.toDouble() / initial.widthMm
    private val width = field("printer.logo.width", initial.widthMm)
    private val height = field("printer.logo.height", initial.heightMm)
    private val lock = Switch(context)
    private val enabled = Switch(context)
    private val brand = button("默认管家", "printer.logo.brand") { source("BRAND") }
    private val custom = button("自定义图片", "printer.logo.custom") {
        // With neither a fresh image nor a stored fileKey there is nothing custom to show, so the
        // tap opens the picker instead; selected then switches the source.
        if (candidate != null || value.fileKey.isNotEmpty()) {
            source("CUSTOM")
        } else {
            pick()
        }
    }
    private val choose = button("选择 / 更换图片", "printer.logo.choose", pick)
    private val error = createAuthText(context, "", 13f, R.color.action_stop)
    private val status = createAuthText(context, "", 12f, R.color.secondary_text)
    private val receipt = PrinterReceiptView(context)
    private val confirm = DialogVisualStyle.createActionButton(
        context,
        R.string.printer_preferences_save,
        R.color.accent,
        true
    ) { submit() }
    private val cancel = DialogVisualStyle.createActionButton(
        context,
        R.string.action_cancel,
        R.color.accent,
        false
    ) { dismiss() }
    private val form = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val scroll = FocusedInputAwareScrollView(context).apply { addView(form) }
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Consumes taps inside the panel so they never reach the root's click listener, which
        // would cancel the sheet.
        isClickable = true
        setPadding(context.dp(20), context.dp(18), context.dp(20), context.dp(18))
        background = BusinessVisualStyle.createBottomSheetBackground(context, 24)
        addView(createAuthText(context, "品牌 Logo", 21f, R.color.primary_text))
        addView(scroll, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(12) })
        addView(LinearLayout(context).apply {
            addView(cancel, LinearLayout.LayoutParams(0, context.dp(50), 1f).apply {
                marginEnd = context.dp(12)
            })
            addView(confirm, LinearLayout.LayoutParams(0, context.dp(50), 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(16) })
    }
    private val root = FrameLayout(context).apply {
        // Semi-transparent scrim drawn by the root itself; tapping it calls cancel, which does
        // nothing while saving.
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        setOnClickListener { cancel() }
        addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }
    /**
     * Keyboard inset reported by the safe-area callback; resize passes it on so the panel is laid
     * out above the keyboard.
     */
    private var ime = 0
    /**
     * True between setBusy(true) and setBusy(false); while set, submit and cancel return without
     * acting.
     */
    private var saving = false

    init {
        form.addView(row("打印品牌 Logo", enabled))
        enabled.tag = "printer.logo.sheet.enabled"
        enabled.isChecked = value.enabled
        enabled.setOnCheckedChangeListener { _, checked ->
            if (!binding) {
                value = value.copy(enabled = checked)
                refresh()
            }
        }
        form.addView(LinearLayout(context).apply {
            addView(brand, LinearLayout.LayoutParams(0, context.dp(46), 1f).apply { marginEnd = context.dp(10) })
            addView(custom, LinearLayout.LayoutParams(0, context.dp(46), 1f))
        }, full(8))
        form.addView(choose, full(8))
        form.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                sizeColumn("打印宽度（mm）", this@PrinterLogoSheet.width),
                LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = context.dp(12) }
            )
            addView(sizeColumn("打印高度（mm）", this@PrinterLogoSheet.height), LinearLayout.LayoutParams(0, -2, 1f))
        }, full(14))
        lock.tag = "printer.logo.lock"
        lock.isChecked = value.aspectLocked
        lock.setOnCheckedChangeListener { _, checked ->
            if (!binding) {
                value = value.copy(aspectLocked = checked)
                if (checked) aspect = value.heightMm.toDouble() / value.widthMm
                refresh()
            }
        }
        form.addView(row("锁定长宽比例", lock), full(6))
        form.addView(
            createAuthText(
                context,
                "放在店铺名称上方；大图自动压缩并同步。宽度超过48mm时按小票宽度等比缩小。",
                12f,
                R.color.secondary_text
            ),
            full(6)
        )
        form.addView(status, full(6))
        form.addView(error, full(5))
        form.addView(receipt, full(14))
        // Both fields share one handler, and the flag says which side was typed so the other can
        // be derived under the lock.
        width.afterTextChanged { resizeDimension(true) }
        height.afterTextChanged { resizeDimension(false) }
        confirm.tag = "printer.logo.save"
        cancel.tag = "printer.logo.cancel"
        receipt.render(content)
        // Must come before setContentView, since a window feature cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The root already draws its own scrim, and the keyboard is handled through the inset
            // callback rather than by resizing the window.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            configureBottomSheetSafeArea(root, panel, context.dp(18)) {
                ime = it
                resize()
            }
        }
        // Recomputes the layout only when the root's size really changes, not on every layout
        // pass.
        root.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) resize()
        }
        refresh()
    }

    fun open() {
        show()
        // Applied after show so the window fills the screen and the gravity-bottom panel sits at
        // the screen's lower edge.
        window?.setLayout(-1, -1)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.applyBottomSheetStatusBarStyle()
        // Posted because the root has no width until its first layout, and resize does nothing
        // while the width is 0.
        root.post(::resize)
    }

    fun selected(bytes: ByteArray) {
        // Zeroes the previous pick's bytes before dropping the reference.
        candidate?.fill(0)
        candidate = bytes
        value = value.copy(source = "CUSTOM")
        // Reads only the image size without allocating a bitmap; if the bytes cannot be decoded,
        // outWidth stays non-positive and the height is left unchanged.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (value.aspectLocked && bounds.outWidth > 0) {
            aspect = bounds.outHeight.toDouble() / bounds.outWidth
            // Example: a 40 mm width with an 800×400 image gives 40×400/800 = 20 mm, truncated and
            // clamped to 5..60.
            value = value.copy(
                heightMm = (value.widthMm.toDouble() * bounds.outHeight / bounds.outWidth)
                    .toInt().coerceIn(5, 60)
            )
        }
        // Keeps resizeDimension from firing on this setText, so the derived height is not
        // re-validated and fed back into the width.
        binding = true
        height.setText(value.heightMm.toString())
        binding = false
        error.text = ""
        refresh()
    }

    /**
     * Leaves candidate untouched, so a picked image survives switching to BRAND and back.
     */
    private fun source(kind: String) {
        value = value.copy(source = kind)
        error.text = ""
        refresh()
    }

    private fun resizeDimension(changedWidth: Boolean) {
        if (binding) return
        val entered = (if (changedWidth) width else height).text.toString().toIntOrNull()
        // A rejected entry leaves value unchanged, so submit later refuses to save because the
        // field text no longer matches value.
        if (entered == null || entered !in 5..60) {
            error.text = "长宽请填写5～60毫米的整数"
            return
        }
        var next = if (changedWidth) value.copy(widthMm = entered) else value.copy(heightMm = entered)
        if (value.aspectLocked) {
            // Scales the other side by the locked ratio; example: width changed from 40 to 50
            // with height 20 gives 20×50/40 = 25. toInt truncates.
            val derived = if (changedWidth) {
                entered * aspect
            } else {
                entered / aspect
            }.toInt()
            // An out-of-range derived size rejects the whole edit, so value keeps both old
            // dimensions while the field still shows the typed number.
            if (derived !in 5..60) {
                error.text = "等比尺寸超出5～60毫米，请调整或关闭比例锁定"
                return
            }
            next = if (changedWidth) next.copy(heightMm = derived) else next.copy(widthMm = derived)
            binding = true
            (if (changedWidth) height else width).setText(derived.toString())
            binding = false
        }
        value = next
        error.text = ""
        refresh()
    }

    private fun refresh() {
        brand.isSelected = value.source == "BRAND"
        custom.isSelected = value.source == "CUSTOM"
        listOf(brand, custom).forEach {
            it.setTextColor(context.getColor(if (it.isSelected) R.color.accent else R.color.primary_text))
        }
        choose.visibility = if (value.source == "CUSTOM") View.VISIBLE else View.GONE
        status.text = when {
            // Size is rounded up to whole kilobytes, so 1025 bytes shows as 2 KB.
            candidate != null && value.source == "CUSTOM" ->
                "已压缩 ${(candidate!!.size + 1023) / 1024} KB · 图片已上传，保存后生效"
            value.source == "CUSTOM" -> "使用已同步的自定义图片"
            else -> "默认使用启动页的鸡蛋管家"
        }
        // If preview throws, the image becomes null and the receipt is still drawn from the
        // settings alone.
        val image = try {
            preview(value, candidate)
        } catch (e: Exception) {
            null
        }
        receipt.renderPaper(paperWidthMm)
        receipt.renderLogo(value, image)
        // The status and error text can change the panel's height, so the layout is recomputed.
        resize()
    }

    private fun submit() {
        if (saving) return
        // Any rejected or half-typed entry makes a field differ from value, so nothing is saved
        // until both fields hold the accepted dimensions.
        val currentWidth = width.text.toString().toIntOrNull()
        val currentHeight = height.text.toString().toIntOrNull()
        if (currentWidth != value.widthMm || currentHeight != value.heightMm) {
            error.text = "请先填写有效的长宽尺寸"
            return
        }
        // Custom mode needs either a newly picked image or an already stored fileKey.
        if (value.source == "CUSTOM" && candidate == null && value.fileKey.isEmpty()) {
            error.text = "请选择自定义Logo图片"
            return
        }
        // Does not set saving itself; the caller is expected to call setBusy.
        save(value, candidate)
    }

    /**
     * Disables every input and both buttons, and stops the back key from cancelling, until it is
     * called again with false.
     */
    fun setBusy(value: Boolean) {
        saving = value
        listOf(width, height, lock, enabled, brand, custom, choose, confirm, cancel).forEach {
            it.isEnabled = !value
        }
        setCancelable(!value)
    }

    /**
     * Re-enables the sheet before showing the message, and resizes because the message can make
     * the panel taller.
     */
    fun showFailure(message: String) {
        setBusy(false)
        error.text = message
        resize()
    }

    /**
     * Blocks both scrim taps and back presses during a save; dismiss through the cancel button is
     * already disabled by setBusy.
     */
    override fun cancel() {
        if (!saving) super.cancel()
    }

    private fun resize() {
        // Skips the layout before the dialog is showing or before the root's first layout, when
        // its width is still 0.
        if (isShowing && root.width > 0) {
            applyAdaptiveInputBottomSheetLayout(root, panel, scroll, context.dp(24), ime)
        }
    }

    /**
     * Number-only, single-line field seeded with the starting millimetre value; the tag identifies
     * the view.
     */
    private fun field(key: String, initialValue: Int) =
        EditText(context).apply {
            tag = key
            isSingleLine = true
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            textSize = 16f
            setText(initialValue.toString())
            setTextColor(context.getColor(R.color.primary_text))
            setPadding(context.dp(10), 0, context.dp(10), 0)
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                10,
                R.color.delivery_card_border
            )
        }

    private fun button(label: String, key: String, action: () -> Unit) =
        TextView(context).apply {
            text = label
            tag = key
            gravity = Gravity.CENTER
            textSize = 14f
            minimumHeight = context.dp(46)
            isClickable = true
            isFocusable = true
            setTextColor(context.getColor(R.color.primary_text))
            background = BusinessVisualStyle.createClickableSurface(
                context,
                R.color.card_background,
                9,
                R.color.delivery_card_border
            )
            setOnClickListener { action() }
        }

    private fun sizeColumn(label: String, field: EditText): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(createAuthText(context, label, 13f, R.color.secondary_text))
            addView(field, LinearLayout.LayoutParams(-1, context.dp(48)).apply {
                topMargin = context.dp(5)
            })
        }

    /**
     * Label takes all the spare width, which pushes the switch to the right edge.
     */
    private fun row(label: String, control: Switch) =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                createAuthText(context, label, 15f, R.color.primary_text),
                LinearLayout.LayoutParams(0, -2, 1f)
            )
            control.minimumHeight = context.dp(44)
            addView(control)
        }

    /**
     * Full-width, wrap-height layout params with the top margin given in dp.
     */
    private fun full(top: Int = 0) =
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(top) }
}
