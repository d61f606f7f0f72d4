/*
 * The reminders row under a page's statistics: one line that rotates through the store's open
 * reminders every five seconds. Three kinds feed it: a remote-assistance request (tapping opens
 * PublicAssistanceSheet, whose approve, reject and revoke go to respondPublicAssistance), unread
 * urgent platform notifications (tapping hands the key to onOpenUrgentNotice) and an available app
 * update (tapping calls onUpgrade). refreshReminders reads all three; assistance changes announced
 * on the realtime socket reread the request. The unread summary of each read goes to
 * onNotificationSummary. The row hides itself while it has nothing to show, while canDisplay is
 * false or while its page is not the visible one.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.collectInstalledSoftwareVersion
import com.zendalia.deviceinfo.data.AppReleaseRepository
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.PublicAssistancePayload
import com.zendalia.deviceinfo.data.network.StoreRealtimeSocketClient
import com.zendalia.deviceinfo.data.network.UrgentNotificationReminderPayload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PublicAssistanceBanner(
    context: Context,
    private val activeStoreId: String,
    private val api: EggApiClient,
    private val realtimeSocketClient: StoreRealtimeSocketClient,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val activeAccountId: String,
    private val onUpgrade: () -> Unit,
    private val onOpenUrgentNotice: (String, (Boolean) -> Unit) -> Unit,
    private val canDisplay: () -> Boolean,
    private val onNotificationSummary: (Long, Boolean) -> Unit = { _, _ -> },
    private val isCurrentPageVisible: () -> Boolean = { true },
) : LinearLayout(context) {
    private val rotation = StoreReminderRotation()
    private val label = TextView(context).apply {
        textSize = 13f
        maxLines = 1
        ellipsize = android.text.TextUtils.TruncateAt.END
        tag = "reminders.text"
    }
    private val action = TextView(context).apply {
        textSize = 13f
        setTextColor(context.getColor(R.color.accent))
        tag = "reminders.action"
    }
    private val sheet = PublicAssistanceSheet(context, onBottomSafeAreaVisibilityChanged) { command -> respond(command) }
    private var scope: CoroutineScope? = null
    private var loading: Job? = null
    private var assistance: PublicAssistancePayload? = null
    /** Elapsed-realtime deadline of the assistance request, from its remaining seconds. */
    private var assistanceDeadline = 0L
    private var urgent: List<UrgentNotificationReminderPayload> = emptyList()
    private var upgradeVersion: String? = null
    private var submitting = false
    private val ticker = object : Runnable {
        override fun run() {
            rotation.tick(SystemClock.elapsedRealtime(), isShown)
            if (sheet.isShowing) sheet.update(assistance, remainingSeconds(), submitting)
            render()
            postDelayed(this, 1_000)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        tag = "reminders"
        setPadding(context.dp(14), context.dp(8), context.dp(14), context.dp(8))
        isClickable = true
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(action, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = context.dp(8) })
        setOnClickListener { open() }
        visibility = GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val attached = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { scope = it }
        // An empty store id announces a fresh socket session, after which the request is reread.
        attached.launch {
            realtimeSocketClient.publicAssistanceChanges.collect { store ->
                if (store.isEmpty() || store == activeStoreId) loadAssistance()
            }
        }
        post(ticker)
        refreshReminders()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(ticker)
        scope?.cancel()
        scope = null
        loading = null
        super.onDetachedFromWindow()
    }

    /** Takes the request that arrived with the store home page, without another read. */
    fun acceptInitial(value: PublicAssistancePayload?) {
        setAssistance(value)
        render()
    }

    /**
     * Reads assistance, urgent reminders and the app release again. A read already running is
     * kept unless forceRefresh is set, which restarts it.
     */
    fun refreshReminders(forceRefresh: Boolean = false) {
        val current = scope ?: return
        if (loading?.isActive == true) {
            if (!forceRefresh) return
            loading?.cancel()
        }
        loading = current.launch {
            loadAssistance()
            read("urgent reminders") {
                val page = api.urgentNotificationReminders()
                if (page.storeId == activeStoreId && page.userId == activeAccountId) {
                    urgent = page.items
                    page.summary?.let { onNotificationSummary(it.unreadCount, it.hasUnreadUrgent) }
                }
            }
            read("app release") {
                val check = AppReleaseRepository(api).checkLatest(collectInstalledSoftwareVersion(context).buildNumber)
                upgradeVersion = check.latest?.versionName?.takeIf { check.updateAvailable }
            }
            render()
        }
    }

    private suspend fun loadAssistance() {
        read("public assistance") { setAssistance(api.publicAssistance().current) }
        render()
    }

    private fun setAssistance(value: PublicAssistancePayload?) {
        // A request for another store or that has run out is not shown.
        assistance = value?.takeIf { it.storeId == activeStoreId && it.remainingSeconds > 0 }
        assistanceDeadline = SystemClock.elapsedRealtime() + (assistance?.remainingSeconds ?: 0L) * 1_000
        if (sheet.isShowing) sheet.update(assistance, remainingSeconds(), submitting)
    }

    private fun remainingSeconds(): Long =
        ((assistanceDeadline - SystemClock.elapsedRealtime()) / 1_000).coerceAtLeast(0)

    private fun reminders(): List<StoreReminder> = buildList {
        assistance?.takeIf { remainingSeconds() > 0 }?.let {
            add(StoreReminder("assistance:${it.requestId}", KIND_ASSISTANCE, it.bannerText(), "查看", "#1D67BB"))
        }
        urgent.forEach {
            add(StoreReminder("urgent:${it.notificationKey}", KIND_URGENT, it.title, "查看", "#C62828"))
        }
        upgradeVersion?.let { add(StoreReminder("upgrade:$it", KIND_UPGRADE, "发现新版本 $it", "升级", "#1D67BB")) }
    }

    private fun render() {
        rotation.replace(reminders(), SystemClock.elapsedRealtime())
        val current = rotation.current
        visibility = if (current != null && canDisplay() && isCurrentPageVisible()) VISIBLE else GONE
        if (current == null) return
        label.text = current.text
        label.setTextColor(Color.parseColor(current.color))
        action.text = "${current.action} ›"
    }

    private fun open() {
        val current = rotation.current ?: return
        when (current.kind) {
            KIND_ASSISTANCE -> {
                sheet.update(assistance, remainingSeconds(), submitting)
                if (!sheet.isShowing) sheet.show()
            }
            KIND_URGENT -> onOpenUrgentNotice(current.key.removePrefix("urgent:")) { read ->
                if (read) refreshReminders(forceRefresh = true)
            }
            KIND_UPGRADE -> onUpgrade()
        }
    }

    private fun respond(command: String) {
        val request = assistance ?: return
        val current = scope ?: return
        if (submitting) return
        submitting = true
        sheet.update(request, remainingSeconds(), true)
        current.launch {
            val error = try {
                setAssistance(api.respondPublicAssistance(request.requestId, command, request.version))
                // A rejected or revoked request is reread, which closes it on the page.
                loadAssistance()
                ""
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                error.message ?: "操作未完成，请重试"
            }
            submitting = false
            sheet.update(assistance, remainingSeconds(), false, error)
            render()
        }
    }

    /** A failed read keeps what was shown before. */
    private inline fun read(what: String, block: () -> Unit) {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("Reminders", "Unable to read $what", error)
        }
    }

    private companion object {
        const val KIND_ASSISTANCE = "ASSISTANCE"
        const val KIND_URGENT = "URGENT"
        const val KIND_UPGRADE = "UPGRADE"
    }
}
