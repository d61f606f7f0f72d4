/*
 * Builds the view tree for one employee's month of work: a header card, a summary strip, a
 * Monday-first calendar grid and a detail card for the selected day. content reads an
 * EmployeeWorkMonth and colours each day cell from its worked flag. Tapping a recorded cell passes
 * that day's ISO date to select. Nothing here redraws, so a new selection appears only when
 * content is called again. The task link in the detail card calls openTasks, and all builders
 * share the colour fields and convert sizes through dp.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.EmployeeWorkMonth
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

class EmployeeWorkMonthView(private val context: Context, private val refresh: () -> Unit) {
    private val navy = context.getColor(R.color.delivery_control_navy)
    private val secondary = context.getColor(R.color.secondary_text)
    private val blue = context.getColor(R.color.accent)
    private val white = context.getColor(R.color.card_background)
    /**
     * Status colours for worked and rest days, used by statusColor for calendar cells and the
     * detail line.
     */
    private val teal = 0xFF168E87.toInt(); private val amber = 0xFFB87722.toInt()

    /**
     * Reuses the scroll wrapper from EmployeeTaskHistoryViews, handing it the same refresh
     * callback.
     */
    fun scroll(content: View): PagePullRefreshScrollView = EmployeeTaskHistoryViews(context, refresh).scroll(content)

    fun message(value: String): View = column(16).apply { addView(text(value, 15f, secondary)) }

    fun content(data: EmployeeWorkMonth, selected: String, select: (String) -> Unit, openTasks: (String) -> Unit): View {
        // month must parse as a YearMonth such as 2024-05 and today as an ISO date; any other
        // shape throws DateTimeParseException before any view is built.
        val month = YearMonth.parse(data.month); val today = LocalDate.parse(data.today)
        return column(14).apply {
            addView(card().apply {
                addView(text("${month.year} 年 ${month.monthValue} 月", 21f, navy, true))
                addView(text("截至 ${today.dayOfMonth} 日 · ${data.employeeName}", 13f, secondary), full(8))
                addView(text(data.storeName, 13f, secondary), full(4))
            }, full())
            addView(text("工作 ${data.workedDays} 天   ·   休息 ${data.restDays} 天   ·   未记录 ${data.unrecordedDays} 天", 14f, navy, true).apply {
                setPadding(dp(12), dp(14), dp(12), dp(14)); background = shape(0xFFE7F3FF.toInt()); contentDescription = "本月汇总：$text"
            }, full(12))
            addView(card().apply {
                addView(text("工作日历", 17f, navy, true))
                addView(row().apply {
                    listOf("一", "二", "三", "四", "五", "六", "日").forEach { addView(text(it, 12f, secondary).apply { gravity = Gravity.CENTER }, weight(dp(34))) }
                }, full(10))
                // Offset of the month's first day in a Monday-first week
                val first = month.atDay(1).dayOfWeek.value - 1
                // Rounds the leading blanks plus the month length up to whole weeks. A month
                // starting on Wednesday has first = 2, so a 31-day month gives (2 + 31 + 6) / 7 =
                // 5 rows, or 35 cells.
                val total = ((first + month.lengthOfMonth() + 6) / 7) * 7
                for (week in 0 until total / 7) addView(row().apply {
                    for (weekday in 0..6) {
                        // Cells before the first day give values of 0 or less, and cells after the
                        // last day exceed lengthOfMonth. Both become fixed-height blank spacers.
                        val dayNumber = week * 7 + weekday - first + 1
                        if (dayNumber !in 1..month.lengthOfMonth()) { addView(View(context), weight(dp(57)).apply { setMargins(dp(2), dp(3), dp(2), dp(3)) }); continue }
                        // The record is found by position, so data.days must run from day 1 with
                        // one entry per day. A shorter list leaves later days null, and those show
                        // grey, disabled and labelled 未到日期.
                        val date = month.atDay(dayNumber).toString(); val record = data.days.getOrNull(dayNumber - 1)
                        val status = if (record == null) "" else status(record.worked)
                        // A trailing dot marks a non-blank remark, and the selected day's text is
                        // bold.
                        addView(text("$dayNumber${if (record?.remark.isNullOrBlank()) "" else " •"}\n$status", 13f, if (record == null) 0xFFB8C4D0.toInt() else statusColor(record.worked), selected == date).apply {
                            // Only the selected cell gets a blue border. shape draws no stroke
                            // when given 0.
                            gravity = Gravity.CENTER; minHeight = dp(57); background = shape(if (record == null) white else statusBackground(record.worked), if (selected == date) blue else 0)
                            // Days without a record cannot be clicked, so select only ever
                            // receives dates that have a record.
                            isEnabled = record != null; isClickable = record != null; isFocusable = record != null
                            isSelected = selected == date
                            contentDescription = "$date ${if (date == data.today) "今天 " else ""}${if (record == null) "未到日期" else status}${if (record?.remark.isNullOrBlank()) "" else "，有备注"}"
                            if (record != null) setOnClickListener { select(date) }
                        }, weight().apply { setMargins(dp(2), dp(3), dp(2), dp(3)) })
                    }
                }, full())
                addView(text("工作 · 绿色   休息 · 橙色   未记录 · 灰色\n• 表示有日期备注", 11f, secondary), full(10))
            }, full(12))
            addView(card().apply {
                // first throws NoSuchElementException when no entry's date equals selected, so
                // selected must be the date string of an entry in data.days.
                val record = data.days.first { it.date == selected }
                // The fixed locale gives Chinese weekday names for EEEE whatever the device
                // language.
                addView(text(LocalDate.parse(selected).format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.SIMPLIFIED_CHINESE)) + if (selected == data.today) " · 今天" else "", 17f, navy, true))
                addView(text(status(record.worked), 14f, statusColor(record.worked), true), full(8))
                addView(text("日期备注 · 管理员记录", 12f, secondary), full(14))
                val remark = record.remark
                addView(text(if (remark.isNullOrBlank()) "暂无日期备注" else remark, 15f, if (record.remark.isNullOrBlank()) secondary else navy), full(6))
                // taskTypes decides which counts are shown. The link total below always adds both
                // delivery and purchase counts.
                if (data.taskTypes.isNotEmpty()) {
                    addView(row().apply {
                        if ("DELIVERY" in data.taskTypes) addView(text("送货 ${record.delivery.tasks} 次", 16f, navy, true), weight())
                        if ("PURCHASE" in data.taskTypes) addView(text("进货 ${record.purchase.tasks} 次", 16f, navy, true), weight())
                    }, full(18))
                    val openLabel = "查看当日已结束任务（${record.delivery.tasks + record.purchase.tasks}） ›"
                    addView(text(openLabel, 14f, blue, true).apply { minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL; isClickable = true; isFocusable = true; setOnClickListener { openTasks(selected) } }, full(8))
                } else addView(text("当前未授予送货或进货权限", 13f, secondary), full(14))
            }, full(12))
            addView(text("工作状态以管理员登记为准；未记录不计为休息。任务按结束日期统计。", 12f, secondary), full(12))
            // This note appears only when missingStopCount is positive.
            if (data.missingStopCount > 0) addView(text("部分历史任务缺少结束时间，未计入任务统计。", 12f, secondary), full(8))
        }
    }

    /**
     * A null worked means unrecorded, which is kept distinct from rest. All three status helpers
     * branch on it the same way.
     */
    private fun status(worked: Boolean?) = when (worked) { true -> "工作"; false -> "休息"; null -> "未记录" }
    private fun statusColor(worked: Boolean?) = when (worked) { true -> teal; false -> amber; null -> secondary }
    private fun statusBackground(worked: Boolean?) = when (worked) { true -> 0xFFEAF7F2.toInt(); false -> 0xFFFFF4E3.toInt(); null -> 0xFFF1F4F7.toInt() }
    private fun column(padding: Int = 0) = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(padding), dp(padding), dp(padding), dp(padding)) }
    private fun card() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; background = shape(white); setPadding(dp(14), dp(14), dp(14), dp(14)) }
    private fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    private fun text(value: String, size: Float, color: Int, bold: Boolean = false) = TextView(context).apply { text = value; textSize = size; setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD); setLineSpacing(dp(2).toFloat(), 1f) }
    private fun shape(color: Int, stroke: Int = 0) = GradientDrawable().apply { setColor(color); cornerRadius = dp(8).toFloat(); if (stroke != 0) setStroke(dp(2), stroke) }
    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and top is given in dp.
     */
    private fun full(top: Int = 0) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) }
    /**
     * Zero width with weight 1 makes cells in a row share its width equally.
     */
    private fun weight(height: Int = -2) = LinearLayout.LayoutParams(0, height, 1f)
    /**
     * Adding 0.5 rounds to the nearest pixel. At density 2.625, 14 dp is 36.75 + 0.5, which gives
     * 37 px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}
