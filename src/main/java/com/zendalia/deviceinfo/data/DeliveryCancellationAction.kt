/*
 * Defines the choices for cancelling or postponing a delivery, each with a display title, an
 * explanation of its effect on the delivery cycle and a success message.
 */
package com.zendalia.deviceinfo.data

enum class DeliveryCancellationAction(
    val title: String,
    val explanation: String,
    val success: String,
) {
    CANCEL_ONCE(
        title = "取消本次",
        explanation = "保留原送货周期，到期自动发起下一次送货",
        success = "已取消本次送货，保留原送货周期",
    ),
    POSTPONE_1_DAY(
        title = "延后一天",
        explanation = "从今天起延后1天，送达后按原周期重新计算",
        success = "已延后一天，送达后按原周期继续安排",
    ),
    POSTPONE_2_DAYS(
        title = "延后两天",
        explanation = "从今天起延后2天，送达后按原周期重新计算",
        success = "已延后两天，送达后按原周期继续安排",
    ),
    STOP_AUTO(
        title = "取消自动",
        explanation = "取消本次并停止自动发起，需再次确认",
        success = "已取消本次送货并停止自动发起",
    ),
}
