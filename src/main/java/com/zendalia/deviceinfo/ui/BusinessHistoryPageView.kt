/*
 * Builds a scrolling page for one business day's history, with a date picker, a status line,
 * opening and closing snapshots, the employees on duty and a records card with two tabs. The host
 * pushes state in through loading, renderOverview, overviewError and renderRecords. User actions
 * go back out through the constructor callbacks. Per-tab scroll offsets and the expansion flags
 * are shared mutable state: saveState captures them, and restoreState stages them so that the next
 * reset in loading keeps them until renderOverview applies them. Call release when the page is
 * discarded.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.BusinessHistoryPayload
import com.zendalia.deviceinfo.data.network.BusinessHistoryRecordsPayload
import com.zendalia.deviceinfo.data.network.BusinessHistoryTask
import java.time.LocalDate

/**
 * The constructor takes callbacks instead of the standard view arguments, so this view can only be
 * created in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class BusinessHistoryPageView(context: android.content.Context, chooseDate: (LocalDate) -> Unit, private val chooseTab: (String) -> Unit, private val retry: () -> Unit, private val loadMore: () -> Unit, private val openTask: (BusinessHistoryTask) -> Unit = {}) : ScrollView(context) {
    private val visuals = BusinessHistoryVisuals(context)
    private val root = visuals.column(); private val dateView = BusinessHistoryDateView(context, chooseDate)
    private val feedback = visuals.column(); private val overview = visuals.column(); private val opening = BusinessHistorySnapshotView(context, "开始时数据"); private val closing = BusinessHistorySnapshotView(context, "结束时数据"); private val employees = visuals.column()
    // Only STORE and TASKS are seeded; restoreState and loading iterate the map's current keys.
    // shown is the last overview payload, and null means nothing is displayed.
    private val recordsCard = visuals.card(); private val tabs = visuals.row(); private val recordsBody = visuals.column(); private val scrollPositions = mutableMapOf("STORE" to 0, "TASKS" to 0); private var selectedTab = "STORE"; private var shown: BusinessHistoryPayload? = null; private var employeeExpanded = false
    // These flags hold restored expansion state and mark that a restore is waiting, so a reset
    // load does not clear it before renderOverview consumes it.
    private var pendingOpening = false; private var pendingClosing = false; private var restorePending = false

    init {
        // LayoutParams(-1, -2) means match width and wrap height; fill-viewport stretches root
        // when content is shorter than the screen.
        setFillViewport(true); setBackgroundColor(context.getColor(R.color.screen_background)); root.setPadding(visuals.dp(8), visuals.dp(10), visuals.dp(8), visuals.dp(18)); addView(root, FrameLayout.LayoutParams(-1, -2))
        root.addView(dateView, visuals.full()); root.addView(feedback, visuals.full()); root.addView(overview, visuals.full()); overview.addView(opening, visuals.full(8)); overview.addView(closing, visuals.full(8)); overview.addView(employees, visuals.full(8))
        // The records card stays hidden until the first renderOverview.
        recordsCard.addView(tabs, visuals.full()); recordsCard.addView(recordsBody, visuals.full(8)); root.addView(recordsCard, visuals.full(8)); recordsCard.visibility = GONE
    }

    // Scroll offsets per tab plus expansion flags (1 = expanded) for the snapshots and employee list.
    fun saveState(): Map<String, Int> { scrollPositions[selectedTab] = scrollY; return scrollPositions + mapOf("opening" to if (opening.isExpanded) 1 else 0, "closing" to if (closing.isExpanded) 1 else 0, "employees" to if (employeeExpanded) 1 else 0) }
    // Missing keys fall back to 0 or collapsed. selectedTab is only reflected on screen at the
    // next renderTabs.
    fun restoreState(tab: String, state: Map<String, Int>) { selectedTab = tab; scrollPositions.keys.toList().forEach { scrollPositions[it] = state[it] ?: 0 }; pendingOpening = state["opening"] == 1; pendingClosing = state["closing"] == 1; employeeExpanded = state["employees"] == 1; restorePending = true }
    // On reset with data shown, the picker is redrawn for the new date against the previous
    // payload's today, so it updates before data arrives; a blank date skips this. Without a
    // pending restore, all scroll and expansion state returns to zero.
    fun loading(date: String, reset: Boolean) { feedback.removeAllViews(); feedback.addView(visuals.text("正在读取经营历史…", 13f, color = R.color.secondary_text), visuals.full(8)); if (reset) { shown?.let { if (date.isNotBlank()) dateView.render(java.time.LocalDate.parse(date), java.time.LocalDate.parse(it.today)) }; shown = null; overview.visibility = GONE; recordsCard.visibility = GONE; if (!restorePending) { employeeExpanded = false; pendingOpening = false; pendingClosing = false; scrollPositions.keys.toList().forEach { scrollPositions[it] = 0 }; scrollTo(0, 0) } } }
    fun renderOverview(data: BusinessHistoryPayload) { val previous = shown; restorePending = false; shown = data; feedback.removeAllViews(); overview.visibility = VISIBLE; recordsCard.visibility = VISIBLE

        dateView.render(java.time.LocalDate.parse(data.date), java.time.LocalDate.parse(data.today))
        // Reloading the same date keeps the current expansion; a different date takes the pending
        // flag from restoreState, or false after a reset.
        opening.render(data.opening, data, if (previous?.date == data.date) opening.isExpanded else pendingOpening)
        closing.render(data.closing, data, if (previous?.date == data.date) closing.isExpanded else pendingClosing)
        if (data.processCount > 1) feedback.addView(visuals.text("当日 ${data.processCount} 次营业 · 首次开业至末次停业", 12f, color = R.color.secondary_text), visuals.full(8))
        // The scroll is posted so it runs after layout with the new content height; scrolling
        // immediately could be clamped to the old height.
        renderEmployees(data); renderTabs(); post { scrollTo(0, scrollPositions[selectedTab] ?: 0) }
    }

    fun overviewError(message: String) {
        // When an earlier payload is still shown, the message says that the old data remains
        // visible.
        feedback.removeAllViews(); feedback.addView(visuals.text(if (shown == null) message else "刷新失败，仍显示上次数据\n$message", 13f, color = R.color.message_warning), visuals.full(8))
        feedback.addView(visuals.action("重新读取", retry), visuals.full())
    }

    private fun renderEmployees(data: BusinessHistoryPayload) {
        employees.removeAllViews(); val card = visuals.card(); card.addView(visuals.text("当日到岗员工  ${data.employees.size}人", 17f, true), visuals.full())
        if (data.employees.isEmpty()) card.addView(visuals.text("当日暂无到岗员工", 14f, color = R.color.secondary_text), visuals.full(10))
        // Font scale above 1.25 forces one column; otherwise 3 columns from 350dp width, else 1.
        val columns = when {
            card.resources.configuration.fontScale > 1.25f -> 1
            card.resources.configuration.screenWidthDp >= 350 -> 3
            else -> 1
        }
        // Collapsed, only the first 6 employees are listed.
        val visibleEmployees = if (employeeExpanded) data.employees else data.employees.take(6)
        // With 7 employees expanded in 3 columns, chunked gives rows of 3, 3 and 1. The last row
        // gets two empty zero-height weighted views, so its single cell keeps one-third width
        // instead of stretching.
        visibleEmployees.chunked(columns).forEach { rowItems -> val row = visuals.row().apply { gravity = Gravity.TOP }; rowItems.forEach { person -> val cell = visuals.column().apply { setPadding(visuals.dp(7), visuals.dp(8), visuals.dp(7), visuals.dp(8)); background = BusinessVisualStyle.createSurface(context, R.color.card_background, 6, R.color.delivery_card_border) }; cell.addView(visuals.text("● ${person.name}", 14f, true), visuals.full()); cell.addView(visuals.text(person.roles.ifBlank { "未设置岗位" }, 12f, color = R.color.secondary_text), visuals.full(5)); cell.addView(visuals.text("已到岗", 12f, color = R.color.customer_location_saved), visuals.full(3)); if (person.remark.isNotBlank()) cell.addView(visuals.text(person.remark, 12f, color = R.color.secondary_text), visuals.full(4)); row.addView(cell, visuals.weight().apply { marginStart = visuals.dp(2); marginEnd = visuals.dp(2) }) }; repeat(columns - rowItems.size) { row.addView(View(context), visuals.weight().apply { height = 0 }) }; card.addView(row, visuals.full(8)) }
        // The toggle flips the flag and rebuilds only this card.
        if (data.employees.size > 6) card.addView(visuals.action(if (employeeExpanded) "收起员工" else "展开全部 ${data.employees.size} 人") { employeeExpanded = !employeeExpanded; renderEmployees(data) }, visuals.full(4))
        employees.addView(card, visuals.full())
    }

    // The current offset is saved before switching, and the same tab is a no-op. The records body
    // is not rebuilt here, so the host must follow with renderRecords.
    fun selectTab(tab: String) { if (tab == selectedTab) return; scrollPositions[selectedTab] = scrollY; selectedTab = tab; renderTabs(); post { scrollTo(0, scrollPositions[tab] ?: 0) } }
    // Tapping a tab only reports it through chooseTab. The highlight and the 2dp underline come
    // from selectedTab, which changes through selectTab or restoreState.
    private fun renderTabs() { tabs.removeAllViews(); listOf("STORE" to "店铺经营", "TASKS" to "任务流程").forEach { (value, label) -> val cell = visuals.column(); cell.addView(visuals.action(label) { chooseTab(value) }.apply { textSize = 16f; isSelected = selectedTab == value; setTextColor(context.getColor(if (isSelected) R.color.accent else R.color.secondary_text)) }, visuals.full()); cell.addView(View(context).apply { setBackgroundColor(context.getColor(if (selectedTab == value) R.color.accent else R.color.delivery_card_border)) }, LinearLayout.LayoutParams(-1, visuals.dp(2))); tabs.addView(cell, visuals.weight()) } }
    // The body is rebuilt on every call: a note, then the count line, then business records
    // followed by tasks, in payload order.
    fun renderRecords(data: BusinessHistoryRecordsPayload?, loading: Boolean, error: String?) {
        recordsBody.removeAllViews(); recordsBody.addView(visuals.text("按营业开始日期归属 · 跨日任务保留实际时间", 11f, color = R.color.secondary_text), visuals.full())
        data?.let { payload -> recordsBody.addView(visuals.text("共 ${payload.total} 条 · 更新于 ${historyTime(payload.snapshotAt, payload.businessTimezone, payload.date, true)}", 11f, color = R.color.secondary_text), visuals.full(6))
            val records = BusinessHistoryRecordViews(context); payload.records.forEach { recordsBody.addView(records.business(it, payload.businessTimezone, payload.date), visuals.full(8)) }; payload.tasks.forEach { recordsBody.addView(records.task(it, payload.businessTimezone, payload.date, openTask), visuals.full(8)) }
            // The empty message appears only for a total of 0 and no load in progress, so it never
            // shows alongside the loading hint.
            if (payload.total == 0 && !loading) recordsBody.addView(visuals.text("当日暂无${if (selectedTab == "STORE") "店铺经营记录" else "任务流程"}", 14f, color = R.color.secondary_text), visuals.full(16)) }
        if (loading) recordsBody.addView(visuals.text("正在读取…", 13f, color = R.color.secondary_text), visuals.full(10))
        // The early return on error hides "load more". The prefix notes that earlier records are
        // kept when data is present.
        error?.let { recordsBody.addView(visuals.text((if (data == null) "" else "保留已读取记录。") + it, 13f, color = R.color.message_warning), visuals.full(10)); recordsBody.addView(visuals.action("重试", retry), visuals.full()); return }
        // "Load more" is offered only when idle and the payload carries a non-blank nextCursor.
        if (!loading && data?.nextCursor?.isNotBlank() == true) recordsBody.addView(visuals.action("加载更多", loadMore), visuals.full(6))
    }

    fun release() = dateView.release()
}
