/*
 * Builds the history cards for a business statistics record and for a purchase or delivery task as
 * view trees assembled in code. Each public method returns one finished card from the shared
 * BusinessHistoryVisuals helper and reuses the same zone and date arguments for every timestamp it
 * formats. A task card becomes clickable and hands its task back to the caller's callback, while a
 * record card is display only. No state is kept between calls, so each call builds a fresh view.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.BusinessHistoryTask
import com.zendalia.deviceinfo.data.network.BusinessStatisticsRecord

/**
 * Holds only the context and one visuals helper created from it, so every card built by an
 * instance shares the same styling source.
 */
class BusinessHistoryRecordViews(private val context: Context) {
    private val visuals = BusinessHistoryVisuals(context)

    /**
     * The header row gives the title and the time one weight each so that they split the width
     * equally, with the time pushed to the end. The operator name and the detail follow as
     * full-width rows with a 7 offset.
     */
    fun business(record: BusinessStatisticsRecord, zone: String, date: String): View {
        val item = closingBusinessTimelineItem(record, zone)
        return visuals.card().apply {
            addView(
                visuals.row().apply {
                    addView(visuals.text(item.title, 15f, true, R.color.accent), visuals.weight())
                    addView(
                        visuals.text(historyTime(record.occurredAt, zone, date), 12f, color = R.color.secondary_text)
                            .apply { gravity = Gravity.END },
                        visuals.weight()
                    )
                },
                visuals.full()
            )
            addView(visuals.text(record.operatorName, 13f, color = R.color.secondary_text), visuals.full(7))
            addView(visuals.text(item.detail, 14f), visuals.full(7))
        }
    }

    fun task(
        task: BusinessHistoryTask,
        zone: String,
        date: String,
        open: (BusinessHistoryTask) -> Unit
    ): View {
        // Only the exact type string PURCHASE counts as a purchase; any other value, including
        // unknown ones, is drawn as a delivery task with the accent color.
        val purchase = task.taskType == "PURCHASE"
        val color = if (purchase) R.color.customer_location_saved else R.color.accent
        // Any status not matched here, including unexpected values, gets the in-progress label.
        val status = when (task.status) {
            "COMPLETED" -> "已审核"
            "PENDING_REVIEW" -> "待审核"
            "CANCELLED" -> "已取消"
            "PENDING" -> "未开始"
            else -> "进行中"
        }
        return visuals.card().apply {
            // The tag embeds the task key, so a card can be located in the hierarchy by that key.
            tag = "history.task.${task.taskKey}"
            isFocusable = true
            foreground = context.resolveSelectableBackground()
            setOnClickListener { open(task) }
            addView(
                visuals.row().apply {
                    addView(visuals.text(if (purchase) "进货任务" else "送货任务", 16f, true))
                    addView(
                        visuals.text(task.userName, 13f, color = R.color.secondary_text),
                        visuals.weight().apply { marginStart = visuals.dp(8) }
                    )
                    // The chip uses one status color for its text and, below, for its background
                    // at alpha 23 out of 255, which gives a faint tint of the same hue.
                    addView(
                        visuals.text(status, 12f, true, when (task.status) {
                            "COMPLETED" -> R.color.customer_location_saved
                            "PENDING_REVIEW" -> R.color.message_warning
                            else -> R.color.secondary_text
                        }).apply {
                            setPadding(visuals.dp(6), visuals.dp(3), visuals.dp(6), visuals.dp(3))
                            background = GradientDrawable().apply {
                                cornerRadius = visuals.dp(5).toFloat()
                                setColor(ColorUtils.setAlphaComponent(context.getColor(when (task.status) {
                                    "COMPLETED" -> R.color.customer_location_saved
                                    "PENDING_REVIEW" -> R.color.message_warning
                                    else -> R.color.secondary_text
                                }), 23))
                            }
                        }
                    )
                },
                visuals.full()
            )
            // Falls back to the plain number when the task number is blank, so the row always
            // shows some identifier.
            addView(visuals.text(task.taskNumber.ifBlank { task.number }, 12f, color = R.color.secondary_text), visuals.full(2))
            addView(
                visuals.row().apply {
                    // Each triple holds a stage label, its timestamp and the placeholder shown
                    // when that timestamp is null. The placeholder names the stage only when the
                    // status is at that stage: with status IN_PROGRESS and no stoppedAt, the end
                    // column shows the in-progress word, while the other missing stages show a
                    // dash.
                    listOf(
                        Triple("开始", task.startedAt, if (task.status == "PENDING") "未开始" else "—"),
                        Triple("结束", task.stoppedAt, if (task.status == "IN_PROGRESS") "进行中" else "—"),
                        Triple("审核", task.completedAt, if (task.status == "PENDING_REVIEW") "待审核" else "—")
                    ).forEachIndexed { index, (label, time, empty) ->
                        addView(
                            visuals.column().apply {
                                addView(
                                    visuals.row().apply {
                                        addView(View(context).apply {
                                            background = GradientDrawable().apply {
                                                shape = GradientDrawable.OVAL
                                                // A reached stage gets a dot filled with the task
                                                // color; a missing one gets a 1 dp outline in
                                                // secondary color.
                                                if (time != null) setColor(context.getColor(color))
                                                else setStroke(visuals.dp(1), context.getColor(R.color.secondary_text))
                                            }
                                        }, visuals.dp(7), visuals.dp(7))
                                        // Connector lines follow only the first two dots, so the
                                        // third column ends at its dot.
                                        if (index < 2) addView(visuals.divider(), visuals.weight().apply {
                                            height = visuals.dp(1)
                                            marginStart = visuals.dp(3)
                                            marginEnd = visuals.dp(4)
                                        })
                                    },
                                    visuals.full()
                                )
                                addView(visuals.text(label, 12f, color = R.color.secondary_text), visuals.full(3))
                                // A present time is shown bold in primary color; the placeholder
                                // is plain and secondary.
                                addView(
                                    visuals.text(
                                        time?.let { historyTime(it, zone, date) } ?: empty,
                                        15f,
                                        time != null,
                                        if (time == null) R.color.secondary_text else R.color.primary_text
                                    ),
                                    visuals.full()
                                )
                            },
                            visuals.weight()
                        )
                    }
                },
                visuals.full(10)
            )
            addView(visuals.divider(), visuals.full(9).apply { height = visuals.dp(1) })
            addView(
                visuals.row().apply {
                    // Purchase cards report expense and delivery cards report income, both beside
                    // the box count.
                    addView(
                        visuals.text(
                            if (purchase) "收货 ${task.boxes} 箱 · 实付 ${statisticsMoney(task.expense)}"
                            else "送货 ${task.boxes} 箱 · 实收 ${statisticsMoney(task.income)}",
                            13f,
                            true
                        ),
                        visuals.weight()
                    )
                    // This link text has no listener of its own; the tap is handled by the click
                    // listener on the whole card.
                    addView(visuals.text("任务详情 ›", 12f, true, R.color.accent))
                },
                visuals.full(7)
            )
        }
    }
}
