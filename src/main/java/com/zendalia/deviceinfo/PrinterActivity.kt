/*
 * Drives a screen for finding, connecting, saving and test-printing LAN printers, and for editing
 * the printed content, paper width and logo. Page callbacks enter guarded methods that set a
 * `busy` tag and take a generation ticket. Each method then launches on the main scope, does disk
 * or network work off the main thread, writes the results back into the activity's fields and
 * calls `render`. Nothing but the logo toggle is accepted until
 * preferences have loaded and `ready` is true. `onStop` invalidates all work in flight and clears
 * `ready`, so `onStart` reloads. Logo work runs on its own job and `logoBusy` flag beside the main
 * `busy` tag.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import com.zendalia.deviceinfo.data.network.EggApiCoreClient
import com.zendalia.deviceinfo.printer.LanPrinter
import com.zendalia.deviceinfo.printer.LanPrinterClient
import com.zendalia.deviceinfo.printer.PrinterConnectionException
import com.zendalia.deviceinfo.printer.PrinterContentField
import com.zendalia.deviceinfo.printer.PrinterLocalNetwork
import com.zendalia.deviceinfo.printer.PrinterLogoRaster
import com.zendalia.deviceinfo.printer.PrinterLogoRepository
import com.zendalia.deviceinfo.printer.PrinterLogoSettings
import com.zendalia.deviceinfo.printer.PrinterPreferences
import com.zendalia.deviceinfo.printer.PrinterPreferencesStore
import com.zendalia.deviceinfo.printer.PrinterPrintContent
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.PrinterContentSheet
import com.zendalia.deviceinfo.ui.PrinterIPSheet
import com.zendalia.deviceinfo.ui.PrinterLogoSheet
import com.zendalia.deviceinfo.ui.PrinterPageView
import com.zendalia.deviceinfo.ui.PrinterPaperSheet
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrinterActivity : Activity() {
    /**
     * The store is keyed by the "printer.contentScope" intent extra and falls back to "device"
     * when the extra is missing. It is lazy, so the intent is read only on first use, after the
     * activity exists.
     */
    internal val store by lazy { PrinterPreferencesStore(this, intent.getStringExtra("printer.contentScope") ?: "device") }
    private val client by lazy { LanPrinterClient(this) }
    /**
     * Uses the same scope extra and fallback as `store`, so logo settings and print content are
     * kept under one scope.
     */
    internal val logoRepository by lazy { PrinterLogoRepository(this, appContainer().operatingLossApi as EggApiCoreClient, appContainer().sessionRepository, intent.getStringExtra("printer.contentScope") ?: "device") }
    /**
     * `SupervisorJob` stops one failed launch from cancelling the others, and `onDestroy` cancels
     * them all together. `Main.immediate` means field writes made after a
     * `withContext(Dispatchers.IO)` returns happen back on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val back by lazy { BackNavigationHandler(this, { true }) { finish() } }
    /**
     * Each sheet field is non-null only while that sheet is open, and the `isShowing` checks stop
     * a second copy from opening.
     */
    private lateinit var page: DetailPageView; private lateinit var views: PrinterPageView; private var sheet: PrinterIPSheet? = null
    private var paperSheet: PrinterPaperSheet? = null
    internal var contentSheet: PrinterContentSheet? = null
    private var logoSheet: PrinterLogoSheet? = null
    private lateinit var imagePicker: MainImagePickerController
    internal var logo: PrinterLogoSettings = PrinterLogoSettings()
    private var logoImage: Bitmap? = null
    private var logoStatus: String = "\u9ed8\u8ba4\u4f7f\u7528\u542f\u52a8\u9875\u7ba1\u5bb6"
    /**
     * `logoBusy` and `logoJob` track logo refresh and save separately from `busy` and `job`, and
     * most main operations refuse to start while either kind of work is running.
     */
    private var logoBusy = false
    private var logoJob: Job? = null
    internal var preferences = PrinterPreferences()
    internal var content: PrinterPrintContent = PrinterPrintContent()
    /**
     * `local` is the last network seen, and a change in its identity marks every device offline.
     * `selected` is the IP of the printer last connected, or null.
     */
    private var local: PrinterLocalNetwork? = null; internal var devices: List<LanPrinter> = emptyList(); internal var selected: String? = null
    // Every async operation captures the generation as a ticket; results arriving after it changed are ignored.
    internal var busy = ""; internal var message = ""; internal var ready = false; internal var generation = 0
    /**
     * `job` holds the single running main operation. It is cancelled by `onStop` and by closing
     * the IP sheet during a connect.
     */
    private var job: Job? = null; private var alert: AlertDialog? = null
    /**
     * Width of the selected saved printer; for example, when nothing is selected or the IP is not
     * saved, this gives 58.
     */
    private val paperWidth: Int get() = preferences.printers.firstOrNull { it.ip == selected }?.paperWidthMm ?: 58

    /**
     * `render` returns early until `views` is initialised, so `views` must be built before
     * anything calls it. Preferences are not loaded here; `onStart` does that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); back.register(); imagePicker = MainImagePickerController(this)
        page = DetailPageView(this).apply { setBackgroundColor(getColor(R.color.delivery_header_background)) }
        // Content toggles go straight to `saveContent` through `withEnabled`, without opening the
        // content sheet.
        views = PrinterPageView(this, ::scan, ::manual, ::testPrint, ::editContent, { field, enabled -> saveContent(content.withEnabled(field, enabled)) }, ::delete, { device -> connect(device.ip) })
        views.onEditPaper = ::editPaper
        views.onEditLogo = ::editLogo
        // The toggle is dropped while any main or logo work is running; otherwise it saves the
        // current logo with only `enabled` changed and null bytes.
        views.onToggleLogo = { value -> if (!logoBusy && busy.isEmpty()) saveLogo(logo.copy(enabled = value), null) }
        page.showPage(getString(R.string.printer_page_title), views, bottomActions = listOf(DetailPageBottomAction("\u8fd4\u56de", { finish() }, primary = true)), onBack = { finish() })
        setContentView(page); AuthDetailNavigationBarStyle(window).setActive(true)
        page.observeAuthSafeInsets({ top, bottom -> page.setPadding(page.paddingLeft, top, page.paddingRight, bottom) }) { left, _, right, _ -> page.setPadding(left, page.paddingTop, right, page.paddingBottom) }
        // The network is captured before the first render so the page can show it even before
        // preferences load.
        local = client.localNetwork(); render()
    }

    /**
     * If the network identity changed while stopped, every known device is copied with both flags
     * false. Because `onStop` clears `ready`, each restart reloads preferences unless a load is
     * already running.
     */
    override fun onStart() { super.onStart(); val current = client.localNetwork(); if (current?.identity != local?.identity) devices = devices.map { it.copy(it.ip, it.name, false, false) }; local = current; if (!ready && busy.isEmpty()) loadPreferences() else render() }

    /**
     * Reads the printer list and the print content together on the IO dispatcher. On failure
     * `ready` stays false, which blocks scan, connect, delete and print until the next `onStart`
     * load succeeds.
     */
    private fun loadPreferences() { val id = ++generation; busy = "load"; render(); job = scope.launch { loadPreferences(id) } }

    /**
     * Bumping the generation before cancelling makes every pending result stale, so late
     * completions change nothing. An interrupted print gets a special message because paper may
     * already have come out. The logo sheet is left open here and is only dismissed in
     * `onDestroy`.
     */
    override fun onStop() { generation += 1; job?.cancel(); job = null; logoJob?.cancel(); logoJob = null; logoBusy = false; logoSheet?.setBusy(false); if (busy == "print") message = "\u6253\u5370\u7ed3\u679c\u5f85\u786e\u8ba4\uff0c\u8bf7\u5148\u68c0\u67e5\u662f\u5426\u5df2\u7ecf\u51fa\u7eb8"; busy = ""; devices = devices.map { it.copy(it.ip, it.name, false, false) }; ready = false; sheet?.dismiss(); sheet = null; paperSheet?.dismiss(); paperSheet = null; contentSheet?.dismiss(); contentSheet = null; alert?.dismiss(); alert = null; super.onStop() }
    /**
     * Cancelling the scope ends every coroutine, including untracked launches such as the one in
     * `chooseLogo`.
     */
    override fun onDestroy() { back.unregister(); scope.cancel(); imagePicker.clear(); logoSheet?.dismiss(); super.onDestroy() }
    @Deprecated("Existing image picker result bridge")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { super.onActivityResult(requestCode, resultCode, data); imagePicker.handleActivityResult(requestCode, resultCode, data) }

    internal fun scan() {
        // The network is read again on each scan, because a null network means there is no subnet
        // to scan.
        if (busy.isNotEmpty() || !ready) return; val current = client.localNetwork().also { local = it }; if (current == null) { message = getString(R.string.printer_same_network); render(); return }; val id = ++generation; busy = "scan"; message = ""; render()
        job = scope.launch {
            // `CancellationException` is rethrown so that a stop or a newer operation is not
            // reported as a failure. `busy` is cleared only while this ticket is current, because
            // after a bump a newer operation owns it.
            try {
                val found = client.scan(current) { done, total -> if (id == generation) views.progress(done, total) }
                if (id != generation) return@launch
                // Saved printers that did not answer are added as offline entries. For example,
                // found [.10] and saved [.10, .20] gives .10 from the scan and .20 offline. The
                // list is sorted by IP as text, so "…1.100" sorts before "…1.20".
                val stored = preferences.printers.filter { saved -> found.none { it.ip == saved.ip } }.map { LanPrinter(it.ip, it.name, false) }
                devices = (found + stored).sortedBy { it.ip }
                // The limited-subnet notice takes priority even when nothing was found.
                message = when { current.subnet.limited -> getString(R.string.printer_large_network); found.isEmpty() -> "\u672a\u53d1\u73b0\u5728\u7ebf\u6253\u5370\u673a\uff0c\u5df2\u4fdd\u7559\u4fdd\u5b58\u8bb0\u5f55"; else -> "\u9009\u62e9\u8bbe\u5907\u8fde\u63a5\u540e\u4fdd\u5b58\u5230\u672c\u673a" }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { if (id == generation) message = e.message ?: "\u626b\u63cf\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5" } finally { if (id == generation) { busy = ""; render() } }
        }
    }

    internal fun manual() {
        if (busy.isNotEmpty() || !ready || sheet?.isShowing == true) return
        if (client.localNetwork() == null) { message = getString(R.string.printer_same_network); render(); return }
        // The sheet's close callback aborts a connect in progress by bumping the generation and
        // cancelling the job; entered addresses go through `connect`.
        sheet = PrinterIPSheet(this, selected ?: "", { connect(it) }) { if (busy == "connect") { generation += 1; job?.cancel(); busy = ""; render() }; sheet = null }.also(PrinterIPSheet::open)
    }

    internal fun connect(ip: String) {
        if (busy.isNotEmpty() || !ready) return
        val current = client.localNetwork() ?: run { message = getString(R.string.printer_same_network); render(); return }
        local = current; val id = ++generation; busy = "connect"; sheet?.setBusy(true); render()
        job = scope.launch {
            try {
                // The probed printer is merged into a copy of the preferences and saved to disk
                // before any field changes, so a failed probe or save leaves the in-memory state
                // as it was.
                val next = client.probe(current, ip); val nextState = preferences.saving(next)
                withContext(Dispatchers.IO) { store.save(nextState) }
                if (id != generation) return@launch
                // The connected IP becomes `selected`, and its entry in `devices` is replaced by
                // the fresh probe result. `updateLogoImage` runs again because `paperWidth` may
                // now differ.
                preferences = nextState; selected = ip; updateLogoImage(); devices = (devices.filterNot { it.ip == ip } + next).sortedBy { it.ip }; busy = ""; message = "\u5df2\u8fde\u63a5\u5e76\u4fdd\u5b58\u5230\u672c\u673a"; sheet?.dismiss(); sheet = null
            } catch (e: CancellationException) { throw e } catch (e: Exception) { if (id == generation) { message = e.message ?: "\u8fde\u63a5\u6216\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"; sheet?.showFailure(message) } } finally { if (id == generation) { busy = ""; render() } }
        }
    }

    internal fun delete(device: LanPrinter) {
        if (busy.isNotEmpty() || !ready) return
        // The work starts only when the confirm button is pressed, and the ticket is taken at that
        // moment rather than when the dialog opens.
        alert = AlertDialog.Builder(this).setTitle("\u5220\u9664\u8fd9\u53f0\u6253\u5370\u673a\uff1f").setMessage("${device.name}\n${device.ip}\n\n\u53ea\u5220\u9664\u672c\u673a\u4fdd\u5b58\u8bb0\u5f55\uff0c\u4e0d\u4f1a\u91cd\u7f6e\u6253\u5370\u673a\u3002\u9700\u8981\u4f7f\u7528\u65f6\u53ef\u91cd\u65b0\u6dfb\u52a0\u3002").setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u5220\u9664") { _, _ ->
            val id = ++generation; busy = "save"; render(); job = scope.launch {
                runCatching { run { val nextState = preferences.deleting(device.ip); withContext(Dispatchers.IO) { store.save(nextState) }; nextState } }.onSuccess {
                    // Clearing `selected` for the removed printer makes `paperWidth` fall back to
                    // 58. `refreshLogo` then runs, and it returns at once if the scope extra is
                    // absent.
                    if (id != generation) return@onSuccess; preferences = it; if (selected == device.ip) selected = null; devices = devices.filterNot { value -> value.ip == device.ip }; busy = ""; message = getString(R.string.printer_deleted_saved); render(); refreshLogo()
                }.onFailure { if (id != generation) return@onFailure; busy = ""; message = it.message ?: getString(R.string.printer_delete_failed); render() }
            }
        }.show()
    }

    internal fun editPaper(ip: String) {
        if (!ready || busy.isNotEmpty() || logoBusy || paperSheet?.isShowing == true) return
        // Only saved printers can have a paper width, so an IP that is not saved is ignored.
        val printer = preferences.printers.firstOrNull { it.ip == ip } ?: return
        paperSheet = PrinterPaperSheet(this, printer, { savePaper(ip, it) }) { paperSheet = null }.also(PrinterPaperSheet::open)
    }

    internal fun savePaper(ip: String, width: Int) {
        if (!ready || busy.isNotEmpty()) return
        val id = ++generation; busy = "save"; paperSheet?.setBusy(true); render()
        job = scope.launch {
            try {
                val state = preferences.settingPaperWidth(ip, width); withContext(Dispatchers.IO) { store.save(state) }
                if (id != generation) return@launch
                // The logo preview is rebuilt because its raster depends on the paper width.
                preferences = state; updateLogoImage(); message = "\u6253\u5370\u7eb8\u5bbd\u5ea6\u5df2\u4fdd\u5b58\uff1a" + width + " mm"; paperSheet?.dismiss(); paperSheet = null
            } catch (e: CancellationException) { throw e } catch (e: Exception) { if (id == generation) { message = e.message ?: "\u7eb8\u5bbd\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"; paperSheet?.showFailure(message) } } finally { if (id == generation) { busy = ""; render() } }
        }
    }

    internal fun editContent(field: PrinterContentField = PrinterContentField.SHOP) {
        if (busy.isNotEmpty() || !ready || contentSheet?.isShowing == true) return
        // Defaults to the SHOP field. The sheet shows the current logo preview at the selected
        // printer's width.
        contentSheet = PrinterContentSheet(this, content, field, ::saveContent).also { it.renderLogo(logo, logoImage, paperWidth); it.open() }
    }

    internal fun saveContent(value: PrinterPrintContent) {
        // Checks `ready` as well as `busy`, because the page's content toggles also call it
        // directly.
        if (busy.isNotEmpty() || !ready) return
        val id = ++generation; busy = "save"; contentSheet?.setBusy(true); render()
        job = scope.launch {
            runCatching { run { withContext(Dispatchers.IO) { store.saveContent(value) }; value } }.onSuccess {
                if (id != generation) return@onSuccess; content = it; busy = ""; message = getString(R.string.printer_content_updated); contentSheet?.dismiss(); contentSheet = null; render()
            }.onFailure { if (id != generation) return@onFailure; busy = ""; message = it.message ?: getString(R.string.printer_content_failed); contentSheet?.showFailure(message); render() }
        }
    }

    internal fun testPrint() {
        // Guards run in this order: an enabled logo whose image failed to build blocks printing;
        // no selection returns silently; invalid content shows its error and opens the editor.
        if (busy.isNotEmpty() || logoBusy || !ready) return
        if (logo.enabled && logoImage == null) {
            message = "Logo\u56fe\u7247\u5c1a\u672a\u51c6\u5907\u5b8c\u6210\uff0c\u8bf7\u8054\u7f51\u91cd\u65b0\u52a0\u8f7d"
            render()
            return
        }
        val targetIp = selected ?: return
        val validatedContent = try {
            content.validated()
        } catch (error: IllegalArgumentException) {
            message = error.message.orEmpty()
            render()
            editContent()
            return
        }
        val current = client.localNetwork() ?: run { local = null; message = getString(R.string.printer_same_network); render(); return }
        local = current; val id = ++generation; busy = "print"; message = "\u6b63\u5728\u8fde\u63a5\u5e76\u53d1\u9001\u6d4b\u8bd5\u5185\u5bb9\u2026"; render()
        job = scope.launch {
            // On failure, the printer is copied with flags false and true unless the error is a
            // `PrinterConnectionException` with `uncertain` set, in which case its state is left
            // alone.
            try {
                // An empty command is sent when the logo is disabled or its image is null.
                val command = (if (logo.enabled) logoImage?.let { PrinterLogoRaster.command(it) } else null) ?: ByteArray(0)
                // Probing before printing refreshes the device entry that is written back on
                // success.
                val live = client.probe(current, targetIp)
                client.print(current, live, validatedContent, command, paperWidth)
                if (id != generation) return@launch
                devices = devices.map { if (it.ip == targetIp) live else it }; message = getString(R.string.printer_test_pending)
                // The device cannot report whether paper came out, so the user's answer only sets
                // the message.
                alert = AlertDialog.Builder(this@PrinterActivity).setTitle(R.string.printer_test_sent).setMessage(R.string.printer_test_confirm).setNegativeButton(R.string.printer_test_no) { _, _ -> message = getString(R.string.printer_test_failed); render() }.setPositiveButton(R.string.printer_test_yes) { _, _ -> message = getString(R.string.printer_test_passed); render() }.show()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { if (id == generation) { message = e.message ?: "\u6d4b\u8bd5\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u5148\u68c0\u67e5\u662f\u5426\u5df2\u7ecf\u51fa\u7eb8"; if ((e as? PrinterConnectionException)?.uncertain != true) devices = devices.map { if (it.ip == targetIp) it.copy(it.ip, it.name, false, true) else it } } } finally { if (id == generation) { busy = ""; render() } }
        }
    }

    internal fun render() {
        if (!::views.isInitialized) return; val saved = preferences.printers.map { it.ip }.toSet()
        // The logo spinner shows only when no main operation is running; for example, busy "" with
        // `logoBusy` true renders as "logo".
        val visibleBusy = if (logoBusy && busy.isEmpty()) "logo" else busy
        views.render(local, devices, selected, saved, visibleBusy, message, content, ready, preferences.printers.associate { it.ip to it.paperWidthMm })
        views.renderLogo(logo, logoImage, logoStatus)
    }

    /**
     * Logo operations are guarded by `logoBusy` rather than the generation. This refresh is
     * skipped when the intent has no scope extra, even though `store` falls back to "device".
     */
    internal fun refreshLogo() {
        if (!ready || logoBusy || logoSheet?.isShowing == true) return
        if (intent.getStringExtra("printer.contentScope") == null) return
        logoBusy = true; render()
        logoJob = scope.launch {
            try { logo = logoRepository.refresh(); updateLogoImage(); logoStatus = "\u672c\u5730\u5df2\u4fdd\u5b58 \u00b7 \u4e91\u7aef\u5df2\u540c\u6b65" }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { logoStatus = "\u4e91\u7aef\u8bfb\u53d6\u5931\u8d25 \u00b7 \u4fdd\u7559\u672c\u673a\u914d\u7f6e"; message = error.message ?: "Logo\u6682\u672a\u540c\u6b65\uff0c\u8bf7\u91cd\u8bd5" }
            finally { logoBusy = false; render() }
        }
    }

    internal fun editLogo() {
        if (!ready || busy.isNotEmpty() || logoBusy || logoSheet?.isShowing == true) return
        // `paperWidth` is read once when the sheet opens, so the preview and the save both use the
        // width at that moment.
        logoSheet = PrinterLogoSheet(this, logo, content, { value, bytes ->
            logoRepository.preview(value, bytes, paperWidth)
        }, { chooseLogo() }, ::saveLogo, paperWidth)
            .also { it.open() }
    }

    internal fun chooseLogo() {
        val sheet = logoSheet ?: return
        // The sheet is captured when the picker opens; a null URI or a sheet that has since closed
        // ends the callback. Validation runs on the IO dispatcher, and the sheet is updated back
        // on the main thread.
        imagePicker.requestImage { uri ->
            if (uri == null || !sheet.isShowing) return@requestImage
            scope.launch {
                runCatching {
                    run {
                        val nextValue = withContext(Dispatchers.IO) { logoRepository.prepare(uri) }
                        sheet.selected(nextValue)
                    }
                }.onFailure { message = it.message ?: "Logo\u56fe\u7247\u65e0\u6cd5\u8bfb\u53d6"; sheet.showFailure(message) }
            }
        }
    }

    /**
     * `logo` is assigned only if the repository save returns, so a failure keeps the previous logo
     * and shows the error in the sheet.
     */
    internal fun saveLogo(value: PrinterLogoSettings, bytes: ByteArray?) {
        if (busy.isNotEmpty() || logoBusy) return
        logoBusy = true; logoSheet?.setBusy(true); render()
        logoJob = scope.launch {
            try {
                logo = logoRepository.save(value, bytes); updateLogoImage()
                logoStatus = "\u672c\u5730\u5df2\u4fdd\u5b58 \u00b7 \u4e91\u7aef\u5df2\u540c\u6b65"; message = "\u54c1\u724cLogo\u5df2\u4fdd\u5b58\u5e76\u540c\u6b65"
                logoSheet?.dismiss(); logoSheet = null
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) { message = error.message ?: "\u4fdd\u5b58\u5931\u8d25\uff0c\u539fLogo\u5df2\u4fdd\u7559"; logoSheet?.showFailure(message) }
            finally { logoBusy = false; render() }
        }
    }

    /**
     * Builds the preview synchronously from the current `logo` and `paperWidth`. On error the
     * image becomes null, which `testPrint` then refuses while the logo is enabled.
     */
    internal fun updateLogoImage() {
        logoImage = try {
            logoRepository.preview(logo, null, paperWidth)
        } catch (error: Exception) {
            message = error.message ?: "Logo\u56fe\u7247\u65e0\u6cd5\u8bfb\u53d6"
            null
        }
    }
}
