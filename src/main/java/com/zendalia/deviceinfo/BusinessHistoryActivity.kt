/*
 * Shows the business history for the owner of the active store. Each resume refreshes access,
 * checks that the session has a store and owner rights, and then shows a page view and coordinator
 * inside the detail page. The page view and coordinator are built once per account and store pair
 * and reused across resumes. The coordinator owns the selected date and tab; remember() copies
 * them, and the page view's per-key state, back into fields before every pause, save or reload, so
 * the bundle can restore them after recreation. Any failure replaces the page with a message card
 * that offers a retry.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zendalia.deviceinfo.data.BusinessHistoryRepository
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.BusinessHistoryPageView
import com.zendalia.deviceinfo.ui.BusinessHistoryVisuals
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
class BusinessHistoryActivity : Activity() {
    /**
     * Main.immediate lets UI work inside launch run at once on the main thread, and SupervisorJob
     * keeps one failed load from cancelling the scope for later loads; onDestroy cancels it all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val back = BackNavigationHandler(this, { true }) { finish() }
    private lateinit var detail: DetailPageView
    private lateinit var body: BusinessHistoryPageView
    /**
     * Stays null until an authorized load builds it, and is set back to null when the account or
     * store changes or a load fails, which forces a new page view on the next load.
     */
    private var coordinator: BusinessHistoryPageCoordinator? = null
    /**
     * Holds the only running access check; each new load cancels the one before it.
     */
    private var accessJob: Job? = null
    /**
     * True only between onResume and onPause; checked after the suspending refresh so that a late
     * result never redraws a paused screen.
     */
    private var visible = false
    private var account = ""
    private var store = ""
    private var date = ""
    private var tab = "STORE"
    private var restored = emptyMap<String, Int>()
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        back.register()
        date = state?.getString("date").orEmpty()
        tab = state?.getString("tab") ?: "STORE"
        account = state?.getString("account").orEmpty(); store = state?.getString("store").orEmpty()
        // Only these five keys are read back, and a null bundle or a missing key gives 0, so a
        // fresh start restores every key as 0.
        restored = listOf(
            "STORE", "TASKS",
            "opening", "closing", "employees"
        ).associateWith { state?.getInt(it) ?: 0 }
        detail = DetailPageView(this).apply { setBackgroundColor(getColor(R.color.delivery_header_background)) }
        setContentView(detail)
        window.let(::AuthDetailNavigationBarStyle).setActive(true)
        // Outer insets become top and bottom padding and inner insets left and right, and each
        // lambda keeps the other pair as it stands.
        detail.observeAuthSafeInsets(
            onDetailInsets = { t, b -> detail.setPadding(detail.paddingLeft, t, detail.paddingRight, b) },
            update = { l, t, r, b -> detail.setPadding(l, detail.paddingTop, r, detail.paddingBottom) }
        )
        showMessage("正在读取经营历史…")
        // Reloads when the online-refresh binding fires, but only while visible and with no check
        // running, so no second load starts while one from onResume is still active.
        OnlineRefreshBindings.bind(window.decorView) {
            if (visible && accessJob?.isActive != true) authorizeAndLoad()
        }
    }

    override fun onResume() {
        super.onResume()
        visible = true
        authorizeAndLoad()
    }

    override fun onPause() {
        // Captures the coordinator's position before the job and coordinator are stopped.
        remember()
        visible = false
        accessJob?.cancel()
        coordinator?.pause()
        super.onPause()
    }

    override fun onSaveInstanceState(state: Bundle) {
        remember()
        state.putString("date", date)
        state.putString("tab", tab)
        state.putString("account", account)
        state.putString("store", store)
        restored.forEach { (key, value) -> state.putInt(key, value) }
        super.onSaveInstanceState(state)
    }

    @Deprecated("Activity back compatibility")
    override fun onBackPressed() {
        finish()
    }
    override fun onDestroy() {
        back.unregister(); coordinator?.release(); scope.cancel(); super.onDestroy()
    }

    /**
     * Saves the current position, stops any running check, then refreshes access and either shows
     * the history page or a message card.
     */
    internal fun authorizeAndLoad() {
        remember()
        accessJob?.cancel()
        coordinator?.pause()
        accessJob = scope.launch {
            try {
                val context = appContainer().sessionRepository.refreshAccess()
                // Paused during the refresh, so the result is dropped and nothing is shown.
                if (!visible) return@launch
                val nextStore = context.activeStoreId ?: error("请先选择店铺")
                val access = context.accessContext ?: error("当前没有查看经营历史的权限")
                if (!access.isOwner) error("当前没有查看经营历史的权限")
                // A different account or store discards the coordinator and the saved date, tab
                // and view state, so one store's position never carries over to another.
                if (account != context.userId || store != nextStore) {
                    coordinator?.release(); coordinator = null
                    account = context.userId; store = nextStore
                    date = ""; tab = "STORE"; restored = emptyMap()
                }
                if (coordinator == null) {
                    body = BusinessHistoryPageView(
                        this@BusinessHistoryActivity,
                        { coordinator?.chooseDate(it) },
                        { coordinator?.chooseTab(it) },
                        { coordinator?.retry() },
                        { coordinator?.more() },
                        { task ->
                            startActivity(
                                Intent(
                                    this@BusinessHistoryActivity,
                                    HistoryTaskDetailActivity::class.java
                                )
                                    .putExtra("account", account).putExtra("store", store)
                                    .putExtra("key", task.taskKey).putExtra("kind", task.taskType)
                            )
                        }
                    )
                    // The page view gets its saved state before the coordinator that drives it is
                    // created.
                    body.restoreState(tab, restored)
                    coordinator = BusinessHistoryPageCoordinator(
                        body,
                        BusinessHistoryRepository(appContainer().businessHistoryApi),
                        store,
                        {
                            // The verified session must still be the owner of the same account and store.
                            val current = appContainer().sessionRepository.loadVerifiedSession()
                            current != null && current.userId == account &&
                                current.activeStoreId == store &&
                                current.accessContext?.isOwner == true
                        },
                        { message -> showMessage(message ?: "读取失败，请联网后重试") }
                    )
                }
                detail.showPage(
                    "经营历史", body,
                    listOf(
                        PageTitleAction(
                            R.drawable.ic_action_refresh, R.color.card_background,
                            "刷新", ::authorizeAndLoad
                        )
                    ),
                    listOf(DetailPageBottomAction("返回", ::finish, false, true)), ::authorizeAndLoad, onBack = ::finish
                )
                // Shows the remembered date and tab; after an account or store change the date is
                // empty and the tab is STORE.
                coordinator?.show(date, tab)
            } catch (error: Exception) {
                // Cancellation is rethrown so that a cancelled load ends quietly instead of
                // showing an error card.
                if (error is CancellationException) throw error
                if (!visible) return@launch
                coordinator?.release(); coordinator = null
                // An ApiException message wins; otherwise only messages with the same opening as
                // this method's own precondition errors are shown. For example, a session with no
                // active store raises error(), and its message is shown unchanged. Any other
                // failure gets the generic fallback text.
                showMessage(
                    (error as? ApiException)?.message
                        ?: error.message?.takeIf { it.startsWith("请") || it.startsWith("当前") }
                        ?: "读取失败，请联网后重试"
                )
            }
        }
    }

    /**
     * Replaces the whole page with a card holding the message and a button that reruns
     * authorizeAndLoad, with no title actions.
     */
    internal fun showMessage(message: String) {
        val visuals = BusinessHistoryVisuals(this); val card = visuals.card()
        card.addView(visuals.text(message, 15f), visuals.full(12))
        card.addView(visuals.action("重新读取", ::authorizeAndLoad), visuals.full(10))
        detail.showPage(
            "经营历史",
            card,
            emptyList(),
            listOf(DetailPageBottomAction("返回", ::finish, false, true)),
            onBack = ::finish
        )
    }

    private fun remember() {
        // With no coordinator, the last copied date and tab are kept.
        coordinator?.let { date = it.date; tab = it.tab }
        // body is lateinit and is set only after a first authorized load, so before that the
        // restored map is left as it is.
        if (::body.isInitialized) restored = body.saveState()
    }
}
