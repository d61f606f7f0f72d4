/*
 * Shows a service-point top-up order as a bottom sheet, built entirely in code, with the order's
 * receipt, its payment QR code and the actions around it. A full-window tinted scrim holds a panel
 * that contains a scrolling body (receipt, three tool buttons and a cancel link) and a fixed
 * footer with a close button. Callers use displayCreating while an order is being made, then
 * display on each order update, along with setBusy, canCloseOrder and showError. Each of these
 * rebinds the receipt, reruns updateActions and shows the panel. The cached bitmap is the shared
 * state that enables save and launch, and resizePanel fits the panel height to the window after
 * every content or layout change.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.ServicePointOrder
import com.zendalia.deviceinfo.data.network.ServicePointPackage
import com.zendalia.deviceinfo.data.network.isHttpResourceUrl
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

internal class ServicePointPaymentSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onRefresh: () -> Unit,
    private val onCloseOrder: () -> Unit,
    private val onPaymentLaunched: () -> Unit = {}
) : Dialog(context) {
    private val receipt = ServicePointPaymentReceiptView(context)
    // Each tool button runs its action only while enabled; updateActions enables save and launch
    // only when a QR bitmap exists.
    private val save = tool("\u4fdd\u5b58\u4e8c\u7ef4\u7801", R.drawable.ic_payment_download) { saveQr() }
    private val launch = tool("\u6253\u5f00\u652f\u4ed8\u5b9d", R.drawable.ic_payment_qr_code) { launchPayment() }
    private val refresh = tool("\u5237\u65b0\u652f\u4ed8\u7ed3\u679c", R.drawable.ic_action_refresh) { onRefresh() }
    private val cancel = createAuthText(context, "\u53d6\u6d88\u672a\u652f\u4ed8\u8ba2\u5355", 14f, R.color.action_stop).apply {
        gravity = Gravity.CENTER; minimumHeight = dp(context, 48); tag = "service-point-payment-cancel"
        // The isEnabled check keeps onCloseOrder from firing while setBusy has disabled the view.
        setOnClickListener { if (isEnabled) onCloseOrder() }
    }
    private val tools = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        // A 1x40dp divider goes before every button except the first, so the three buttons get two
        // dividers; weight 1 splits the row width equally among them.
        listOf(save, launch, refresh).forEachIndexed { index, button ->
            if (index > 0) addView(View(context).apply { setBackgroundColor(context.getColor(R.color.page_section_divider)) }, LinearLayout.LayoutParams(dp(context, 1), dp(context, 40)))
            addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }
    private val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(context, 18), dp(context, 6), dp(context, 18), 0)
        addView(receipt, LinearLayout.LayoutParams(-1, -2))
        addView(tools, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 16) })
        addView(cancel, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 6) })
    }
    private val scroll = ScrollView(context).apply { isVerticalScrollBarEnabled = false; addView(body) }
    private val footer = LinearLayout(context).apply {
        setPadding(dp(context, 18), dp(context, 8), dp(context, 18), dp(context, 12))
        addView(DialogVisualStyle.createSingleActionButton(context, R.string.action_close) { dismiss() }.apply { text = "\u5173\u95ed\u9762\u677f"; tag = "service-point-payment-close" }, LinearLayout.LayoutParams(-1, -2))
    }
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; tag = "service-point-payment-panel"
        // The first four radii are the top-left and top-right x/y pairs, so only the top corners
        // are rounded at 22dp and the edge resting on the screen bottom stays square.
        background = GradientDrawable().apply { setColor(context.getColor(R.color.message_info_background)); cornerRadii = floatArrayOf(dp(context, 22).toFloat(), dp(context, 22).toFloat(), dp(context, 22).toFloat(), dp(context, 22).toFloat(), 0f, 0f, 0f, 0f) }
        // Making the panel clickable consumes taps on it, so only taps on the bare scrim reach the
        // scrim's dismiss listener.
        isClickable = true
        addView(View(context).apply { background = GradientDrawable().apply { setColor(context.getColor(R.color.dialog_secondary_border)); cornerRadius = dp(context, 2).toFloat() } }, LinearLayout.LayoutParams(dp(context, 40), dp(context, 4)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(context, 12); bottomMargin = dp(context, 12) })
        addView(scroll, LinearLayout.LayoutParams(-1, -2)); addView(footer, LinearLayout.LayoutParams(-1, -2))
    }
    private val scrim = FrameLayout(context).apply {
        setBackgroundColor(Color.argb(92, 16, 42, 67)); setOnClickListener { dismiss() }
        addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }
    // bitmap and bitmapUrl cache the QR for one payUrl, so repeated display calls for the same URL
    // reuse the image instead of rebuilding it.
    private var current: ServicePointOrder? = null
    private var bitmap: Bitmap? = null
    private var bitmapUrl = ""
    private var busy = false
    // The setter reruns updateActions so the cancel link appears or hides as soon as the flag
    // changes.
    var canCloseOrder = false
        set(value) {
            field = value
            updateActions()
        }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE); setContentView(scrim)
        window?.run {
            // The window's own dimming is cleared because the scrim draws its own tint across the
            // full window.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            configureBottomSheetSafeArea(scrim, panel, 0)
        }
        // Every layout pass of the scrim, for example after rotation, refits the panel height.
        scrim.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> resizePanel() }
        setOnDismissListener { onBottomSafeAreaVisibilityChanged(false) }
    }

    fun displayCreating(option: ServicePointPackage) {
        // Clearing the cache here stops a QR from an earlier order from showing or being saved.
        current = null; bitmap = null; bitmapUrl = ""
        receipt.bind(option.amountYuan, option.points, "CREATING", null)
        updateActions(); showPanel()
    }

    fun display(order: ServicePointOrder) {
        current = order
        // current is updated before this check, and a non-terminal order under review or already
        // asked to close dismisses the sheet instead of rebinding it.
        if (!order.terminal && (order.state == "REVIEW" || order.closeRequested)) {
            dismiss()
            return
        }
        // Terminal orders drop the QR. The same payUrl with a cached bitmap reuses it, and a new
        // URL builds a fresh one, where any failure gives null and disables save and launch.
        bitmap = if (order.terminal) null else if (bitmapUrl == order.payUrl && bitmap != null) bitmap else runCatching { paymentBitmap(order.payUrl) }.getOrNull()
        bitmapUrl = order.payUrl
        // The last argument is true only for a payable order whose non-blank payUrl could not be
        // turned into a QR.
        receipt.bind(order.amountYuan, order.points, order.state, bitmap, !order.terminal && order.payUrl.isNotBlank() && bitmap == null)
        updateActions(); showPanel()
    }

    fun showError(message: String) {
        // Errors are ignored while hidden; the resize is posted because the error text may change
        // the receipt height.
        if (!isShowing) return
        receipt.showError(message); panel.post { resizePanel() }
    }

    fun setBusy(value: Boolean) {
        busy = value
        updateActions()
    }

    private fun showPanel() {
        // Window setup runs only on the first show; requesting insets lets the bottom safe-area
        // handling apply to the freshly shown window.
        if (!isShowing) {
            show(); onBottomSafeAreaVisibilityChanged(true)
            window?.run { setGravity(Gravity.BOTTOM); setLayout(-1, -1); decorView.setPadding(0, 0, 0, 0); applyBottomSheetStatusBarStyle(this) }
            scrim.requestApplyInsets()
        }
        // The resize is posted so it measures the newly bound content on a later pass.
        panel.post { resizePanel() }
    }

    private fun resizePanel() {
        // Before the first layout the scrim has no size, so there is nothing to fit against.
        if (scrim.width == 0 || scrim.height == 0) return
        val widthSpec = View.MeasureSpec.makeMeasureSpec(scrim.width, View.MeasureSpec.EXACTLY)
        scroll.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        footer.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // The 28dp matches the handle bar: 4dp tall plus 12dp margins above and below. For
        // example, at 1px per dp with a 68px footer and no padding, overhead is 96.
        val overhead = footer.measuredHeight + dp(context, 28) + panel.paddingBottom
        // The cap leaves 64dp of scrim above the panel but never drops below 80dp of scroll space.
        // With an 800px scrim, maximum is 736.
        val maximum = (scrim.height - dp(context, 64)).coerceAtLeast(overhead + dp(context, 80))
        // With 900px of content, target is 736 and the scroll gets 640px and scrolls. With 300px
        // of content, target is 396.
        val target = (overhead + scroll.measuredHeight).coerceAtMost(maximum)
        val scrollHeight = (target - overhead).coerceAtLeast(1)
        // Layout params are replaced only when the height changes, since each replacement
        // relayouts and fires the scrim listener again.
        if (scroll.layoutParams.height != scrollHeight) scroll.layoutParams = LinearLayout.LayoutParams(-1, scrollHeight)
        if (panel.layoutParams.height != target) panel.layoutParams = FrameLayout.LayoutParams(-1, target, Gravity.BOTTOM)
    }

    private fun tool(label: String, icon: Int, action: () -> Unit) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(context, 2), 0, dp(context, 2), dp(context, 4))
        minimumHeight = dp(context, 82); setOnClickListener { if (isEnabled) action() }
        addView(FrameLayout(context).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(context.getColor(R.color.notification_banner_background)) }
            addView(ImageView(context).apply { setImageResource(icon); imageTintList = ColorStateList.valueOf(context.getColor(R.color.accent)); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, FrameLayout.LayoutParams(dp(context, 28), dp(context, 28), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)))
        addView(createAuthText(context, label, 13f, R.color.primary_text).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 6) })
    }

    private fun updateActions() {
        listOf(save, launch).forEach { it.isEnabled = bitmap != null; it.alpha = if (it.isEnabled) 1f else .4f }
        refresh.isEnabled = !busy; refresh.alpha = if (busy) .45f else 1f
        // The cancel link needs an existing, non-terminal order with no close request, so it stays
        // hidden while an order is being created.
        cancel.visibility = if (canCloseOrder && current != null && current?.terminal == false && current?.closeRequested != true) View.VISIBLE else View.GONE
        cancel.isEnabled = !busy; cancel.alpha = if (busy) .45f else 1f
    }

    private fun saveQr() {
        val value = bitmap ?: return
        // The permission result and the save result are both reported as notices on the receipt.
        LegacyGalleryWritePermission.request(context) { granted ->
            if (granted) PaymentQrGallerySaver(context).save(value, "\u670d\u52a1\u70b9\u5145\u503c") { saved -> receipt.showNotice(if (saved) "\u4e8c\u7ef4\u7801\u5df2\u4fdd\u5b58\u5230\u76f8\u518c" else "\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u76f8\u518c\u6743\u9650") }
            else receipt.showNotice("\u672a\u83b7\u5f97\u76f8\u518c\u4fdd\u5b58\u6743\u9650")
        }
    }

    private fun launchPayment() {
        val order = current ?: return
        // Launching requires a QR because a missing bitmap means the payUrl was unusable or the
        // order is terminal.
        if (bitmap == null) return
        // The payUrl is URL-encoded into the qrcode parameter and the intent is pinned to the
        // Alipay package, so no chooser appears. If the app is absent, startActivity throws and
        // the catch shows a notice.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startapp?appId=10000007&qrcode=${Uri.encode(order.payUrl)}"))
            .setPackage("com.eg.android.AlipayGphone")
        try {
            context.startActivity(intent)
            // onPaymentLaunched runs only after startActivity returns without throwing.
            onPaymentLaunched()
        } catch (e: ActivityNotFoundException) {
            receipt.showNotice("\u672a\u5b89\u88c5\u652f\u4ed8\u5b9d\u3002\u53ef\u4fdd\u5b58\u4e8c\u7ef4\u7801\uff0c\u6216\u4f7f\u7528\u5176\u4ed6\u8bbe\u5907\u626b\u7801\u652f\u4ed8\u3002")
        }
    }
}

/*
 * Renders a payment link as a 640-pixel square QR code bitmap with a 4-module quiet zone. The
 * input must pass isHttpResourceUrl, or require throws IllegalArgumentException.
 */
internal fun paymentBitmap(raw: String): Bitmap {
    require(isHttpResourceUrl(raw))
    val size = 640
    val matrix = QRCodeWriter().encode(raw, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 4))
    val pixels = IntArray(size * size)
    // The flat index is read row by row: column it % size, row it / size. For example, it = 641 is
    // pixel (1, 1), which becomes opaque black when set and opaque white otherwise.
    repeat(size * size) { pixels[it] = if (matrix[it % size, it / size]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
