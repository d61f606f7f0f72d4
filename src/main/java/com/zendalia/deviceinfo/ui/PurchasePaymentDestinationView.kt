/*
 * Builds a form for one store payment destination that takes a payee name plus either an uploaded
 * QR image or a written description, and turns it into a draft on demand. The constructor lays out
 * both areas once, and render() shows one of them based on usesQr and repaints the mode buttons
 * and image preview. Image picking goes through the requestImage callback, then
 * prepareCustomerSelection with prepareImage. The preparing flag blocks further picks, mode
 * switches and collect() until that finishes. Callers should call close() when discarding the view
 * so late callbacks stop touching it.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.net.Uri
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isVisible

import com.zendalia.deviceinfo.R

import kotlin.Result

internal class PurchasePaymentDestinationView(
    context: Context,
    private val key: String,
    initial: PurchaseStorePaymentChoice?,
    private val requestImage: (((Uri?) -> Unit) -> Unit),
    private val prepareImage: (String, String, Uri, (Result<Unit>) -> Unit) -> Unit,
    private val showError: (String) -> Unit,
    private val onImagePrepared: () -> Unit = {}
) : LinearLayout(context) {
    // Keys outside the three fixed ones count as additional methods, which get an optional name
    // field and their own owner prefix for uploads.
    private val additional = key !in setOf("WECHAT", "ALIPAY", "OTHER")
    // The two keys excluded here only accept a QR code, so for them the mode switch row is never
    // added and text mode is never entered.
    private val supportsText = key !in setOf("WECHAT", "ALIPAY")
    // A saved title is only prefilled for additional methods; for the fixed keys the field starts
    // empty and is never added to the layout.
    private val name = input(initial?.title.orEmpty().takeIf { additional }.orEmpty(), "例如：银行转账、云闪付", 40, "purchase.destination.name")
    private val payee = input(initial?.payeeName.orEmpty(), "与收款账户的实名一致", 40, "purchase.destination.payeeName")
    // The multi-line description is capped at 300 characters by the length filter set in input().
    private val information = input(initial?.information.orEmpty(), "填写账号、开户行或其他付款说明", 300, "purchase.destination.information").apply {
        isSingleLine = false
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        gravity = Gravity.TOP
        minLines = 4
    }
    // Holds the prepared image reference as a string; empty means no QR yet, which shows the
    // placeholder and makes collect() fail in QR mode.
    private var qr = initial?.qrUrl.orEmpty()
    // QR-only methods always use the QR code; others start in text mode when a description exists
    private var usesQr = !supportsText || initial?.information.isNullOrBlank()
    // True from the moment a URI is picked until the preparation callback runs; while set, it
    // disables mode buttons, image taps and collect().
    private var preparing = false
    // Cleared by close(); pending image callbacks check it and return early so a discarded view is
    // not updated.
    private var active = true
    private val picture = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val placeholder = label("上传收款二维码\n拍照或从相册选择", 14f).apply { gravity = Gravity.CENTER }
    private val imageBox = FrameLayout(context).apply {
        background = BusinessVisualStyle.createSurface(context, R.color.delivery_page_background, 10, R.color.page_section_divider)
        addView(picture, FrameLayout.LayoutParams(-1, -1).apply { setMargins(dp(10), dp(10), dp(10), dp(10)) })
        addView(placeholder, FrameLayout.LayoutParams(-1, -1))
        setOnClickListener { if (!preparing) selectImage() }
        contentDescription = "上传或更换收款二维码"; isFocusable = true
        tag = "purchase.destination.image"
    }
    private val qrArea = LinearLayout(context).apply { orientation = VERTICAL }
    private val textArea = LinearLayout(context).apply { orientation = VERTICAL }
    private val qrButton = button("二维码方式", "purchase.destination.QR") { usesQr = true; render() }
    private val textButton = button("文字方式", "purchase.destination.TEXT") { usesQr = false; render() }
    private val progress = label("", 12f)

    init {
        orientation = VERTICAL
        // The mode toggle row is only added when text mode is possible, and each button takes half
        // the width.
        if (supportsText) addView(LinearLayout(context).apply {
            addView(qrButton, LinearLayout.LayoutParams(0, -2, 1f))
            addView(textButton, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
        }, full().apply { bottomMargin = dp(14) })
        if (additional) addField("方式名称（选填）", name)
        addField("收款人真实姓名（必填）", payee)
        qrArea.addView(label("收款二维码（必填）", 13f), full().apply { bottomMargin = dp(7) })
        qrArea.addView(imageBox, LinearLayout.LayoutParams(-1, dp(150)))
        qrArea.addView(button("上传 / 更换收款码", "purchase.destination.upload") { selectImage() }, full().apply { topMargin = dp(6) })
        textArea.addView(label("收款说明（必填）", 13f), full().apply { bottomMargin = dp(7) })
        textArea.addView(information, full())
        addView(qrArea, full()); addView(textArea, full())
        addView(progress, full().apply { topMargin = dp(6) })
        // The first render applies the starting mode and shows any saved QR image.
        render()
    }

    fun close() { active = false }

    // Validates in order (pending upload, payee name, then the field required by the current mode)
    // and returns null after reporting the first failure. The draft carries either the QR or the
    // text, with the other set to empty, so the hidden mode's value is left out. A blank name
    // falls back to the current mode button's title, e.g. a QR destination with no name gets the
    // QR button's label.
    fun collect(): PurchasePaymentDestinationDraft? {
        if (preparing) { showError("图片正在准备或上传，请稍候"); return null }
        val person = payee.text.toString().trim()
        if (person.isBlank()) { payee.error = "请填写收款人真实姓名"; payee.requestFocus(); showError("请填写收款人真实姓名"); return null }
        val text = information.text.toString().trim()
        if (usesQr && qr.isBlank()) { showError("请上传收款二维码"); return null }
        if (!usesQr && text.isBlank()) { information.error = "请填写收款说明"; information.requestFocus(); showError("请填写收款说明"); return null }
        return PurchasePaymentDestinationDraft(
            key,
            name.text.toString().trim().ifBlank { if (usesQr) "二维码方式" else "文字方式" },
            person,
            if (usesQr) qr else "",
            if (usesQr) "" else text
        )
    }

    private fun render() {
        qrArea.isVisible = usesQr
        textArea.isVisible = !usesQr
        // Both buttons are restyled on every render so the selected one gets the accent border and
        // neither can be pressed while an image is preparing.
        listOf(qrButton to usesQr, textButton to !usesQr).forEach { (button, selected) ->
            button.isSelected = selected; button.isEnabled = !preparing
            button.background = BusinessVisualStyle.createSurface(context, if (selected) R.color.customer_flat_payment_set_background else R.color.card_background, 9, if (selected) R.color.accent else R.color.page_section_divider)
        }
        progress.text = if (preparing) "图片正在准备或上传，请稍候" else ""
        placeholder.isVisible = qr.isBlank()
        // Load failures reported after close() are ignored; otherwise the placeholder reappears
        // with a message inviting the user to pick again.
        if (qr.isBlank()) picture.setImageDrawable(null) else loadPaymentImage(picture, qr) { ok ->
            if (active && !ok) { placeholder.text = "图片读取失败，可重新选择"; placeholder.isVisible = true }
        }
    }

    private fun selectImage() {
        if (preparing || !active) return
        // Additional methods upload under an owner of other- plus the key as given, and fixed ones
        // under the lowercased key; e.g. key OTHER is fixed and gives owner other.
        val owner = if (additional) "other-$key" else key.lowercase()
        // Every key that allows text shares the other-qr scope; the QR-only keys get their
        // lowercased key followed by -qr.
        val scope = if (supportsText) "other-qr" else "${key.lowercase()}-qr"
        requestImage { uri ->
            if (uri == null || !active) return@requestImage
            // Set before preparation starts so render() disables the buttons and shows the waiting
            // message.
            preparing = true; render()
            prepareCustomerSelection(context, prepareImage, scope, owner, uri) { result ->
                if (!active) return@prepareCustomerSelection
                preparing = false
                // A null result leaves the previous QR in place; a new one is stored and reported
                // through onImagePrepared before the preview is redrawn.
                result?.let { qr = it.toString(); onImagePrepared.invoke() }
                render()
            }
        }
    }

    private fun addField(title: String, value: View) {
        addView(label(title, 13f), full().apply { bottomMargin = dp(7) })
        addView(value, full().apply { bottomMargin = dp(14) })
    }
    // Every field starts single-line with a length filter, and it carries the given key as its
    // tag.
    private fun input(value: String, hintValue: String, maximum: Int, key: String) = EditText(context).apply {
        tag = key; setText(value); hint = hintValue; textSize = 16f; isSingleLine = true
        filters = arrayOf(InputFilter.LengthFilter(maximum)); setTextColor(context.getColor(R.color.primary_text))
        setPadding(dp(12), dp(11), dp(12), dp(11)); background = createCustomerEditInputBackground(context, true)
    }
    private fun button(title: String, key: String, clicked: () -> Unit) = Button(context).apply {
        text = title; tag = key; textSize = 13f; isAllCaps = false; minimumHeight = dp(44); minWidth = 0; minimumWidth = 0
        setPadding(dp(5), dp(5), dp(5), dp(5)); setTextIsSelectable(false); isLongClickable = false
        setTextColor(context.getColor(R.color.accent)); background = BusinessVisualStyle.createSurface(context, R.color.card_background, 9, R.color.page_section_divider)
        // Clicks are ignored while an image is preparing or after close().
        setOnClickListener { if (!preparing && active) clicked() }
    }
    private fun label(value: String, size: Float) = TextView(context).apply { text = value; textSize = size; setTextColor(context.getColor(R.color.secondary_text)) }
    private fun full() = LinearLayout.LayoutParams(-1, -2)
    private fun dp(value: Int) = context.dp(value)
}
