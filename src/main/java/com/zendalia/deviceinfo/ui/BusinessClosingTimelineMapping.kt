/*
 * Turns store business records and employee task processes into BusinessClosingTimelineItem rows
 * for the closing timeline. Every timestamp is rendered in the caller's timezone id. Each builder
 * derives a title, a multi-line subtitle and a newline-joined detail, and maps server status
 * strings through closingTimelineStatus. closingAxisTime formats the two-line axis label and
 * tolerates missing or unparsable times. closingDifferenceHandling translates how an amount or
 * empty-box difference was settled. Codes and labels are fixed literals, so new server values fall
 * to the else branches.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.BusinessClosingEmployeeProcess
import com.zendalia.deviceinfo.data.network.BusinessStatisticsRecord
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun closingBusinessTimelineItem(
    record: BusinessStatisticsRecord,
    timezone: String,
): BusinessClosingTimelineItem {
    // Deposits split on kind, temporary OTHER entries split on paymentStatus, and any other
    // category falls back to businessStatisticsLabel.
    val depositEventLabel = when (record.category) {
        "DEPOSIT" -> if (record.kind == "INCOME") "押金实收" else "押金退款"
        "OTHER" ->
            if (record.paymentStatus == "EXPENSE") {
                "临时支出"
            } else {
                "临时收入"
            }
        else -> businessStatisticsLabel(record.category)
    }
    // The subject is dropped when blank or identical to the label, so the title never repeats the
    // same label twice around the separator.
    val subject = record.subject.takeIf { it.isNotBlank() && it != depositEventLabel }
    // Order matters. INCOME is checked first, so deposit income reads as received. Any non-income
    // deposit reads as a refund even when kind is EXPENSE. OTHER only decides the label when kind
    // is neither INCOME nor EXPENSE.
    val amountLabel = when {
        record.kind == "INCOME" -> "实收"
        record.category == "DEPOSIT" -> "退款"
        record.kind == "EXPENSE" -> "支出"
        record.category == "OTHER" -> {
            if (record.paymentStatus == "EXPENSE") {
                "支出"
            } else {
                "收入"
            }
        }
        else -> "业务金额"
    }
    return BusinessClosingTimelineItem(
        key = record.id,
        timeText = closingAxisTime(record.occurredAt, timezone),
        title = listOfNotNull(depositEventLabel, subject).joinToString(" · "),
        subtitle = buildString {
            // The operator name goes on the first line and the full second-precision time on the
            // second.
            append(record.operatorName)
            append("\n")
            append(statisticsTime(record.occurredAt, timezone, "yyyy-MM-dd HH:mm:ss"))
        },
        detail = buildList {
            if (record.historical) {
                add("历史业务本次补收")
            }
            // Each quantity appears only when it is nonzero. Kilograms go through
            // stripTrailingZeros and toPlainString, so 2.500 shows as 2.5 and 10.0 as 10 rather
            // than 1E+1.
            val goods = buildList {
                if (record.boxes != 0L) {
                    add("${record.boxes} 箱")
                }
                if (BigDecimal(record.kilograms).signum() != 0) {
                    add("${BigDecimal(record.kilograms).stripTrailingZeros().toPlainString()} kg")
                }
                if (record.emptyBoxes != 0L) {
                    add("空箱 ${record.emptyBoxes} 个")
                }
            }
            // The goods line is omitted entirely when all three quantities are zero.
            if (goods.isNotEmpty()) {
                add(goods.joinToString(" · "))
            }
            add("$amountLabel ${statisticsMoney(record.amount)}")
            val method =
                when (record.paymentMethod) {
                    "CASH" -> "现金"
                    "OTHER" -> "其他方式"
                    else -> businessStatisticsLabel(record.paymentMethod)
                }
            when {
                // NONE gets its own wording, while a blank status adds no payment line at all.
                record.paymentStatus == "NONE" -> add("无需付款")
                record.paymentStatus.isNotBlank() ->
                    add("${businessStatisticsLabel(record.paymentStatus)} · $method")
            }
            // A difference line appears when the difference is nonzero or a remark exists. A zero
            // difference with a remark still shows 0 plus its handling.
            if (BigDecimal(record.amountDifference).signum() != 0 || record.amountRemark.isNotBlank()) {
                add(
                    "金额差额 ${statisticsMoney(record.amountDifference)} · " +
                        closingDifferenceHandling(record.amountHandling),
                )
                if (record.amountRemark.isNotBlank()) {
                    add(record.amountRemark)
                }
            }
            if (record.emptyBoxDifference != 0L || record.emptyBoxRemark.isNotBlank()) {
                add(
                    "空箱差额 ${record.emptyBoxDifference} 个 · " +
                        closingDifferenceHandling(record.emptyBoxHandling),
                )
                if (record.emptyBoxRemark.isNotBlank()) {
                    add(record.emptyBoxRemark)
                }
            }
            if (record.remark.isNotBlank()) {
                add("备注：${record.remark}")
            }
        }.joinToString("\n"),
        status = record.taskStatus.takeIf { record.taskKey.isNotBlank() }?.let(::closingTimelineStatus),
    )
}

fun closingEmployeeTimelineItem(
    item: BusinessClosingEmployeeProcess,
    timezone: String,
    businessDate: LocalDate,
): BusinessClosingTimelineItem {
    val task = item.task
    val statistics = item.statistics
    val typeLabel = if (statistics.taskType == "DELIVERY") "送货任务" else "进货任务"
    val startedAt = statistics.startedAt
    // The local start date feeds the cross-day check. Unlike closingAxisTime, a malformed
    // startedAt or a bad zone id throws here.
    val startedDate = startedAt?.let { Instant.parse(it).atZone(ZoneId.of(timezone)).toLocalDate() }
    // The axis time prefers the start time and falls back to task creation when the task never
    // started. The title name falls back from the statistics user name to the assigned employee
    // name, then to a missing-profile placeholder.
    return BusinessClosingTimelineItem(
        key = task.taskKey,
        timeText = closingAxisTime(startedAt ?: task.createdAt, timezone),
        title = "${statistics.userName.ifBlank {
            task.assignedEmployeeName?.takeIf { it.isNotBlank() } ?: "员工资料缺失"
        }} · $typeLabel",
        subtitle = buildList {
            // Before a task starts, only its creation time is shown. End and review times use a
            // shorter month-day format.
            if (startedAt == null) {
                add("创建 ${statisticsTime(task.createdAt, timezone, "yyyy-MM-dd HH:mm")}")
            } else {
                add("开始 ${statisticsTime(startedAt, timezone, "yyyy-MM-dd HH:mm")}")
            }
            statistics.stoppedAt?.let { add("结束 ${statisticsTime(it, timezone, "MM-dd HH:mm")}") }
            statistics.completedAt?.let { add("审核 ${statisticsTime(it, timezone, "MM-dd HH:mm")}") }
            // Flags a task that started on a local day before businessDate and is not yet
            // COMPLETED, for example one started the previous evening and still in progress.
            // Unstarted tasks are never flagged.
            if (
                statistics.status != "COMPLETED" &&
                    startedDate != null &&
                    startedDate < businessDate
            ) {
                add("跨日未完成")
            }
        }.joinToString("\n"),
        detail = buildString {
            // Any task type other than DELIVERY is treated as receiving goods, matching typeLabel
            // above.
            append(if (statistics.taskType == "DELIVERY") "送货" else "收货")
            append(" ${statistics.boxes} 箱\n")
            append("实收 ${statisticsMoney(statistics.income)} · 实付 ${statisticsMoney(statistics.expense)}")
        },
        status = closingTimelineStatus(statistics.status),
    )
}

/**
 * Builds a two-line axis label with month-day over hour-minute. A null value, or one that fails to
 * parse or format, yields the missing-time placeholder instead of throwing.
 */
private fun closingAxisTime(value: String?, timezone: String): String =
    value?.let {
        runCatching {
            DateTimeFormatter.ofPattern("MM-dd\nHH:mm")
                .withZone(ZoneId.of(timezone))
                .format(Instant.parse(it))
        }.getOrNull()
    } ?: "时间\n缺失"

/**
 * PENDING maps to NOT_STARTED and COMPLETED to REVIEWED. Any other string, including blank, yields
 * null.
 */
fun closingTimelineStatus(status: String): BusinessClosingTimelineStatus? =
    when (status) {
        "PENDING_REVIEW" -> BusinessClosingTimelineStatus.PENDING_REVIEW
        "CANCELLED" -> BusinessClosingTimelineStatus.CANCELLED
        "IN_PROGRESS" -> BusinessClosingTimelineStatus.IN_PROGRESS
        "PENDING" -> BusinessClosingTimelineStatus.NOT_STARTED
        "COMPLETED" -> BusinessClosingTimelineStatus.REVIEWED
        else -> null
    }

/**
 * IGNORE and OTHER share one label, and unknown or blank handling codes read as not recorded.
 */
private fun closingDifferenceHandling(value: String): String =
    when (value) {
        "LEDGER" -> "记入欠账"
        "RETURN_REFUND" -> "退货退款"
        "BREAKAGE" -> "折损"
        "IGNORE", "OTHER" -> "不记欠帐"
        else -> "未记录"
    }
