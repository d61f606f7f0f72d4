/*
 * Prints one delivery or purchase task's closing receipt on a saved LAN printer. The extras
 * "task.print.key" (the task key) and "task.print.kind" ("DELIVERY" or "PURCHASE") name the task;
 * TaskPrintRepository checks the session's store-management right and turns the closing preview
 * into a snapshot. The receipt is built from that snapshot with the printed content and logo the
 * printer page keeps for this account and store, previewed on the page, and sent on "打印" to the
 * chosen printer (the default one at first; "选择打印机" switches it for this print).
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zendalia.deviceinfo.data.network.EggApiCoreClient
import com.zendalia.deviceinfo.printer.LanPrinterClient
import com.zendalia.deviceinfo.printer.LanPrinterProtocol
import com.zendalia.deviceinfo.printer.PrinterLogoRaster
import com.zendalia.deviceinfo.printer.PrinterLogoRepository
import com.zendalia.deviceinfo.printer.PrinterLogoSettings
import com.zendalia.deviceinfo.printer.PrinterPreferences
import com.zendalia.deviceinfo.printer.PrinterPreferencesStore
import com.zendalia.deviceinfo.printer.PrinterPrintContent
import com.zendalia.deviceinfo.printer.TaskPrintDocument
import com.zendalia.deviceinfo.printer.TaskPrintRepository
import com.zendalia.deviceinfo.printer.TaskPrintSnapshot
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.BusinessHistoryVisuals
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.TaskPrintPreviewView
import com.zendalia.deviceinfo.ui.TaskPrinterSheet
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskPrintActivity : Activity() {
    /**
     * A SupervisorJob keeps one failed coroutine from cancelling the others in this scope.
     * Main.immediate runs the state updates and view work on the main thread. onDestroy cancels
     * the scope, which stops a running load or print.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The predicate always accepts the back gesture, and back simply finishes the activity.
     */
    private val back by lazy { BackNavigationHandler(this, { true }) { finish() } }
    private val client by lazy { LanPrinterClient(this) }
    private val visuals by lazy { BusinessHistoryVisuals(this) }
    private lateinit var page: DetailPageView
    private lateinit var preview: TaskPrintPreviewView
    /**
     * Created once and moved into each newly built body by render, so its text carries over
     * between renders; the tag lets the view be found.
     */
    private val status by lazy { visuals.text("", 13f, color = R.color.secondary_text).apply { tag = "task.print.status" } }
    /**
     * The running load. load cancels it before starting another, so only the latest read can fill
     * the fields.
     */
    private var job: Job? = null
    private var sheet: TaskPrinterSheet? = null
    private var scopeKey = ""
    /**
     * Null until load succeeds. While it is null, render returns at once and onResume does not
     * reload.
     */
    private var snapshot: TaskPrintSnapshot? = null
    private var content = PrinterPrintContent()
    private var preferences = PrinterPreferences()
    private var logo = PrinterLogoSettings()
    private var logoRepository: PrinterLogoRepository? = null
    private var logoImage: Bitmap? = null
    private var document: TaskPrintDocument? = null
    /**
     * IP of the printer used for this print; null means none chosen. reloadLocal resets it to the
     * default when the saved printers no longer contain it.
     */
    private var selected: String? = null
    /**
     * True while a print is being sent. It disables both bottom actions, blocks choosePrinter and
     * print, and stops onResume from rebuilding the page.
     */
    private var busy = false

    /**
     * Read from the intent on each access; a missing extra gives an empty string.
     */
    private val key: String get() = intent.getStringExtra("task.print.key").orEmpty()
    private val kind: String get() = intent.getStringExtra("task.print.kind").orEmpty()
    /**
     * Any kind other than "DELIVERY", including an empty one, gets the purchase title.
     */
    private val pageTitle: String get() = if (kind == "DELIVERY") "打印送货任务" else "打印进货任务"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        back.register()
        page = DetailPageView(this)
        preview = TaskPrintPreviewView(this)
        setContentView(page)
        AuthDetailNavigationBarStyle(window).setActive(true)
        // Top and bottom insets come from the first callback and left and right from the second;
        // each keeps the other pair of paddings as they are.
        page.observeAuthSafeInsets(
            { top, bottom -> page.setPadding(page.paddingLeft, top, page.paddingRight, bottom) },
            { left, _, right, _ -> page.setPadding(left, page.paddingTop, right, page.paddingBottom) },
        )
        // Shown without a retry button until load replaces it with the receipt or with an error
        // notice.
        notice("正在读取任务…", false)
        load()
    }

    override fun onResume() {
        super.onResume()
        // Printers or content changed on the printer page are picked up on return.
        if (snapshot != null && !busy) reloadLocal()
    }

    override fun onDestroy() {
        back.unregister()
        sheet?.dismiss()
        scope.cancel()
        super.onDestroy()
    }

    private fun load() {
        job?.cancel()
        job = scope.launch {
            try {
                val container = appContainer()
                // requireNotNull throws IllegalArgumentException carrying this message; the catch
                // below shows the message with a retry button.
                val session = requireNotNull(container.sessionRepository.loadVerifiedSession()) { "登录状态已失效，请重新登录" }
                val store = requireNotNull(session.activeStoreId) { "请先选择店铺" }
                // The same length-prefixed scope the printer page is opened with, so this receipt
                // uses the content and logo saved there.
                scopeKey = listOf("https://api.example", session.userId, store).joinToString("|") { "${it.length}:$it" }
                logoRepository = PrinterLogoRepository(this@TaskPrintActivity, container.trackingApi as EggApiCoreClient, container.sessionRepository, scopeKey)
                // The store name becomes the fallback shop name for the printed content read just
                // below.
                val (loaded, storeName) = TaskPrintRepository(container.trackingApi, session.userId, store).load(key, kind)
                snapshot = loaded
                // The first content read runs on the IO dispatcher; later rereads in reloadLocal
                // pass the shop name kept in content.
                content = withContext(Dispatchers.IO) { PrinterPreferencesStore(this@TaskPrintActivity, scopeKey).loadContent(storeName) }
                reloadLocal()
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the job, through a new load or onDestroy, is not
                // shown as a read failure.
                throw error
            } catch (error: Exception) {
                Log.w("TaskPrint", "Cannot load task receipt", error)
                notice(error.message ?: "任务单读取失败，请重新读取", true)
            }
        }
    }

    /** Rereads the saved printers and logo and rebuilds the receipt for the chosen printer's paper. */
    private fun reloadLocal() {
        try {
            content = PrinterPreferencesStore(this, scopeKey).loadContent(content.shopName)
            preferences = PrinterPreferencesStore(this, scopeKey).load()
            // This also covers the first pass, when selected is still null. The default IP may
            // itself be null, and render then reports that no printer is chosen.
            if (preferences.printers.none { it.ip == selected }) selected = preferences.defaultIP
            // No repository yet means load has not finished, so the default logo settings are
            // used.
            logo = logoRepository?.local() ?: PrinterLogoSettings()
            render("")
        } catch (error: Exception) {
            notice(error.message ?: "打印设置读取失败，请重试", true)
        }
    }

    private fun render(message: String) {
        val loaded = snapshot ?: return
        // Paper width follows the selected printer and falls back to 58 when no saved printer has
        // that IP.
        val paperWidth = preferences.printers.firstOrNull { it.ip == selected }?.paperWidthMm ?: 58
        // A logo preview that throws leaves the receipt without a logo instead of failing the
        // render; a disabled logo gives none.
        logoImage = if (logo.enabled) runCatching { logoRepository?.preview(logo, null, paperWidth) }.getOrNull() else null
        // The document and its print time are rebuilt on every render, so the preview and the
        // bytes sent to the printer match the current paper width.
        val built = TaskPrintDocument.build(loaded, content.validated(), LanPrinterProtocol.printTime(content.timeFormat), paperWidth)
        document = built
        preview.bind(built, logoImage)
        val printer = preferences.printers.firstOrNull { it.ip == selected }
        // A non-empty message, such as a print result, takes the place of the printer line.
        status.text = message.ifEmpty {
            if (printer == null) "尚未选择打印机" else "打印机：${printer.name} · ${printer.ip} · ${printer.paperWidthMm} mm"
        }
        // A View can have only one parent. Adding status and preview to a new body without first
        // detaching them from the old one would throw IllegalStateException.
        listOf(status, preview).forEach { (it.parent as? ViewGroup)?.removeView(it) }
        val body = visuals.column().apply {
            setPadding(visuals.dp(16), visuals.dp(12), visuals.dp(16), visuals.dp(96))
            addView(status, visuals.full())
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            addView(preview, LinearLayout.LayoutParams(-1, -2).apply { topMargin = visuals.dp(12); gravity = Gravity.CENTER_HORIZONTAL })
        }
        // The whole page is replaced on every render, so the enabled state of both actions always
        // reflects the current busy flag.
        page.showPage(
            title = pageTitle,
            content = ScrollView(this).apply { addView(body) },
            bottomActions = listOf(
                DetailPageBottomAction("选择打印机", ::choosePrinter, secondary = true, enabled = !busy),
                DetailPageBottomAction("打印", ::print, primary = true, enabled = !busy),
            ),
            onBack = ::finish,
        )
    }

    private fun choosePrinter() {
        // At most one sheet can be open, and none while a print is in flight.
        if (busy || sheet?.isShowing == true) return
        // Picking a printer re-renders for that printer's paper. "manage" opens the printer page
        // with the same store name and scope, and onResume picks up any changes made there.
        sheet = TaskPrinterSheet(
            this,
            preferences.printers,
            selected,
            select = { ip -> selected = ip; render("") },
            manage = {
                startActivity(
                    Intent(this, PrinterActivity::class.java)
                        .putExtra("printer.storeName", content.shopName)
                        .putExtra("printer.contentScope", scopeKey)
                )
            },
            closed = { sheet = null },
        ).also { it.open() }
    }

    private fun print() {
        if (busy) return
        // With no printer selected, the chooser opens instead of printing.
        val ip = selected ?: return choosePrinter()
        val built = document ?: return
        // Without a local network nothing is sent; the message only replaces the status line.
        val local = client.localNetwork() ?: return render(getString(R.string.printer_same_network))
        // Set before the coroutine starts, so a second tap is ignored and the render just below
        // already shows both actions disabled.
        busy = true
        render("正在发送打印内容…")
        scope.launch {
            val message = try {
                // Without a logo the document command gets an empty byte array.
                val logoCommand = logoImage?.let { PrinterLogoRaster.command(it) } ?: ByteArray(0)
                // The printer is probed first, and its live result, not the bare IP, is the target
                // of the payload.
                val live = client.probe(local, ip)
                client.printPayload(local, live, built.command(logoCommand))
                "已发送到打印机，请查看是否出纸"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                error.message ?: "打印失败，请重试"
            }
            // Reset after both success and failure. A cancellation skips this, but it only happens
            // when the scope is torn down.
            busy = false
            render(message)
        }
    }

    /**
     * Replaces the whole page. The retry action first shows the loading notice and then reruns
     * load.
     */
    private fun notice(message: String, retry: Boolean) {
        page.showPage(
            title = pageTitle,
            content = visuals.card().apply {
                addView(visuals.text(message).apply { tag = "task.print.notice" })
                if (retry) addView(visuals.action("重新读取") { notice("正在读取任务…", false); load() })
            },
            bottomActions = listOf(DetailPageBottomAction("返回", ::finish, secondary = true)),
            onBack = ::finish,
        )
    }
}
