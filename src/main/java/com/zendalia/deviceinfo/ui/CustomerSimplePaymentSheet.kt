/*
 * Shows a bottom-sheet dialog for editing one customer payment method: a free-text entry for
 * OTHER, or a QR image that is picked, prepared and loaded for other methods, with the result
 * returned through a callback as a draft or null. Each call to edit rebuilds the form, shows the
 * dialog and slides the panel up. finish slides the panel down, dismisses the dialog and only then
 * runs the result action. A generation counter, advanced on every edit and every dismissal, lets
 * late image callbacks see that their session has ended. Layout and keyboard changes all go
 * through resize, which merges bursts of requests into one posted layout pass.
 */
@file:JvmName("CustomerSimplePaymentSheetKt")

package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreCustomerPaymentMethodDraft

/**
 * requestImage receives a callback to call with the chosen Uri or null. prepareImage, when given,
 * is passed to prepareCustomerSelection together with a kind, a method key and that Uri.
 */
internal class CustomerSimplePaymentSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val requestImage: (((Uri?) -> Unit) -> Unit),
    private val prepareImage: ((String, String, Uri, (Result<Unit>) -> Unit) -> Unit)? = null
) : Dialog(context) {
    private val title = context.simpleCustomerText("", 19f, true)
    private val form = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val scroll = FocusedInputAwareScrollView(context).apply { addView(form) }
    private val actions = LinearLayout(context)
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; isClickable = true
        setPadding(dp(context, 20), dp(context, 16), dp(context, 20), dp(context, 16))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 16)
        addView(title); addView(scroll, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 12) }); addView(actions, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 12) })
    }
    /**
     * Tapping the shade cancels the sheet. The panel is clickable, so taps on it are consumed and
     * do not reach the shade.
     */
    private val shade = View(context).apply { setBackgroundColor(Color.argb(97, 0, 0, 0)); setOnClickListener { cancel() } }
    private val root = FrameLayout(context).apply { addView(shade, FrameLayout.LayoutParams(-1, -1)); addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)) }
    /**
     * closing blocks repeat finishes and late layout passes once the exit animation starts.
     * resizing records that a pass is already posted, and imeInset holds the latest keyboard inset
     * from the window callback.
     */
    private var generation = 0; private var closing = false; private var imeInset = 0; private var resizing = false
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE); setContentView(root)
        window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); configureBottomSheetSafeArea(root, panel, dp(context, 16)) { imeInset = it; resize() } }
        // Only size changes trigger resize, so a view that merely moves queues no extra layout
        // pass.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom -> if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resize() }
        // Any dismissal that is delivered while the sheet is hidden, including the one at the end
        // of finish, advances generation so pending image callbacks are ignored, stops animations,
        // clears the form and reports the safe area as hidden.
        setOnDismissListener { if (isShowing) return@setOnDismissListener; generation++; panel.animate().cancel(); shade.animate().cancel(); form.removeAllViews(); actions.removeAllViews(); onBottomSafeAreaVisibilityChanged(false) }
    }

    fun edit(method: String, original: StoreCustomerPaymentMethodDraft?, onDone: (StoreCustomerPaymentMethodDraft?) -> Unit) {
        // A sheet that is still showing is dismissed first. token then takes the next value, so
        // only callbacks from this call match it.
        if (isShowing) dismiss(); val token = ++generation; closing = false; title.text = "设置${simplePaymentName(method)}收款"; form.removeAllViews(); actions.removeAllViews()
        val other = createCustomerEditInput(context, original?.paymentInformation.orEmpty(), R.string.customer_purchase_payment_other_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, 300, true)
        var uri: String = original?.qrUri.orEmpty(); var ready = false; val error = context.simpleCustomerText("", 13f).apply { setTextColor(context.getColor(R.color.action_stop)); visibility = View.GONE }
        // ready stays false until the current uri has loaded. The load result is ignored if the
        // sheet was reopened, is closing, or uri has changed since, so a slow load of a replaced
        // image cannot mark the new one ready or show a stale error.
        fun renderImage(button: TextView, image: ImageView) { ready = false; button.text = if (uri.isBlank()) "选择收款码" else "替换收款码"; if (uri.isBlank()) { image.setImageResource(R.drawable.ic_store); return }; val expected = uri; loadPaymentImage(image, expected) { if (generation == token && !closing && uri == expected) { ready = it; if (!it) { error.text = "收款码读取失败，请重新选择"; error.visibility = View.VISIBLE; resize() } } } }
        if (method == "OTHER") form.addView(other, LinearLayout.LayoutParams(-1, -2)) else {
            val image = ImageView(context).apply { contentDescription = "${simplePaymentName(method)}收款码"; scaleType = ImageView.ScaleType.FIT_CENTER; background = BusinessVisualStyle.createSurface(context, R.color.message_info_background, 8) }
            // The prepared result replaces uri only while this same session is showing and not
            // closing. A null url leaves the previous image in place.
            val button = context.simpleCustomerAction("选择收款码").also { action -> action.setOnClickListener { requestImage { selected -> prepareCustomerSelection(context, prepareImage, if (method == "WECHAT") "wechat-qr" else "alipay-qr", method.lowercase(), selected) { url -> if (url != null && isShowing && !closing && generation == token) { uri = url.toString(); error.visibility = View.GONE; renderImage(action, image) } } } } }
            image.setOnClickListener { button.performClick() }
            form.addView(image, LinearLayout.LayoutParams(-1, dp(context, 180))); form.addView(button, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) }); renderImage(button, image)
        }
        form.addView(error)
        // The clear option appears only for an existing method, and it passes null to onDone after
        // the exit animation.
        if (original != null) form.addView(context.simpleCustomerAction("清除该收款方式").also { it.setTextColor(it.context.getColor(R.color.action_stop)); it.setOnClickListener { finish { onDone(null) } } })
        actions.addView(context.simpleCustomerAction("取消").also { it.setOnClickListener { cancel() } }, LinearLayout.LayoutParams(0, -2, 1f))
        actions.addView(context.simpleCustomerAction("完成", true).also { it.setOnClickListener {
            // payeeName is never edited here; it is carried over from original or left empty.
            val payeeName = original?.payeeName.orEmpty(); val info = other.text.toString().trim()
            if (method == "OTHER" && info.isEmpty()) { other.error = "请填写收款信息"; other.requestFocus(); return@setOnClickListener }
            if (method != "OTHER" && uri.isBlank()) { error.text = "请选择收款码"; error.visibility = View.VISIBLE; resize(); return@setOnClickListener }
            // The chosen image must have finished loading. Pressing Done while the load is pending
            // or after it failed shows an error instead of finishing.
            if (method != "OTHER" && !ready) { error.text = "收款码尚未读取成功，请稍候或重新选择"; error.visibility = View.VISIBLE; resize(); return@setOnClickListener }
            // originalQrFileKey is kept only when the QR uri is unchanged; replacing the image
            // gives a different uri and so an empty key. OTHER stores no uri, and the other
            // methods keep the original paymentInformation.
            finish { onDone(StoreCustomerPaymentMethodDraft(method, payeeName, if (method == "OTHER") info else original?.paymentInformation.orEmpty(), if (original?.qrUri == uri) original?.originalQrFileKey.orEmpty() else "", if (method == "OTHER") "" else uri)) }
        } }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(context, 10) })
        // The window fills the screen from the bottom so the shade covers everything. The panel
        // starts one screen height below and slides up over 220 ms.
        super.show(); onBottomSafeAreaVisibilityChanged(true); window?.apply { setLayout(-1, -1); setGravity(Gravity.BOTTOM); decorView.setPadding(0, 0, 0, 0); applyBottomSheetStatusBarStyle() }; resize(); panel.translationY = context.resources.displayMetrics.heightPixels.toFloat(); panel.animate().translationY(0f).setDuration(220).setInterpolator(DecelerateInterpolator()).start()
    }

    private fun resize() {
        // Calls made while a pass is already posted are dropped, so a burst of layout and inset
        // changes produces one pass.
        if (!isShowing || closing || resizing) return
        resizing = true
        root.post {
            resizing = false
            if (!isShowing || closing) return@post
            // The action height hint is 12% of the height above the keyboard. For example, a 1000
            // px root with a 300 px inset gives 700 × 0.12 = 84.
            applyAdaptiveInputBottomSheetLayout(root, panel, scroll, topClearance = ((root.height - imeInset).coerceAtLeast(0) * 0.12f).toInt(), inputMethodBottomInset = imeInset)
        }
    }

    /**
     * Back presses and shade taps come here, so a cancel also animates out rather than dismissing
     * at once.
     */
    override fun cancel() { finish {} }
    /**
     * Does nothing when the sheet is hidden or already closing, so a double tap cannot run onDone
     * twice. dismiss runs before action.
     */
    private fun finish(action: () -> Unit) { if (!isShowing || closing) return; closing = true; panel.animate().translationY(panel.height.toFloat()).setDuration(150).withEndAction { dismiss(); action() }.start() }
}

/*
 * Maps a payment method code to the display name used by the sheet.
 */
fun simplePaymentName(method: String): String = when (method) { "WECHAT" -> "微信"; "ALIPAY" -> "支付宝"; else -> "其他" }
