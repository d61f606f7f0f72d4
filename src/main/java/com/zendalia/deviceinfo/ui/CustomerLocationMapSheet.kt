/*
 * Shows a dialog pinned to the bottom of the screen with a customer's position on a map page
 * loaded in a WebView, plus the address of that position. When the dialog is shown, the map and
 * address loads start, and the retry control starts them again. When the page finishes loading,
 * the coordinates are pushed into it. The address text is filled in one of two ways: from the
 * already resolved text, or from a lookup in a coroutine. The dismiss listener cancels that
 * coroutine, tears down the WebView and then calls onClosed.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.ZendaLiaApplication
import com.zendalia.deviceinfo.data.network.StoreCustomerLocationPayload
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class CustomerLocationMapSheet(
    context: Context,
    private val customerName: String,
    private val latitude: Double,
    private val longitude: Double,
    savedAddress: String,
    addressSource: String,
    private val resolvedAddress: String,
    private val onClosed: () -> Unit = {},
) : Dialog(context) {

    // Runs on the main thread, so the lookup result can be written straight to the TextView.
    // SupervisorJob keeps one failed launch from cancelling the scope; the scope is cancelled only
    // on dismiss.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val web = WebView(context)
    private val address = TextView(context).apply {
        textSize = 14f
        setTextColor(Color.rgb(49, 65, 83))
        tag = "customerLocationMap.address"
    }
    private val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(16), dp(16), dp(12))
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            // Radii come in x/y pairs in the order top-left, top-right, bottom-right, bottom-left,
            // so only the top corners are rounded. They are given in dp and scaled by density: 22
            // at density 3 gives 66 px.
            cornerRadii = floatArrayOf(22f, 22f, 22f, 22f, 0f, 0f, 0f, 0f).map { it * context.resources.displayMetrics.density }.toFloatArray()
        }
        tag = "customerLocationMap.sheet"
    }
    // Set while a lookup is running, so a repeated retry tap does not start a second lookup.
    private var loading = false

    init { requestWindowFeature(Window.FEATURE_NO_TITLE)

        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(TextView(context).apply {
            text = "$customerName · 新定位"; textSize = 18f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.rgb(35, 53, 74))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(TextView(context).apply {
            text = "关闭"; textSize = 16f; minHeight = dp(44); minWidth = dp(64); gravity = Gravity.CENTER; background = null; stateListAnimator = null; setTextColor(Color.rgb(23, 100, 192)); tag = "customerLocationMap.close"; setOnClickListener { dismiss() }
        })
        root.addView(header)

        // The page gets JavaScript but no file or content access, and never loads HTTP content
        // into an HTTPS page.
        web.settings.apply { javaScriptEnabled = true; allowFileAccess = false; allowContentAccess = false; mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; setSupportMultipleWindows(false) }
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // This runs after every finished load, including a reload from retry, so the page
                // always receives the coordinates again. It relies on the loaded HTML defining
                // window.setCustomerLocation.
                val payload = JSONObject().put("name", customerName).put("latitude", latitude).put("longitude", longitude)
                web.evaluateJavascript("window.setCustomerLocation($payload)", null)
            }
            // Only HTTPS requests to the TianDiTu map hosts go through; everything else gets an empty response.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val host = request.url.host.orEmpty()
                val isAllowedTianDiTu = request.url.scheme == "https" && (host.endsWith(".tianditu.gov.cn") || host.endsWith(".tianditu.com"))
                // Returning null lets the WebView fetch the request normally. Every other request
                // gets a zero-byte body instead of reaching the network.
                return if (isAllowedTianDiTu) null else WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
            }
            // Always returning true cancels every navigation the page starts, so the WebView stays
            // on the map page.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
        }
        // A height of 0 with weight 1 gives the map all the vertical space left after the header,
        // the address pane and the retry control.
        val mapParams = LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(10); bottomMargin = dp(12) }
        root.addView(web, mapParams)
        val locationBlock = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        locationBlock.addView(address)
        if (addressSource == "MANUAL") locationBlock.addView(TextView(context).apply {
            text = "客户填写地址：${savedAddress.ifBlank { "未填写（已手动清空）" }}"; textSize = 13f; setTextColor(Color.GRAY); setPadding(0, dp(8), 0, 0)
        })
        val addressPane = ScrollView(context).apply { addView(locationBlock) }
        // The pane is taller when the source is MANUAL, to make room for the extra line with the
        // customer-entered address.
        root.addView(addressPane, LinearLayout.LayoutParams(-1, dp(if (addressSource == "MANUAL") 96 else 58)))
        root.addView(TextView(context).apply {
            text = "重新加载"; textSize = 16f; minHeight = dp(44); gravity = Gravity.CENTER; background = null; stateListAnimator = null; setTextColor(Color.rgb(23, 100, 192))
            tag = "customerLocationMap.retry"
            setOnClickListener { loadMap(); loadAddress() }
        })
        setContentView(root)
        setCanceledOnTouchOutside(true)
        window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); setDimAmount(0.35f); setGravity(Gravity.BOTTOM); configureBottomSheetSafeArea(root, root, dp(12)) }
        // The scope is cancelled before the WebView is destroyed, so a pending lookup cannot write
        // text after teardown; onClosed runs last.
        setOnDismissListener { scope.cancel(); web.stopLoading(); web.destroy(); onClosed() }
    }

    override fun show() {
        super.show()
        // The height is set after super.show() because the window is sized at that point. It is
        // 60% of the display height: for example, 2400 px gives 1440.
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, (context.resources.displayMetrics.heightPixels * 0.60).toInt())
        loadMap(); loadAddress()
    }
    private fun loadMap() {
        val html = context.assets.open("customer-location-map.html").bufferedReader().use { it.readText() }
        // The base URL is an HTTPS origin, which keeps the page's relative and same-origin
        // requests on HTTPS.
        web.loadDataWithBaseURL("https://appassets.androidplatform.net/customer-location/", html, "text/html", "UTF-8", null)
    }
    private fun loadAddress() { if (loading) return
        if (resolvedAddress.isNotBlank()) { address.text = "定位地址：$resolvedAddress"; return }
        // Both isActive and isShowing must hold before the text is written, so a lookup that
        // finishes after dismissal changes nothing. A null result shows a retry hint. The finally
        // block clears loading even if the lookup throws or is cancelled.
        loading = true; address.text = "定位地址：正在获取…"; scope.launch { try { val app = context.applicationContext as ZendaLiaApplication; val result = app.appContainer.customerLocationAddresses.lookup(StoreCustomerLocationPayload(latitude.toString(), longitude.toString())); if (isActive && isShowing) address.text = if (result == null) "定位地址暂不可用，请重试" else "定位地址：${result.address}" } finally { loading = false } } }
    // Truncates toward zero: dp(16) at density 2.625 gives 42.
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
