/*
 * Shows one step of a purchase payment flow. It has a summary of the amount and the box count, a
 * row of built-in method buttons with an add button, any extra configured methods two to a row,
 * and a detail area for the selected method. `bind` stores the choices, the selection, the amounts
 * and the enabled flag, then calls `render`, which throws away every child view and builds them
 * again from that state. Taps never change the selection here. They only call the constructor
 * callbacks, so a new selection shows only after `bind` is called again.
 */
@file:JvmName("PurchaseStorePaymentStepViewKt")

package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * `onChoose` and `onEdit` get a method key, and `onPreview` gets the whole choice, but only after
 * its QR image has loaded.
 */
internal class PurchaseStorePaymentStepView(
    context: Context,
    private val onChoose: (String) -> Unit,
    private val onAdd: () -> Unit,
    private val onEdit: (String) -> Unit,
    private val onPreview: (PurchaseStorePaymentChoice) -> Unit,
    private val amountTitle: String = "预付款金额",
    private val boxesTitle: String = "放空箱",
    private val boxesUnit: String = "个"
) : LinearLayout(context) {
    private var currentChoices: List<PurchaseStorePaymentChoice> = emptyList()
    private var selectedKey: String? = null
    /**
     * Buttons read this flag twice: once for `isEnabled` and alpha when they are built, and again
     * when clicked. A disabled state therefore also blocks clicks on views that are still showing.
     */
    private var interactive = true
    private var amount = ""
    private var boxes = ""
    init { orientation = VERTICAL; tag = "purchase.store.paymentStep" }
    fun bind(choices: List<PurchaseStorePaymentChoice>, selected: String?, amount: String, boxes: String, enabled: Boolean) {
        currentChoices = choices; selectedKey = selected; interactive = enabled; this.amount = amount; this.boxes = boxes; render()
    }
    private fun render() {
        // Because every view is rebuilt, any QR preview on screen starts a new image load on each
        // `bind`, and its loaded state is reset.
        removeAllViews(); addView(summary(), full().apply { topMargin = dp(14) })
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(option("WECHAT", "微信"), weight())
            addView(option("ALIPAY", "支付宝"), weight().apply { marginStart = dp(7) })
            // The store-transfer button is always shown, even when that key is missing from
            // `currentChoices`. In that case its description ends "未设置，点击添加".
            addView(option(STORE_TRANSFER_KEY, STORE_TRANSFER_NAME), weight().apply { marginStart = dp(7) })
            addView(action("添加其他", "purchase.store.editMethods", onAdd), weight().apply { marginStart = dp(7) })
        }, full().apply { topMargin = dp(14) })
        // Choices other than the built-in ones, two per row
        currentChoices.filterNot { it.key in setOf("WECHAT", "ALIPAY", STORE_TRANSFER_KEY) }.chunked(2).forEach { row ->
            addView(LinearLayout(context).apply {
                // `chunked(2)` never gives an empty row, so `row[0]` always exists. With three
                // extra choices the rows hold 2 and 1 items, and the lone item gets a blank
                // weighted spacer so it stays half width.
                addView(option(row[0].key, row[0].title), weight())
                if (row.size == 2) addView(option(row[1].key, row[1].title), weight().apply { marginStart = dp(7) }) else addView(View(context), weight().apply { marginStart = dp(7) })
            }, full().apply { topMargin = dp(8) })
        }
        // The detail area is looked up from `currentChoices`. If `selectedKey` is null, or names a
        // key that is not in the list (store transfer included), the empty prompt is shown
        // instead.
        addView(currentChoices.firstOrNull { it.key == selectedKey }?.let { choice ->
            if (choice.key == STORE_TRANSFER_KEY) label(STORE_TRANSFER_INFORMATION, 14f, true).apply {
                setPadding(dp(12), dp(14), dp(12), dp(14)); tag = "purchase.store.transferInformation"
            } else preview(choice)
        } ?: emptySelection(), full().apply { topMargin = dp(16) })
    }
    private fun summary() = LinearLayout(context).apply {
        orientation = VERTICAL; setPadding(dp(13), dp(11), dp(13), dp(11))
        background = BusinessVisualStyle.createSurface(context, R.color.customer_flat_payment_set_background, 10)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label(amountTitle, 13f, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(label("¥$amount", 23f, false).apply { tag = "purchase.store.amount"; setTypeface(typeface, Typeface.BOLD) })
        })
        addView(label("$boxesTitle $boxes $boxesUnit", 12f, true), full().apply { topMargin = dp(3) })
    }
    private fun option(key: String, title: String) = action(title, "purchase.store.method.$key") { onChoose(key) }.apply {
        val selected = key == selectedKey; isSelected = selected
        background = BusinessVisualStyle.createSurface(context, if (selected) R.color.customer_flat_payment_set_background else R.color.card_background, 9, if (selected) R.color.accent else R.color.page_section_divider)
        setTextColor(context.getColor(if (selected) R.color.accent else R.color.primary_text))
        // The description has three states, checked in this order. A selected key gives
        // "title，已选择". A key present in `currentChoices` gives "已配置". Anything else gives the
        // prompt to add.
        contentDescription = "$title，" + when { selected -> "已选择"; currentChoices.any { it.key == key } -> "已配置"; else -> "未设置，点击添加" }
    }
    private fun emptySelection() = label("请选择收款方式；未设置的可直接添加收款资料。", 13f, true).apply {
        setPadding(dp(12), dp(24), dp(12), dp(24)); gravity = Gravity.CENTER; tag = "purchase.store.noSelection"
    }
    private fun preview(choice: PurchaseStorePaymentChoice) = LinearLayout(context).apply {
        orientation = VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(14), dp(17), dp(14), dp(10))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 11, R.color.page_section_divider)
        // The QR image and the plain-text information are mutually exclusive. The image appears
        // only for a non-blank `qrUrl`, and the information text only for a blank one.
        if (choice.qrUrl.isNotBlank()) addView(qrPreview(choice), LinearLayout.LayoutParams(dp(148), dp(148)))
        addView(label(choice.payeeName.ifBlank { "未填写收款人姓名" }, 20f, false).apply {
            tag = "purchase.store.payeeName"; gravity = Gravity.CENTER; setTypeface(typeface, Typeface.BOLD)
        }, full().apply { topMargin = dp(12) })
        addView(label("收款人真实姓名", 12f, true).apply { gravity = Gravity.CENTER }, full().apply { topMargin = dp(3) })
        if (choice.qrUrl.isBlank()) {
            addView(label(choice.information, 14f, false).apply {
                tag = "purchase.store.information"; setTextIsSelectable(true); setPadding(dp(10), dp(12), dp(10), dp(12))
            }, full().apply { topMargin = dp(8) })
        }
        addView(action("修改收款资料", "purchase.store.editSelected") { onEdit(choice.key) }.apply { background = null; setTextColor(context.getColor(R.color.accent)) }, full().apply { topMargin = dp(8) })
    }
    private fun qrPreview(choice: PurchaseStorePaymentChoice) = FrameLayout(context).apply {
        // `loaded` belongs to this preview instance. It decides whether a tap opens the preview or
        // retries the load.
        tag = "purchase.store.qrPreview"; var loaded = false
        val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val hint = label("正在读取收款码", 12f, true).apply { gravity = Gravity.CENTER }
        // The callback's Boolean means success. On failure the hint stays visible with retry text.
        // On success the hint is hidden, so its text change does not show.
        fun load() { hint.text = "正在读取收款码"; hint.visibility = View.VISIBLE; loadPaymentImage(image, choice.qrUrl) { loaded = it; hint.visibility = if (it) View.GONE else View.VISIBLE; hint.text = "图片读取失败，点击重试" } }
        addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(hint, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // When this is false, the frame ignores taps, so neither a preview nor a retry can start.
        isEnabled = interactive; isFocusable = true; contentDescription = "查看${choice.title}收款二维码"
        // Open the preview once loaded, otherwise retry loading
        setOnClickListener { if (loaded) onPreview(choice) else load() }; load()
    }
    private fun action(title: String, key: String, clicked: () -> Unit) = Button(context).apply {
        text = title; tag = key; textSize = 13f; isAllCaps = false; minWidth = 0; minimumWidth = 0; minimumHeight = dp(46)
        setPadding(dp(5), dp(5), dp(5), dp(5)); isEnabled = interactive; alpha = if (interactive) 1f else .45f
        setTextIsSelectable(false); isLongClickable = false
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 9, R.color.page_section_divider)
        // The check reads the current field value, not the value at creation, which keeps stale
        // buttons inert after `interactive` changes.
        setOnClickListener { if (interactive) clicked() }
    }
    private fun label(value: String, size: Float, secondary: Boolean) = TextView(context).apply {
        text = value; textSize = size; setTextColor(context.getColor(if (secondary) R.color.secondary_text else R.color.primary_text))
    }
    private fun full() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    private fun weight() = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    /**
     * Converts dp to pixels through the `Context` extension for every margin and padding above.
     */
    private fun dp(value: Int): Int = context.dp(value)
}

/*
 * Names the store-transfer method that the payment step view always treats as built-in.
 */
internal const val STORE_TRANSFER_KEY = "STORE_TRANSFER"

internal const val STORE_TRANSFER_NAME = "店铺转账"

internal const val STORE_TRANSFER_INFORMATION = "该方式为店铺自主转账，无需配置支付方式。"
