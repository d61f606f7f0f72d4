/*
 * The reminder row under a business page's statistics (store, delivery, purchase). It rotates
 * through what needs the user's attention: a public (remote) assistance request on the store, the
 * urgent platform notifications not yet seen, and a newer app release. Tapping the row acts on
 * the reminder shown: the assistance request opens PublicAssistanceSheet (approve, reject or stop
 * it), an urgent notification is opened through onOpenUrgentNotice, and the release through
 * onUpgrade. The row hides itself when there is nothing to show, when the host says reminders may
 * not be shown, or when its page is not the current one.
 *
 * The assistance state comes from the store home page (acceptInitial), from the realtime socket's
 * public-assistance changes and from its own read; reminders and the release are read by
 * refreshReminders, at most once a minute unless forced. The unread notification summary that
 * comes with the reminders is handed to onNotificationSummary.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.collectInstalledSoftwareVersion
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.PublicAssistancePayload
import com.zendalia.deviceinfo.data.network.StoreRealtimeSocketClient
import com.zendalia.deviceinfo.data.network.UrgentNotificationReminderPayload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class PublicAssistanceBanner(
    context: Context,
    private val activeStoreId: String,
    private val api: EggApiClient,
    private val realtimeSocketClient: StoreRealtimeSocketClient,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val activeAccountId: String,
    private val onUpgrade: () -> Unit,
    private val onOpenUrgentNotice: (String, (Boolean) -> Unit) -> Unit,
    private val canDisplay: () -> Boolean,
    private val onNotificationSummary: (Long, Boolean) -> Unit = { _, _ -> },
    private val isCurrentPageVisible: () -> Boolean = { true },
) : LinearLayout(context) {
    private val rotation = StoreReminderRotation()
    private val icon = ImageView(context).apply { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }
    private val message = TextView(context).apply {
        textSize = 13f
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTypeface(typeface, Typeface.BOLD)
    }
    private val action = TextView(context).apply {
        textSize = 12f
        setTypeface(typeface, Typeface.BOLD)
        setPadding(dp(10), dp(3), dp(10), dp(3))
    }
    private var scope: CoroutineScope? = null
    private var readJob: Job? = null
    private var lastReadAt = 0L
    private var assistance: PublicAssistancePayload? = null
    // Monotonic deadline of the assistance request, from its remainingSeconds when read.
    private var assistanceDeadline = 0L
    private var assistanceSubmitting = false
    private var urgentReminders = emptyList<UrgentNotificationReminderPayload>()
    private var upgradeVersion: String? = null
    private var sheet: PublicAssistanceSheet? = null
    private val ticker = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            if (assistance != null && remainingSeconds() <= 0L) rebuildReminders()
            rotation.tick(now, active = isShown)
            render()
            sheet?.takeIf { it.isShowing }?.update(assistance, remainingSeconds(), assistanceSubmitting)
            if (isAttachedToWindow) postDelayed(this, 1000L)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), dp(7), dp(10), dp(7))
        isClickable = true
        isFocusable = true
        addView(icon, LayoutParams(dp(18), dp(18)))
        addView(message, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8); marginEnd = dp(8) })
        addView(action)
        setOnClickListener { openCurrent() }
        visibility = GONE
    }

    /** The assistance state the home page read brings; null means no request. */
    fun acceptInitial(value: PublicAssistancePayload?) {
        applyAssistance(value)
    }

    fun refreshReminders(force: Boolean = false) {
        if (!canDisplay()) {
            render()
            return
        }
        val currentScope = scope ?: return
        if (readJob?.isActive == true) return
        val now = SystemClock.elapsedRealtime()
        if (!force && lastReadAt != 0L && now - lastReadAt < READ_INTERVAL_MS) return
        lastReadAt = now
        readJob = currentScope.launch {
            val reminders = async { runCatching { api.urgentNotificationReminders() } }
            val assistanceRead = async { runCatching { api.publicAssistance() } }
            val release = async {
                runCatching { api.latestAppRelease("ANDROID", collectInstalledSoftwareVersion(context).buildNumber) }
            }
            reminders.await().onSuccess { page ->
                if (page.storeId == activeStoreId && page.userId == activeAccountId) {
                    urgentReminders = page.items
                    page.summary?.let { summary -> onNotificationSummary(summary.unreadCount, summary.hasUnreadUrgent) }
                }
            }.onFailure { error -> if (error is CancellationException) throw error }
            assistanceRead.await().onSuccess { page -> applyAssistance(page.current) }
                .onFailure { error -> if (error is CancellationException) throw error }
            release.await().onSuccess { check ->
                upgradeVersion = check.latest?.versionName?.takeIf { check.updateAvailable }
            }.onFailure { error -> if (error is CancellationException) throw error }
            rebuildReminders()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val attachedScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope = attachedScope
        attachedScope.launch {
            realtimeSocketClient.publicAssistanceChanges.collect { storeId ->
                if (storeId.isEmpty() || storeId == activeStoreId) reloadAssistance()
            }
        }
        removeCallbacks(ticker)
        post(ticker)
        refreshReminders(force = true)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(ticker)
        scope?.cancel()
        scope = null
        readJob = null
        sheet?.dismiss()
        super.onDetachedFromWindow()
    }

    private fun reloadAssistance() {
        scope?.launch {
            runCatching { api.publicAssistance() }
                .onSuccess { page -> applyAssistance(page.current) }
                .onFailure { error -> if (error is CancellationException) throw error }
        }
    }

    private fun applyAssistance(value: PublicAssistancePayload?) {
        val active = value?.takeIf { it.storeId == activeStoreId && it.status in ACTIVE_STATUSES && it.remainingSeconds > 0 }
        assistance = active
        assistanceDeadline = SystemClock.elapsedRealtime() + (active?.remainingSeconds ?: 0L) * 1000L
        sheet?.takeIf { it.isShowing }?.update(assistance, remainingSeconds(), assistanceSubmitting)
        rebuildReminders()
    }

    private fun remainingSeconds(): Long =
        if (assistance == null) 0L else ((assistanceDeadline - SystemClock.elapsedRealtime()) / 1000L).coerceAtLeast(0L)

    private fun rebuildReminders() {
        if (assistance != null && remainingSeconds() <= 0L) assistance = null
        val items = buildList {
            assistance?.let { item ->
                add(StoreReminder(key = "assistance:${item.requestId}", kind = KIND_ASSISTANCE, text = item.bannerText(), action = if (item.status == "PENDING") "去确认" else "查看", color = "#B45309"))
            }
            urgentReminders.forEach { reminder ->
                add(StoreReminder(key = "urgent:${reminder.notificationKey}", kind = KIND_URGENT, text = reminder.title, color = "#C62828"))
            }
            upgradeVersion?.let { version ->
                add(StoreReminder(key = "upgrade:$version", kind = KIND_UPGRADE, text = "发现新版本 $version", action = "升级", color = "#1E6FD9"))
            }
        }
        rotation.replace(items, SystemClock.elapsedRealtime())
        render()
    }

    private fun render() {
        val current = rotation.current
        val show = current != null && canDisplay() && isCurrentPageVisible()
        visibility = if (show) VISIBLE else GONE
        if (current == null) return
        val color = Color.parseColor(current.color)
        icon.setImageResource(
            when (current.kind) {
                KIND_ASSISTANCE -> R.drawable.ic_assistance_headset
                KIND_URGENT -> R.drawable.ic_message_warning
                else -> R.drawable.ic_message_info
            }
        )
        icon.imageTintList = ColorStateList.valueOf(color)
        message.text = if (current.kind == KIND_ASSISTANCE) {
            "${current.text} · 剩余 ${remainingSeconds() / 60}分${remainingSeconds() % 60}秒"
        } else {
            current.text
        }
        message.setTextColor(color)
        action.text = current.action
        action.setTextColor(context.getColor(R.color.card_background))
        action.background = BusinessVisualStyle.createSurface(context, R.color.delivery_control_navy, 11).apply { setColor(color) }
        setBackgroundColor(Color.argb(24, Color.red(color), Color.green(color), Color.blue(color)))
        contentDescription = "${message.text}，${current.action}"
    }

    private fun openCurrent() {
        val current = rotation.current ?: return
        when (current.kind) {
            KIND_ASSISTANCE -> openAssistance()
            KIND_URGENT -> {
                val key = current.key.removePrefix("urgent:")
                onOpenUrgentNotice(key) { opened -> if (opened) refreshReminders(force = true) }
            }
            KIND_UPGRADE -> onUpgrade()
        }
    }

    private fun openAssistance() {
        val view = sheet ?: PublicAssistanceSheet(
            context,
            // The sheet reports whether the page's own bottom area shows, the inverse of the
            // sheet covering it.
            safeArea = { pageAreaVisible -> onBottomSafeAreaVisibilityChanged(!pageAreaVisible) },
            action = ::respond
        ).also { sheet = it }
        view.update(assistance, remainingSeconds(), assistanceSubmitting)
        if (!view.isShowing) view.show()
    }

    private fun respond(command: String) {
        val item = assistance ?: return
        val currentScope = scope ?: return
        if (assistanceSubmitting) return
        assistanceSubmitting = true
        sheet?.update(item, remainingSeconds(), true)
        currentScope.launch {
            try {
                val updated = api.respondPublicAssistance(item.requestId, command, item.version)
                assistanceSubmitting = false
                applyAssistance(updated)
            } catch (error: CancellationException) {
                assistanceSubmitting = false
                throw error
            } catch (error: Exception) {
                assistanceSubmitting = false
                val text = (error as? ApiException)?.message?.takeIf { it.isNotBlank() } ?: "操作失败，请重试"
                sheet?.update(assistance, remainingSeconds(), false, text)
            }
        }
    }

    private companion object {
        const val READ_INTERVAL_MS = 60_000L
        const val KIND_ASSISTANCE = "PUBLIC_ASSISTANCE"
        const val KIND_URGENT = "URGENT_NOTIFICATION"
        const val KIND_UPGRADE = "UPGRADE"
        val ACTIVE_STATUSES = setOf("PENDING", "AUTHORIZED")
    }
}
