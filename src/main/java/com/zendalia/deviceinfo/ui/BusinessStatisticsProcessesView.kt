/*
 * The sheet page behind "任务总数": one card per delivery or purchase process of the business,
 * each opening the records of its task. update redraws with a newer payload of the same business;
 * failed keeps the cards and says the list was not refreshed.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.View
import com.zendalia.deviceinfo.data.network.BusinessStatisticsFilter
import com.zendalia.deviceinfo.data.network.BusinessStatisticsPayload
import com.zendalia.deviceinfo.data.network.BusinessStatisticsProcess

internal class BusinessStatisticsProcessesView(
    context: Context,
    initial: BusinessStatisticsPayload,
    onRefresh: () -> Unit,
    private val onRecords: (BusinessStatisticsFilter) -> Unit,
) : BusinessStatisticsSheetContent(context, onRefresh) {
    private var snapshot = initial
    private val state = context.statisticsText("", false, 12f)

    val businessTimezone: String
        get() = snapshot.businessTimezone

    init {
        render()
    }

    fun processSnapshot(taskKey: String): BusinessStatisticsProcess? =
        snapshot.processes.firstOrNull { it.taskKey == taskKey }

    fun update(value: BusinessStatisticsPayload) {
        snapshot = value
        render()
    }

    fun failed() {
        state.text = "任务尚未更新，请重试"
        state.visibility = View.VISIBLE
        contentChanged()
    }

    private fun render() {
        body.removeAllViews()
        showSnapshotSummary(snapshot.snapshotAt, snapshot.businessTimezone, snapshot.processes.size)
        state.visibility = View.GONE
        body.addView(state)
        if (snapshot.processes.isEmpty()) {
            body.addView(context.statisticsText("本次营业暂无任务", false, 13f))
        }
        snapshot.processes.forEach { process ->
            body.addView(
                BusinessStatisticsProcessCard(context, process, snapshot.businessTimezone) {
                    onRecords(BusinessStatisticsFilter(taskKey = process.taskKey))
                }
            )
        }
        contentChanged()
    }
}
