/*
 * The title, title-bar actions and bottom actions of a task's detail page (and of a completed
 * process's ledger, which shows a task the same way). The title bar gets a refresh button when the
 * page can refresh, and a "more" button that opens the overflow menu with whatever the caller
 * allows: adjusting the initial goods and stopping the task for the task's own employee, printing,
 * a forced stop, smart recovery and the route. The bottom bar always has back, plus the review
 * confirmation for a task pending review that the user may review.
 */
package com.zendalia.deviceinfo

import android.content.Context
import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageOverflowAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.PageTitleAction

fun runtimeTaskDetailTitle(context: Context, task: StoreTaskData): String =
    (if (task.taskType == "DELIVERY") "送货" else "进货") + context.getString(R.string.store_task_detail_title)

internal fun buildRuntimeTaskDetailTitleActions(
    activity: Context,
    detailPageView: DetailPageView,
    isOwn: Boolean,
    refreshList: (() -> Unit)?,
    adjustPreparationGoods: () -> Unit = {},
    stopRequest: () -> Unit = {},
    printTask: (() -> Unit)? = null,
    forceStopTask: (() -> Unit)? = null,
    openSmartRecoveryPalette: (() -> Unit)? = null,
    openTrackingRoute: (() -> Unit)? = null,
    printText: String = "打印任务单",
): List<PageTitleAction> {
    val overflow = buildList {
        if (isOwn) {
            add(DetailPageOverflowAction(activity.getString(R.string.store_task_modify_initial), R.drawable.ic_action_replenishment_adjustment, R.color.accent, adjustPreparationGoods))
            add(DetailPageOverflowAction(activity.getString(R.string.store_task_stop), R.drawable.ic_action_delivery_stop, R.color.action_stop, stopRequest))
        }
        printTask?.let { add(DetailPageOverflowAction(printText, R.drawable.ic_management_text_print, R.color.accent, it)) }
        forceStopTask?.let { add(DetailPageOverflowAction(activity.getString(R.string.store_task_force_stop), R.drawable.ic_action_delivery_stop, R.color.action_stop, it)) }
        openSmartRecoveryPalette?.let { add(DetailPageOverflowAction("智能找回", R.drawable.ic_action_more, R.color.accent, it)) }
        openTrackingRoute?.let { add(DetailPageOverflowAction("线路查看", R.drawable.ic_delivery_navigation, R.color.accent, it)) }
    }
    return buildList {
        refreshList?.let {
            add(PageTitleAction(R.drawable.ic_action_refresh, R.color.card_background, activity.getString(R.string.action_refresh), it))
        }
        if (overflow.isNotEmpty()) {
            add(
                PageTitleAction(R.drawable.ic_action_more, R.color.card_background, activity.getString(R.string.store_task_more), {
                    detailPageView.toggleOverflowActions(overflow)
                })
            )
        }
    }
}

internal fun taskReviewBottomActions(
    activity: Context,
    showReview: Boolean,
    dismissPage: () -> Unit,
    confirmReview: () -> Unit,
): List<DetailPageBottomAction> = buildList {
    add(DetailPageBottomAction(activity.getString(R.string.action_back), dismissPage, primary = !showReview, secondary = showReview))
    if (showReview) add(DetailPageBottomAction("确认审核", confirmReview, primary = true))
}
