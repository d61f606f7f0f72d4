/*
 * Builds a printer-content settings panel: a receipt preview, a logo card, and one row per print
 * field, each row with an edit entry and a visibility switch. The constructor builds every view
 * once and keeps the field rows and switches in maps keyed by field. The render, renderPaper and
 * renderLogo methods then push new state into those views and the receipt. User taps go back out
 * through the constructor callbacks and the logo callback properties. The shared binding flag
 * keeps state set from code from firing those callbacks.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.printer.PrinterContentField
import com.zendalia.deviceinfo.printer.PrinterLogoSettings
import com.zendalia.deviceinfo.printer.PrinterPrintContent

/**
 * onEdit fires when a field row is tapped. onToggle fires when that field's switch is flipped by
 * the user, but not while render is setting switch state.
 */
class PrinterContentView(
    context: Context,
    onEdit: (PrinterContentField) -> Unit,
    onToggle: (PrinterContentField, Boolean) -> Unit
) : LinearLayout(context) {
    /**
     * Each of the three maps gets one entry per PrinterContentField, added in enum order by the
     * init loop. Lookups by field return null only for a field the loop never added.
     */
    private val values = linkedMapOf<PrinterContentField, TextView>()
    private val entries = linkedMapOf<PrinterContentField, View>()
    private val switches = linkedMapOf<PrinterContentField, Switch>()
    private val receipt = PrinterReceiptView(context)
    private val logoSummary = text("鸡蛋管家 · 20 × 20 mm", 13f, R.color.secondary_text)
    private val logoToggle = Switch(context).apply {
        tag = "printer.logo.enabled"
        contentDescription = "打印品牌Logo"
        minimumHeight = context.dp(44)
    }
    private val logoEntry = LinearLayout(context)
    /**
     * Holds an empty default until the first render call. setEditable reads its show flags, so
     * calling it before render uses those default flags.
     */
    private var content = PrinterPrintContent()
    private var editable = true
    /**
     * True only while render or renderLogo set switch states from code. Both switch listeners
     * check it, so echoing stored state back into the UI does not report a user change.
     */
    private var binding = false
    var onToggleLogo: ((Boolean) -> Unit)? = null
    var onEditLogo: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        addView(text("小票预览 · 点击 Logo 编辑", 12f, R.color.secondary_text).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = context.dp(10) })
        addView(receipt, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
        // The lambda reads onEditLogo when the tap happens, not when this line runs, so a handler
        // assigned after construction still receives taps from the preview.
        receipt.onEditLogo = { onEditLogo?.invoke() }
        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL; background = BusinessVisualStyle.createSurface(context, R.color.card_background, 14, R.color.delivery_card_border)
                setPadding(context.dp(14), context.dp(8), context.dp(14), context.dp(8))
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(text("品牌 Logo", 15f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(logoToggle)
                })
                logoToggle.setOnCheckedChangeListener { _, enabled -> if (!binding) onToggleLogo?.invoke(enabled) }
                logoEntry.gravity = Gravity.CENTER_VERTICAL
                logoEntry.minimumHeight = context.dp(48)
                logoEntry.tag = "printer.logo.edit"
                logoEntry.isClickable = true
                logoEntry.isFocusable = true
                logoEntry.addView(logoSummary, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                logoEntry.addView(text("更换与尺寸 ›", 13f, R.color.accent))
                logoEntry.setOnClickListener { onEditLogo?.invoke() }
                addView(logoEntry)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(16); bottomMargin = context.dp(8) }
        )
        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                background = BusinessVisualStyle.createSurface(context, R.color.card_background, 14, R.color.delivery_card_border)
                // Row views and map entries are built in enum order, so a new enum constant gets a
                // row automatically.
                PrinterContentField.entries.forEachIndexed { index, field ->
                    if (index > 0) addView(View(context).apply { setBackgroundColor(context.getColor(R.color.delivery_card_border)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(1)))
                    val value = text("", 13f, R.color.secondary_text)
                    values[field] = value
                    val entry = LinearLayout(context).apply {
                        orientation = HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        minimumHeight = context.dp(62)
                        tag = "printer.content.${field.key}${if (field == PrinterContentField.TIME) ".row" else ""}"
                        addView(
                            LinearLayout(context).apply {
                                orientation = VERTICAL
                                addView(text(field.title, 15f))
                                addView(value, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                    topMargin = context.dp(4)
                                })
                            },
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        )
                        addView(text("›", 19f, R.color.secondary_text).apply { setPadding(context.dp(8), 0, context.dp(8), 0) })
                        isClickable = true
                        isFocusable = true
                        setOnClickListener { onEdit(field) }
                    }
                    entries[field] = entry
                    val toggle = Switch(context).apply {
                        tag = if (field == PrinterContentField.TIME) "printer.content.time" else "printer.content.${field.key}.enabled"
                        contentDescription = "显示${field.title}"
                        minimumHeight = context.dp(44)
                        setOnCheckedChangeListener { _, checked -> if (!binding) onToggle(field, checked) }
                    }
                    switches[field] = toggle
                    addView(LinearLayout(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(context.dp(14), context.dp(6), context.dp(14), context.dp(6))
                        addView(entry, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        addView(toggle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = context.dp(6) })
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(8) }
        )
    }

    fun render(value: PrinterPrintContent) {
        content = value
        // A blank shop name or footer shows placeholder text. The time row shows an example of the
        // chosen format instead of the raw format.
        values[PrinterContentField.SHOP]?.text = value.shopName.ifBlank { "未填写" }
        values[PrinterContentField.FOOTER]?.text = value.footer.ifBlank { "未填写" }
        values[PrinterContentField.TIME]?.text = value.timeFormat.example()
        // The flag wraps only the switch updates, since only switches have change listeners that
        // call back out.
        binding = true
        switches[PrinterContentField.SHOP]?.isChecked = value.showShopName
        switches[PrinterContentField.FOOTER]?.isChecked = value.showFooter
        switches[PrinterContentField.TIME]?.isChecked = value.showPrintTime
        binding = false
        // Calls setEditable again with the stored flag because row enabling and dimming depend on
        // the show flags that just changed in content.
        setEditable(editable)
        receipt.render(value)
    }

    fun renderPaper(widthMm: Int) {
        val availableWidth = resources.displayMetrics.widthPixels - context.dp(64)
        receipt.updateLayoutParams<LayoutParams> {
            // The preview width scales the paper width to dp at 300dp per 80mm, using integer
            // math. For example, 58mm gives 58*300/80 = 217dp, and 80mm gives 300dp. It is then
            // capped at the screen width minus 64dp, so on a 360dp-wide screen an 80mm preview
            // shrinks to 296dp.
            width = minOf(availableWidth, context.dp(widthMm * 300 / 80))
            gravity = Gravity.CENTER_HORIZONTAL
        }
        receipt.renderPaper(widthMm)
    }

    fun setEditable(value: Boolean) {
        editable = value
        // getValue throws for a missing key. Every field in entries must therefore be one of these
        // three keys.
        val availability = mapOf(
            PrinterContentField.SHOP to content.showShopName,
            PrinterContentField.FOOTER to content.showFooter,
            PrinterContentField.TIME to content.showPrintTime
        )
        // A row can only be tapped when the panel is editable and its field is shown. It is dimmed
        // to half opacity whenever its field is hidden, even if the panel is editable.
        entries.forEach { (field, view) ->
            view.isEnabled = value && availability.getValue(field)
            view.alpha = if (availability.getValue(field)) 1f else 0.5f
        }
        // Switches follow only the editable flag, so a hidden field can still be switched back on.
        switches.values.forEach { it.isEnabled = value }
        logoEntry.isEnabled = value
        logoToggle.isEnabled = value
        receipt.isEnabled = value
    }

    fun renderLogo(value: PrinterLogoSettings, image: Bitmap?, status: String) {
        // The flag stops this update from calling onToggleLogo.
        binding = true
        logoToggle.isChecked = value.enabled
        binding = false
        // The source label picks one name when source equals "BRAND" and the other for any other
        // value. The status text goes on a second line under the size.
        logoSummary.text = "${if (value.source == "BRAND") "启动页管家" else "自定义图片"} · ${value.widthMm} × ${value.heightMm} mm\n$status"
        receipt.renderLogo(value, image)
    }
    /**
     * Text colour defaults to the primary text colour when none is given.
     */
    private fun text(value: String, size: Float, color: Int = R.color.primary_text) = TextView(context).apply { text = value; textSize = size; setTextColor(context.getColor(color)) }
}
