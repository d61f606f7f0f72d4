/*
 * Shows a paged list of business-statistics records inside a sheet body. The body holds an
 * optional process-details block, a status line, the record rows and a "more" button, in that
 * order. `submit` adds one page of records and updates the snapshot summary and the button.
 * `loading` and `failed` only change the status line and the button. Each of these methods ends
 * with `contentChanged`, so a host that listens for content changes can re-measure.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zendalia.deviceinfo.data.network.BusinessStatisticsProcess
import com.zendalia.deviceinfo.data.network.BusinessStatisticsRecordsPayload

internal class BusinessStatisticsRecordsView(
    context: Context,
    private val onMore: () -> Unit,
    onRefresh: () -> Unit,
    private val useCompletedDeliveryStyle: Boolean = false,
    taskProcess: BusinessStatisticsProcess? = null,
    taskTimezone: String = ""
) : BusinessStatisticsSheetContent(context, onRefresh) {
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val state = context.statisticsText("正在加载明细…", false)
    private val more = context.statisticsText("加载更多", true).apply { setOnClickListener { onMore() } }
    /**
     * Holds the ids of the records already shown. It is cleared only together with `rows` on
     * reset. For example, if it holds {a} and a page brings a and b, only b gets a card.
     */
    private val known = linkedSetOf<String>()

    init {
        if (taskProcess != null) {
            body.addView(BusinessStatisticsProcessDetails(context, taskProcess, taskTimezone) { contentChanged() })
        }
        body.addView(state)
        body.addView(rows)
        body.addView(more)
        // The button stays hidden until `submit` finds a non-blank cursor or `failed` turns it
        // into a retry.
        more.visibility = View.GONE
    }

    fun loading() {
        // The button is disabled while a page loads, so taps on it cannot call `onMore` a second
        // time.
        more.isEnabled = false
        more.text = "正在加载…"
        contentChanged()
    }

    fun failed() {
        state.text = "明细尚未更新，请重试"
        state.visibility = View.VISIBLE
        // The click listener still calls `onMore`, so this retry asks for the same next page
        // again.
        more.visibility = View.VISIBLE
        more.isEnabled = true
        more.text = "重试"
        contentChanged()
    }

    fun submit(value: BusinessStatisticsRecordsPayload, reset: Boolean) {
        if (reset) {
            rows.removeAllViews()
            known.clear()
        }
        showSnapshotSummary(value.snapshotAt, value.businessTimezone, value.total)
        state.visibility = View.GONE
        // Only records not shown yet are added, so paging never duplicates rows
        value.records.filter { known.add(it.id) }.forEach { record ->
            rows.addView(
                BusinessStatisticsRecordCard(context, record, value.businessTimezone, useCompletedDeliveryStyle)
            )
        }
        if (value.total == 0) rows.addView(context.statisticsText("暂无符合条件的明细", false))
        // A blank `nextCursor` means there is no further page, so the button is hidden.
        more.visibility = if (value.nextCursor.isNotBlank()) View.VISIBLE else View.GONE
        more.isEnabled = true
        more.text = "加载更多（每页 50 条）"
        contentChanged(reset)
    }
}
