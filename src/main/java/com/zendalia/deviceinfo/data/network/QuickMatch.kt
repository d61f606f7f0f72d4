/*
 * Serializable customer match whose status and operation methods turn its action code, today flag
 * and group sharing into display labels.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class QuickMatch(
    val customerId: String,
    val name: String,
    val groupName: String,
    val action: String,
    val doneToday: Boolean,
    val estimatedBoxes: Int,
    val scheduledDate: String = "",
    val assignedEmployeeName: String = "",
    val groupShared: Boolean = false,
) {
    /** Status label for this match; [delivery] selects the delivery wording over the intake wording. */
    fun status(delivery: Boolean): String = when {
        // Group sharing is checked first, so a shared match never shows its action's label.
        groupShared -> "共享待送"
        action == "MOVE" -> if (delivery) "当前待送" else "当前待进"
        action == "ADVANCE" -> "预约 $scheduledDate"
        action == "OTHER_TASK" -> otherEmployeeTaskLabel(assignedEmployeeName)
        // Reached only for actions other than MOVE, ADVANCE and OTHER_TASK, such as CREATE.
        !doneToday -> "尚未发起"
        delivery -> "今日已送"
        else -> "今日已进"
    }

    /**
     * Any other action, including OTHER_TASK, yields an empty string.
     */
    fun operation(): String = when (action) {
        "CREATE" -> if (doneToday) "重新发起" else "发起任务"
        "ADVANCE" -> "提前至今天"
        "MOVE" -> "置顶任务"
        else -> ""
    }
}
