/*
 * Edits a customer's payment settings as a draft: a QR image for each method (WeChat, Alipay,
 * Other), or a text block for Other, plus a payee name per method and a store-default checkbox.
 * The draft lives in maps keyed by the method enum's name, together with `selected`, `otherQR`,
 * `preparing` and `active`. Each click changes that state and then calls `render`, which redraws
 * visibility, button highlights, the caption and the image. Picking an image goes through
 * `requestImage` and then `prepareCustomerSelection`; `preparing` stays true in between and blocks
 * every action and `collect`. `collect` either returns a copy of `original` or reports an error
 * and returns null, and `close` makes late callbacks do nothing.
 */
package com.zendalia.deviceinfo.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.StoreCustomerPaymentDefaultChange
import java.util.Locale

/**
 * `requestImage` receives a callback and must invoke it with the chosen Uri, or with null on
 * cancel; `prepareImage` is passed unchanged to `prepareCustomerSelection`.
 */
internal class UnifiedCustomerPaymentView(
    context: Context,
    private val original: CustomerEditData,
    private val requestImage: (((Uri?) -> Unit) -> Unit),
    private val prepareImage: ((String, String, Uri, (Result<Unit>) -> Unit) -> Unit)?,
    private val error: (String) -> Unit,
    visibility: (Boolean) -> Unit,
    flash: (Int, MessageType) -> Unit,
) : LinearLayout(context) {
    /**
     * A blank string means "no image". Removing an image stores "" instead of deleting the key,
     * which is why readers use `orEmpty()`.
     */
    private val images = mutableMapOf(
        PurchaseCustomerPaymentMethod.WECHAT.name to original.purchaseWechatQrCodeUri,
        PurchaseCustomerPaymentMethod.ALIPAY.name to original.purchaseAlipayQrCodeUri,
        PurchaseCustomerPaymentMethod.OTHER.name to original.purchaseOtherQrCodeUri,
    )
    /**
     * Holds the method names whose value the user cleared on purpose. `collect` then accepts an
     * empty value for those methods instead of rejecting it. A newly prepared image takes the name
     * back out.
     */
    private val removed = mutableSetOf<String>()
    /**
     * Snapshot of the saved payees. `bindDefaultChoice` decides from this snapshot, not from the
     * draft, so the payee field does not vanish as soon as the user types.
     */
    private val originalPayees = mapOf(
        PurchaseCustomerPaymentMethod.WECHAT.name to original.purchaseWechatPayeeName,
        PurchaseCustomerPaymentMethod.ALIPAY.name to original.purchaseAlipayPayeeName,
        PurchaseCustomerPaymentMethod.OTHER.name to original.purchaseOtherPayeeName.orEmpty(),
    )
    private val payees = originalPayees.toMutableMap()
    /**
     * Starts on the stored default when its key matches an enum name, otherwise on the saved
     * purchase method, otherwise on WECHAT. For example, key "ALIPAY" selects ALIPAY whatever
     * `purchasePaymentMethod` holds.
     */
    private var selected = PurchaseCustomerPaymentMethod.values().firstOrNull { it.name == original.storePaymentDefaultKey }
        ?: original.purchasePaymentMethod
        ?: PurchaseCustomerPaymentMethod.WECHAT
    /**
     * Other opens in QR mode only when it already has a saved QR URI; otherwise it opens in text
     * mode.
     */
    private var otherQR = original.purchaseOtherQrCodeUri.isNotBlank()
    /**
     * True from the moment a Uri arrives until preparation reports back. During that time clicks,
     * method switches and `collect` are refused.
     */
    private var preparing = false
    private var active = true
    private val image = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    private val placeholder = label("＋ 上传收款二维码", 16f).apply { gravity = Gravity.CENTER }
    private val imageBox = FrameLayout(context).apply {
        tag = "customer.payment.image"
        background = surface()
        addView(image, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ).apply { setMargins(dp(12), dp(12), dp(12), dp(12)) })
        addView(placeholder, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
    }
    private val picture = column().apply {
        addView(imageBox, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(205),
        ))
        val actions = row()
        actions.addView(action("上传 / 更换", "upload") { selectImage() }, weight())
        // Blanks the image and records the method in `removed`, so saving afterwards clears it
        // instead of failing validation.
        actions.addView(action("删除图片", "remove") {
            if (!preparing) {
                images[selected.name] = ""
                removed += selected.name
                render()
            }
        }, weight())
        addView(actions)
    }
    private val text = EditText(context).apply {
        tag = "customer.payment.information"
        setText(original.purchaseOtherPaymentInformation)
        textSize = 16f
        gravity = Gravity.TOP
        minLines = 5
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        filters = arrayOf(InputFilter.LengthFilter(300))
        hint = "填写收款账户或说明，最多300字"
        background = createCustomerEditInputBackground(context, true)
        setPadding(dp(12), dp(12), dp(12), dp(12))
    }
    private val textActions = row().apply {
        addView(action("复制文字", "copy") {
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("收款信息", text.text))
        }, weight())
        // Clearing the text also marks OTHER as removed, for the same reason as deleting an image.
        addView(action("清空文字", "clear") {
            text.setText("")
            removed += PurchaseCustomerPaymentMethod.OTHER.name
        }, weight())
    }
    private val methods = row()
    private val kinds = row()
    private val payee = EditText(context).apply {
        tag = "customer.payment.payee"
        hint = "请输入收款人"
        minimumHeight = dp(44)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        isSingleLine = true
        textSize = 16f
        filters = arrayOf(InputFilter.LengthFilter(40))
        setPadding(dp(12), dp(8), dp(12), dp(8))
        background = createCustomerEditInputBackground(context, true)
        // Shows the payee draft of the starting method; `selectMethod` swaps this text on every
        // switch.
        setText(payees[selected.name])
    }
    private val paymentDefault = PurchaseStorePaymentDefaultCheck(context).apply {
        // Pre-checked when the store has no default yet, or when the starting method already is
        // the default.
        checked = original.storePaymentDefaultKey == null || original.storePaymentDefaultKey == selected.name
    }
    private val caption = label("切换方式保留当前草稿，点击保存后生效。", 12f)
    private val preview = PurchaseCustomerPaymentPreviewSheet(context, visibility, flash)

    init {
        orientation = VERTICAL
        addView(picture)
        addView(text, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)))
        addView(textActions)
        addView(label("选择收款方式", 12f), LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(12) })
        // Each button's tag becomes "customer.payment.WECHAT" and so on, which `render` compares
        // against `selected.name` to highlight the active one.
        listOf(
            PurchaseCustomerPaymentMethod.WECHAT to "微信",
            PurchaseCustomerPaymentMethod.ALIPAY to "支付宝",
            PurchaseCustomerPaymentMethod.OTHER to "其他",
        ).forEach { (method, label) ->
            methods.addView(action(label, method.name) { selectMethod(method) }, weight())
        }
        addView(methods, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        kinds.addView(action("文字信息", "TEXT") {
            if (!preparing) {
                otherQR = false
                render()
            }
        }, weight())
        kinds.addView(action("二维码", "QR") {
            if (!preparing) {
                otherQR = true
                render()
            }
        }, weight())
        addView(kinds, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        })
        addView(caption, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
        addView(payee, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
        })
        addView(paymentDefault, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
        })
        // Re-evaluates the payee field's visibility every time the checkbox toggles.
        paymentDefault.onCheckedChanged(::bindDefaultChoice)
        // Tapping an empty box opens the picker; tapping a filled one opens a preview instead.
        imageBox.setOnClickListener {
            val value = images[selected.name].orEmpty()
            if (value.isBlank()) {
                selectImage()
            } else {
                preview.showQrCode("收款码", value) {
                    error("收款码读取失败，请更换图片")
                }
            }
        }
        // The first render applies the starting visibility, highlights and image.
        render()
    }

    /**
     * After this, picker results, preparation results and image-load failures are ignored.
     */
    fun close() {
        active = false
        preview.dismiss()
    }

    /**
     * Before switching, saves the typed payee under the outgoing method and loads the incoming
     * one's draft, so each method keeps its own text.
     */
    private fun selectMethod(method: PurchaseCustomerPaymentMethod) {
        if (!preparing && selected != method) {
            payees[selected.name] = payee.text.toString().trim()
            selected = method
            payee.setText(payees[method.name])
            render()
        }
    }

    // The payee field is only shown when the method becomes the default and has no saved payee yet.
    private fun bindDefaultChoice() {
        paymentDefault.bind(true, !preparing)
        // The field appears only while the checkbox is checked and the selected method had no
        // saved payee. It is hidden, not cleared, so its text still reaches `collect`.
        payee.visibility = if (
            paymentDefault.checked &&
            originalPayees[selected.name].isNullOrBlank()
        ) View.VISIBLE else View.GONE
    }

    private fun render() {
        // Text mode exists only for Other with the QR kind off; every other state shows the
        // picture area.
        val textMode = selected == PurchaseCustomerPaymentMethod.OTHER && !otherQR
        picture.visibility = if (textMode) View.GONE else View.VISIBLE
        text.visibility = if (textMode) View.VISIBLE else View.GONE
        textActions.visibility = text.visibility
        kinds.visibility = if (selected == PurchaseCustomerPaymentMethod.OTHER) View.VISIBLE else View.GONE
        for (index in 0 until methods.childCount) {
            val child = methods.getChildAt(index) as TextView
            style(child, child.tag == "customer.payment.${selected.name}")
        }
        for (index in 0 until kinds.childCount) {
            val child = kinds.getChildAt(index) as TextView
            style(child, child.tag == "customer.payment.${if (otherQR) "QR" else "TEXT"}")
        }
        caption.text = if (preparing) {
            "图片正在准备或上传，请稍候"
        } else {
            "切换方式保留当前草稿，点击保存后生效。"
        }
        bindDefaultChoice()
        val value = images[selected.name].orEmpty()
        placeholder.visibility = if (value.isBlank()) View.VISIBLE else View.GONE
        // Clears the drawable before loading, so the previous method's image never shows under the
        // new selection.
        image.setImageDrawable(null)
        image.tag = value
        if (value.isNotBlank() && !textMode) {
            // A failed load is reported only while the view is still active.
            loadPaymentImage(image, value) { loaded ->
                if (active && !loaded) {
                    error("收款码读取失败，请重新打开或更换图片")
                }
            }
        }
    }

    private fun selectImage() {
        if (preparing || !active) return
        // Captured before the async picker, so the result is stored under the method that was
        // selected when the upload began.
        val selection = selected.name
        requestImage { uri ->
            if (!active || uri == null) return@requestImage
            // Marks the view busy only after a Uri arrives; a cancelled pick leaves the state
            // unchanged.
            preparing = true
            render()
            prepareCustomerSelection(
                context,
                prepareImage,
                "${selection.lowercase(Locale.ROOT)}-qr",
                selection.lowercase(Locale.ROOT),
                uri,
            ) { result ->
                if (!active) return@prepareCustomerSelection
                preparing = false
                // A null result keeps the previous image. Success stores the new URI and withdraws
                // any earlier removal.
                result?.let {
                    images[selection] = it.toString()
                    removed -= selection
                }
                render()
            }
        }
    }

    /**
     * Validates the draft and returns the edited copy, or reports one error and returns null.
     */
    fun collect(): CustomerEditData? {
        if (preparing) {
            error("图片正在准备或上传，请稍候")
            return null
        }
        var information = text.text.toString().trim()
        // Only one form of Other is kept: QR mode drops the text, and text mode drops the Other
        // image.
        val image = if (otherQR) images[PurchaseCustomerPaymentMethod.OTHER.name].orEmpty() else ""
        if (otherQR) information = ""
        val hasValue = if (selected == PurchaseCustomerPaymentMethod.OTHER && !otherQR) {
            information.isNotBlank()
        } else {
            images[selected.name].orEmpty().isNotBlank()
        }
        // Lets a previously saved Other text be blanked in text mode without an error.
        val allowEmpty = selected == PurchaseCustomerPaymentMethod.OTHER &&
            !otherQR &&
            original.purchaseOtherPaymentInformation.isNotBlank()
        // Fails only if the selected method is empty, was not cleared on purpose and is not
        // exempt. Unselected methods are not checked.
        if (!hasValue && selected.name !in removed && !allowEmpty) {
            error(
                if (selected == PurchaseCustomerPaymentMethod.OTHER && !otherQR) {
                    "请填写收款信息"
                } else {
                    "请上传所选方式的收款码"
                },
            )
            return null
        }
        payees[selected.name] = payee.text.toString().trim()
        // A method can become the default only if it has a value.
        val setDefault = hasValue && paymentDefault.checked
        if (setDefault && payees[selected.name].isNullOrBlank()) {
            error("请填写收款人后再设为默认付款方式")
            return null
        }
        // With no value the purchase method becomes null, meaning nothing is selected.
        val selectedMethod = selected.takeIf { hasValue }
        // A change is sent when setting the default, or as an unset when the method was the
        // default. For example, if the default was ALIPAY and the box is unchecked, the change is
        // (ALIPAY, false); otherwise it is null.
        val paymentDefaultChange = StoreCustomerPaymentDefaultChange(selected.name, setDefault)
            .takeIf { setDefault || original.storePaymentDefaultKey == selected.name }
        return original.copy(
            purchasePaymentMethod = selectedMethod,
            purchaseWechatPayeeName = payees.getValue(PurchaseCustomerPaymentMethod.WECHAT.name),
            purchaseAlipayPayeeName = payees.getValue(PurchaseCustomerPaymentMethod.ALIPAY.name),
            purchaseOtherPayeeName = payees.getValue(PurchaseCustomerPaymentMethod.OTHER.name).ifBlank { null },
            purchaseWechatQrCodeUri = images[PurchaseCustomerPaymentMethod.WECHAT.name].orEmpty(),
            purchaseAlipayQrCodeUri = images[PurchaseCustomerPaymentMethod.ALIPAY.name].orEmpty(),
            purchaseOtherPaymentInformation = information,
            purchaseOtherQrCodeUri = image,
            purchaseOtherQrFileKey = original.purchaseOtherQrFileKey.takeIf { image == original.purchaseOtherQrCodeUri }.orEmpty(),
            storePaymentDefault = paymentDefaultChange,
        )
    }

    /**
     * Tags every button with the "customer.payment." prefix and ignores clicks while preparing.
     */
    private fun action(title: String, id: String, clicked: () -> Unit) = label(title, 14f).apply {
        tag = "customer.payment.$id"
        gravity = Gravity.CENTER
        minimumHeight = dp(44)
        isFocusable = true
        setTextColor(context.getColor(R.color.accent))
        setOnClickListener { if (!preparing) clicked() }
    }

    /**
     * Colours the fill and border from the selected state and sets `isSelected` to match.
     */
    private fun style(view: TextView, selected: Boolean) {
        view.background = BusinessVisualStyle.createSurface(
            context,
            if (selected) R.color.customer_flat_payment_set_background else R.color.delivery_page_background,
            8,
            if (selected) R.color.accent else R.color.page_section_divider,
        )
        view.isSelected = selected
    }

    private fun surface() = BusinessVisualStyle.createSurface(
        context,
        R.color.delivery_page_background,
        12,
        R.color.page_section_divider,
    )

    private fun label(value: String, size: Float) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(R.color.secondary_text))
    }

    private fun column() = LinearLayout(context).apply { orientation = VERTICAL }

    private fun row() = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Weight 1 with zero width gives every button in a row an equal share.
     */
    private fun weight() = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(4) }

    /**
     * Converts dp to pixels through the shared `dp(Context, Int)` helper.
     */
    private fun dp(value: Int) = dp(context, value)
}
