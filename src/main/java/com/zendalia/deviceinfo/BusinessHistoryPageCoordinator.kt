/*
 * Drives a two-tab (STORE, TASKS) business history page for one store and date: it loads an
 * overview together with the first page of one tab, then loads or appends further record pages per
 * tab. Two counters keep stale results off the screen. The generation counter invalidates every
 * running load on pause or on a new overview load, and the per-tab request tokens invalidate a
 * single tab's load. Each coroutine re-checks both after every suspension before it touches state
 * or the view. pause stops the work but keeps the scope usable, while release cancels the scope,
 * so later launches never run.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.BusinessHistoryRepository
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.BusinessHistoryPayload
import com.zendalia.deviceinfo.data.network.BusinessHistoryRecordsPayload
import com.zendalia.deviceinfo.ui.BusinessHistoryPageView
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class BusinessHistoryPageCoordinator(
    private val page: BusinessHistoryPageView,
    private val repository: BusinessHistoryRepository,
    private val storeId: String,
    private val scopeStillValid: suspend () -> Boolean,
    private val accessFailed: (String?) -> Unit,
) {
    /**
     * SupervisorJob keeps one failed load from cancelling its siblings, and Main.immediate runs
     * every coroutine body on the main dispatcher, where the maps below are read and written.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var active = true
    /**
     * A coroutine whose captured generation no longer equals this value drops its result.
     */
    private var generation = 0
    private var overviewJob: Job? = null
    private val jobs = mutableMapOf<String, Job>()
    // 每个 tab 的请求序号：递增后，旧请求的结果不再回写 UI。
    private val requests = mutableMapOf<String, Int>()
    private val states = mutableMapOf<String, TabState>()
    /**
     * The overview for the current date, or null until one arrives; loadRecords does nothing while
     * it is null.
     */
    private var loaded: BusinessHistoryPayload? = null
    var date = ""
        private set
    private var overviewFailed = false

    var tab = "STORE"
        private set

    fun show(initialDate: String = date, initialTab: String = tab) {
        active = true
        date = initialDate
        // Any value other than STORE or TASKS falls back to STORE.
        tab = initialTab.takeIf { it == "STORE" || it == "TASKS" } ?: "STORE"
        loadOverview()
    }

    fun chooseDate(value: LocalDate) {
        // The date is compared as the ISO string from LocalDate.toString, so choosing the same day
        // again only reloads when no overview has arrived yet.
        if (value.toString() == date && loaded != null) {
            return
        }
        date = value.toString()
        loadOverview()
    }

    fun refresh() {
        if (active) loadOverview()
    }

    fun chooseTab(value: String) {
        if (value != "STORE" && value != "TASKS") {
            return
        }
        if (value != tab) {
            // 切换 tab 时取消旧 tab 的请求并标记为过期，旧 in-flight 请求不得回写 UI。
            jobs.remove(tab)?.cancel()
            // The token is bumped as well as cancelling, so a result that races past the cancel
            // still fails the token check in loadRecords.
            requests[tab] = (requests[tab] ?: 0) + 1
            states[tab]?.let { states[tab] = it.copy(loading = false, stale = true) }
        }
        tab = value
        page.selectTab(value)
        render(value)
        if (loaded == null) {
            return
        }
        // 已有可展示的本 tab payload，或已有同 tab 记录请求在飞时不发新请求；否则补拉，避免 tab 永久无内容。
        if (states[value]?.data != null && states[value]?.stale == false) {
            return
        }
        if (jobs[value]?.isActive == true) {
            return
        }
        loadRecords(value, reset = true)
    }

    fun retry() {
        // overview 失败（含分页契约失败）时重试重拉 overview，再由其提交路径补拉当前 tab。
        if (overviewFailed || loaded == null) {
            loadOverview()
        } else {
            // 显式重试继承最后一次加载模式，reset 失败不能降级为 append。
            loadRecords(tab, reset = states[tab]?.reset ?: true)
        }
    }

    fun more() {
        // A blank or missing nextCursor means the tab has no further pages.
        if (states[tab]?.data?.nextCursor.isNullOrBlank()) {
            return
        }
        if (jobs[tab]?.isActive == true) {
            return
        }
        loadRecords(tab, reset = false)
    }

    fun pause() {
        active = false
        // Bumping generation rejects coroutines that have already passed their validity check but
        // have not yet written their results.
        generation += 1
        overviewJob?.cancel()
        cancelTabs()
        page.release()
    }

    fun release() {
        pause()
        scope.cancel()
    }

    private fun loadOverview() {
        overviewJob?.cancel()
        cancelTabs()
        val current = ++generation
        val requested = date
        // On the same date the old overview and tab data stay visible and the view saves its
        // state; on a new date everything is dropped and the loading state clears the view.
        val restored = loaded?.date == requested
        if (!restored) {
            loaded = null
            states.clear()
        } else {
            page.saveState()
        }
        overviewFailed = false
        page.loading(requested, !restored)
        overviewJob = scope.launch {
            try {
                if (!valid(current)) return@launch
                // The tab is read at request time, so if the user switches tabs before the
                // response arrives, result.page.tab can differ from tab, which is handled below.
                val result = repository.page(storeId, requested, tab)
                val payload = result.overview
                if (!valid(current)) return@launch
                date = payload.date
                loaded = payload
                page.renderOverview(payload)
                page.selectTab(tab)
                // Existing tab data is kept but marked stale, so that chooseTab refetches it; only
                // the tab returned with this overview is fresh.
                states.keys.toList().forEach { states[it] = TabState(states[it]?.data, stale = true) }
                states[result.page.tab] = TabState(result.page)
                render(tab)
                if (result.page.tab != tab) {
                    loadRecords(tab, reset = true)
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so that it is never shown as a load error.
                if (error is CancellationException) throw error
                if (!valid(current) || deny(error)) return@launch
                overviewFailed = true
                page.overviewError(message(error))
            }
        }
    }

    private fun loadRecords(target: String, reset: Boolean) {
        val metadata = loaded ?: return
        if (!active || metadata.date != date) {
            return
        }
        jobs.remove(target)?.cancel()
        // The generation is captured but not incremented, so a records load never invalidates the
        // overview or the other tab.
        val current = generation
        val requestToken = (requests[target] ?: 0) + 1
        requests[target] = requestToken
        val previous = states[target]?.data
        // A reset sends an empty cursor, and an append continues from the last page's nextCursor.
        val cursor = if (reset) "" else previous?.nextCursor.orEmpty()
        // The previous data stays in the state so the list remains visible while loading.
        states[target] = TabState(previous, loading = true, reset = reset)
        render(target)
        jobs[target] = scope.launch {
            try {
                if (!valid(current)) return@launch
                val result = repository.records(storeId, metadata.date, target, cursor)
                if (!valid(current) || requests[target] != requestToken) return@launch
                // A failed require throws IllegalArgumentException, for example on a timezone
                // mismatch or an appended page repeating an id already shown, and the catch then
                // routes retry to a full overview reload.
                require(result.businessTimezone == metadata.businessTimezone)
                if (!reset && previous != null) {
                    require(result.records.none { record -> previous.records.any { it.id == record.id } })
                    require(result.tasks.none { task -> previous.tasks.any { it.taskKey == task.taskKey } })
                }
                // For example, previous records [a, b] plus result [c] give [a, b, c], with
                // nextCursor taken from the result.
                val next = if (reset || previous == null) {
                    result
                } else {
                    result.copy(
                        records = previous.records + result.records,
                        tasks = previous.tasks + result.tasks,
                    )
                }
                states[target] = TabState(next)
                render(target)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Results from a paused or superseded generation, from an outdated token, or from
                // an access denial are not rendered as errors.
                if (!valid(current) || requests[target] != requestToken || deny(error)) return@launch
                // 分页契约失败或游标变化时，重试改为重拉 overview。
                if (error is IllegalArgumentException || error is ApiException && error.code == "BUSINESS_HISTORY_CURSOR_CHANGED") {
                    overviewFailed = true
                }
                // 失败保留 previous 数据，只更新状态；更多失败不能清列表。
                // reset 失败后 retry 必须保留全量语义，不能降级为 append。
                states[target] = TabState(previous, error = message(error), reset = reset)
                render(target)
            }
        }
    }

    private fun render(target: String) {
        if (target == tab) {
            // A tab with no state yet is shown as loading.
            val state = states[target] ?: TabState(loading = true)
            page.renderRecords(state.data, state.loading, state.error)
        }
    }

    private suspend fun valid(current: Int): Boolean {
        if (!active || current != generation) {
            return false
        }
        // scopeStillValid suspends, so pause or a new overview load can happen while it waits.
        val accountAlive = scopeStillValid()
        // suspend 后必须重判 active/generation，防暂停或换日在账号检查空窗内错误发请求复活。
        if (!active || current != generation) {
            return false
        }
        if (!accountAlive) {
            pause()
            accessFailed("账号或店铺已变化，请返回后重新进入")
            return false
        }
        return true
    }

    private fun deny(error: Exception): Boolean {
        // A 401 or 403 ends the page through pause and reports the server message instead of
        // showing a retryable error.
        if (error is ApiException && error.statusCode in setOf(401, 403)) {
            pause()
            accessFailed(error.message)
            return true
        }
        return false
    }

    /**
     * Server messages are shown only for ApiException; every other failure gets the generic
     * network message.
     */
    private fun message(error: Exception): String =
        (error as? ApiException)?.message ?: "读取失败，请检查网络后重试"

    private fun cancelTabs() {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        // Every tab's token is bumped so that cancelled loads, even if they resume, fail their
        // token check.
        requests.keys.toList().forEach { requests[it] = (requests[it] ?: 0) + 1 }
    }

    /**
     * Holds per-tab list data together with its loading, error, last-mode and staleness flags; it
     * is replaced whole on each change rather than mutated.
     */
    private data class TabState(
        val data: BusinessHistoryRecordsPayload? = null,
        val loading: Boolean = false,
        val error: String? = null,
        // 记录最后一次请求模式，retry 继承 reset/append。
        val reset: Boolean = true,
        // 切 tab 或重新加载 overview 后标记为过期，需要重新拉取。
        val stale: Boolean = false,
    )
}
