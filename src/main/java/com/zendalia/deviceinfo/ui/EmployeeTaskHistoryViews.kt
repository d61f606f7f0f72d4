/*
 * Builds the read-only history screens for an employee's past tasks: a month statistics page, one
 * day's record list with a paging footer, and delivery or purchase task details. Every screen is
 * assembled from the same private helpers (column, row, card, text, button and the two
 * layout-param builders), so spacing and colours stay consistent. Nothing here navigates or loads
 * data. Month changes, day and record selection, type switches, receipt opening and retries are
 * all handed back through callbacks. The refresh lambda given at construction is fired only by
 * pull-to-refresh on the wrapper built by scroll().
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.EmployeeTaskDay
import com.zendalia.deviceinfo.data.network.EmployeeTaskDetail
import com.zendalia.deviceinfo.data.network.EmployeeTaskRecord
import com.zendalia.deviceinfo.data.network.EmployeeTaskRecords
import com.zendalia.deviceinfo.data.network.EmployeeTaskStatistics
import com.zendalia.deviceinfo.data.network.EmployeeTaskVolume
import com.zendalia.deviceinfo.data.StorePurchaseReceipt
import com.zendalia.deviceinfo.data.toDeliveryClosingData
import com.zendalia.deviceinfo.data.toStorePurchaseReceipt
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// 历史任务页面的统计、列表、详情和底部加载状态。
internal class EmployeeTaskHistoryViews(
    private val context: Context,
    private val refresh: () -> Unit,
) {
    // 历史统计和详情也支持下拉刷新。
    fun scroll(content: View): PagePullRefreshScrollView =
        PagePullRefreshScrollView(context).apply {
            // Filling the viewport lets short content, such as a single message card, stretch to
            // the full height, so the page background covers the whole screen.
            isFillViewport = true
            setBackgroundColor(context.getColor(R.color.delivery_page_background))
            addView(content)
            // Pull progress is not shown here, so onPullChanged is a no-op and only the refresh
            // request is forwarded.
            setPullRefreshCallbacks(
                onPullChanged = { _, _ -> },
                onRefresh = refresh,
            )
        }

    /**
     * Renders one month: navigation buttons, one summary card per visible task type, an optional
     * warning about excluded tasks, then a tappable card per day that reports its date through
     * selectDay. An empty types list short-circuits to a plain message.
     */
    fun statistics(
        data: EmployeeTaskStatistics,
        types: List<String>,
        changeMonth: (YearMonth) -> Unit,
        selectDay: (String) -> Unit,
    ): View {
        if (types.isEmpty()) return message("暂无可查看的任务类型")

        // Both strings must parse, or this throws. maximumMonth is the month that contains
        // data.today and is the upper bound for all month navigation below.
        val month = YearMonth.parse(data.month)
        val maximumMonth = YearMonth.from(LocalDate.parse(data.today))
        return column().apply {
            addView(
                row().apply {
                    addView(
                        button("‹ 上月") { changeMonth(month.minusMonths(1)) },
                        weighted(),
                    )
                    addView(
                        button("${month.year}年${month.monthValue}月 ▾") {
                            monthPicker(month, maximumMonth, changeMonth)
                        },
                        weighted(),
                    )
                    // When the shown month is already the current one, the button is disabled and
                    // dimmed by button(), so touches cannot step into a future month.
                    addView(
                        button("下月 ›", enabled = month < maximumMonth) {
                            changeMonth(month.plusMonths(1))
                        },
                        weighted(),
                    )
                },
                full(),
            )
            // Disabled only when the page already shows maximumMonth.
            addView(
                button("返回本月", enabled = month != maximumMonth) { changeMonth(maximumMonth) },
                full(),
            )
            // Cards follow the order of types. volume() maps every type other than DELIVERY to the
            // purchase figures.
            types.forEach { type ->
                addView(volumeCard("${typeLabel(type)} · 本月汇总", volume(data.total, type)), full(10))
            }
            // missing() returns null for a zero count, so the warning appears only when some tasks
            // were left out of the daily figures.
            missing(data.missingStopCount)?.let { addView(it, full(10)) }
            addView(text("每日任务量", 17f, bold = true), full(16))
            addView(text("按任务结束日期统计，点击日期查看任务详情", 12f), full(6))
            data.days.forEach { day ->
                addView(
                    card().apply {
                        addView(text("${day.date}  ›", 16f, bold = true))
                        // A day counts as empty only when task counts summed over the visible
                        // types are zero. For example, delivery 0 and purchase 2 sum to 2, so both
                        // lines are listed, and the delivery line's zeros render as "--".
                        if (types.sumOf { volume(day, it).tasks } == 0L) {
                            addView(text("暂无任务", 14f), full(8))
                        } else {
                            // The first line gets an 8dp gap below the date, and later lines get
                            // 6dp.
                            types.forEachIndexed { index, type ->
                                addView(
                                    text("${typeLabel(type)}　${volumeLabel(volume(day, type))}", 14f),
                                    full(if (index == 0) 8 else 6),
                                )
                            }
                        }
                        // The whole card is the click target, and contentDescription gives
                        // accessibility services the date to announce.
                        isClickable = true
                        isFocusable = true
                        contentDescription = "${day.date}任务记录"
                        setOnClickListener { selectDay(day.date) }
                    },
                    full(10),
                )
            }
        }
    }

    /**
     * Builds one day's list: a header with data.total, an optional type filter, the
     * missing-end-time warning, tappable record cards, and a footer that reflects paging state.
     * data.total is the full count, while data.records may hold only the pages loaded so far.
     */
    fun records(
        data: EmployeeTaskRecords,
        types: List<String>,
        changeType: (String) -> Unit,
        select: (EmployeeTaskRecord) -> Unit,
        loading: Boolean = false,
        loadError: String? = null,
        retry: () -> Unit = {},
    ): View =
        column().apply {
            addView(text("${data.date} · 本人任务 · 共${data.total}次", 17f, bold = true))
            // The filter row appears only when more than one type is visible. It always offers
            // ALL, DELIVERY and PURCHASE, and adds a check mark to the one equal to data.taskType.
            if (types.size > 1) {
                addView(
                    row().apply {
                        listOf(
                            "ALL" to "全部",
                            "DELIVERY" to "送货",
                            "PURCHASE" to "进货",
                        ).forEach { (value, label) ->
                            val selected = value == data.taskType
                            addView(
                                button(if (selected) "$label ✓" else label) { changeType(value) },
                                weighted(),
                            )
                        }
                    },
                    full(10),
                )
            }
            missing(data.missingStopCount)?.let { addView(it, full(8)) }
            // An empty list still shows a card, and the footer below is skipped when total is
            // zero.
            if (data.records.isEmpty()) addView(card().apply { addView(text("暂无任务", 16f)) }, full(16))
            data.records.forEach { record ->
                addView(
                    recordCard(record, data.businessTimezone).apply {
                        // 列表卡片只负责跳转到任务详情。
                        addView(text("查看任务详情 ›", 14f, colorRes = R.color.accent), full(8))
                        isClickable = true
                        isFocusable = true
                        setOnClickListener { select(record) }
                    },
                    full(12),
                )
            }
            if (data.total > 0) {
                // Loading takes precedence over an error, and an error over completion. For
                // example, 20 of 45 loaded with no load in progress and no error shows the
                // swipe-for-more hint, while 45 of 45 shows the all-shown text.
                val pagingText = when {
                    loading -> "正在加载更多…"
                    loadError != null -> loadError
                    data.records.size >= data.total -> "已显示全部 ${data.total} 次任务"
                    else -> "继续上滑加载更多"
                }
                val pagingStatus = text(pagingText, 13f).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(12), 0, dp(12))
                    minHeight = dp(44)
                    // Only this exact error text makes the footer tappable for retry. Any other
                    // loadError string is displayed but does nothing when tapped.
                    if (loadError == "加载失败，点击重试") {
                        isClickable = true
                        isFocusable = true
                        setOnClickListener { retry() }
                    }
                }
                addView(pagingStatus, full(12))
            }
        }

    /**
     * requireNotNull throws IllegalArgumentException when the detail carries no delivery data, so
     * this must be called only for delivery tasks. It reuses DeliveryClosingPageView with a no-op
     * safe-area callback and the read-only footer text, and keeps only that view's first child.
     */
    fun delivery(detail: EmployeeTaskDetail): View {
        val saved = requireNotNull(detail.delivery)
        val closingPage = DeliveryClosingPageView(
            context = context,
            data = saved.toDeliveryClosingData(
                detail.userId,
                detail.storeId,
                detail.record.taskKey,
            ),
            onBottomSafeAreaVisibilityChanged = {},
            footerRes = R.string.employee_history_readonly,
            stoppedAt = Instant.parse(detail.record.stoppedAt),
        )
        // An Android view can have only one parent, so the child is detached from closingPage
        // before being added to the new column. Adding it while still attached would throw
        // IllegalStateException.
        val readOnlyDelivery = closingPage.getChildAt(0)
        closingPage.removeView(readOnlyDelivery)
        return column().apply {
            addView(recordCard(detail.record, detail.businessTimezone), full())
            addView(readOnlyDelivery, full(8))
        }
    }

    /**
     * Shows the record summary, the starting empty boxes and cash, completed receipts, and
     * temporary income and expense entries, ending with the read-only notice.
     */
    fun purchase(
        detail: EmployeeTaskDetail,
        openReceipt: (StorePurchaseReceipt) -> Unit,
    ): View =
        column().apply {
            addView(recordCard(detail.record, detail.businessTimezone))
            addView(
                card().apply {
                    addView(text("初始准备", 16f, bold = true))
                    addView(
                        text(
                            // 优先使用任务的初始值，缺失时回退到准备数据。
                            "空箱 ${detail.task.initialEmptyBoxes ?: detail.task.preparation.carriedEmptyBoxes} 个",
                            15f,
                        ),
                        full(8),
                    )
                    // toPlainString prints the amount without exponent notation, so a value such
                    // as 1E+3 appears as 1000.
                    addView(
                        text(
                            "现金 ${BigDecimal(
                                detail.task.initialCashAmount ?: detail.task.preparation.carriedCashAmount,
                            ).toPlainString()} 元",
                            15f,
                        ),
                        full(6),
                    )
                },
                full(12),
            )
            addView(text("已完成收货单", 17f, bold = true), full(16))
            if (detail.receipts.isEmpty()) addView(text("暂无收货记录", 14f), full(8))
            // Each snapshot is converted once, outside the click listener, so every tap passes the
            // same receipt object to openReceipt.
            detail.receipts.forEach { snapshot ->
                val receipt = snapshot.toStorePurchaseReceipt()
                addView(
                    card().apply {
                        addView(text(snapshot.customerName, 17f, bold = true))
                        addView(
                            text(
                                "收货 ${snapshot.record.receivedBoxes} 箱　退空箱 ${snapshot.record.returnedEmptyBoxes} 个",
                                15f,
                            ),
                            full(8),
                        )
                        addView(
                            text(
                                "货款 ${snapshot.record.goodsAmount} 元　付款 ${snapshot.record.paymentAmount} 元",
                                14f,
                            ),
                            full(6),
                        )
                        addView(
                            text("查看收货及差异详情 ›", 14f, colorRes = R.color.accent),
                            full(8),
                        )
                        isClickable = true
                        isFocusable = true
                        setOnClickListener { openReceipt(receipt) }
                    },
                    full(10),
                )
            }
            addView(text("临时收支", 17f, bold = true), full(16))
            // Only INCOME and EXPENSE entries are listed, and any other entry type is dropped.
            val entries = detail.entries.filter {
                it.entryType in setOf("INCOME", "EXPENSE")
            }
            if (entries.isEmpty()) addView(text("暂无临时收支", 14f), full(8))
            entries.forEach { entry ->
                addView(
                    card().apply {
                        addView(
                            text(
                                "${if (entry.entryType == "INCOME") "收入" else "支出"} ${entry.amount} 元 · ${entry.subject}",
                                15f,
                                bold = true,
                            ),
                        )
                        addView(
                            text("${entry.operatorName}　${entry.occurredAt.time(detail.businessTimezone)}", 13f),
                            full(8),
                        )
                        // Blank remarks are skipped rather than rendered as an empty line.
                        if (entry.remark.isNotBlank()) addView(text(entry.remark, 14f), full(6))
                    },
                    full(10),
                )
            }
            addView(text(context.getString(R.string.employee_history_readonly), 12f), full(14))
        }

    fun message(value: String): View = column().apply { addView(card().apply { addView(text(value, 16f)) }) }

    /**
     * Opens a year and month dialog that is capped at maximum. The month picker's upper bound
     * tracks the chosen year, so months after maximum cannot be chosen. For example, if maximum is
     * month 6 of its year, choosing that year caps months at 6, while any earlier year allows 12.
     */
    private fun monthPicker(
        selected: YearMonth,
        maximum: YearMonth,
        choose: (YearMonth) -> Unit,
    ) {
        val dialog = Dialog(context)
        val year = NumberPicker(context).apply {
            minValue = 1
            maxValue = maximum.year
            value = selected.year
            // Without wrapping, scrolling past either end stops instead of jumping to the other
            // bound.
            wrapSelectorWheel = false
        }
        val month = NumberPicker(context).apply {
            minValue = 1
            // The starting cap must match the selected year before any change event fires.
            // Otherwise the picker could open allowing months beyond maximum.
            maxValue = if (selected.year == maximum.year) maximum.monthValue else 12
            value = selected.monthValue
            wrapSelectorWheel = false
        }
        // Lowering maxValue makes NumberPicker clamp a current value that is too high, so
        // switching to the maximum year moves an out-of-range month back to the limit.
        year.setOnValueChangedListener { _, _, newYear ->
            month.maxValue = if (newYear == maximum.year) maximum.monthValue else 12
        }
        val content = column().apply {
            background = BusinessVisualStyle.createSurface(
                context = context,
                fillColorRes = R.color.card_background,
                cornerRadiusDp = 8,
            )
            addView(text("选择年月", 18f, bold = true))
            addView(row().apply {
                addView(year, weighted())
                addView(month, weighted())
            }, full(12))
            addView(row().apply {
                addView(button("取消") { dialog.dismiss() }, weighted())
                // The picker values are read and passed to choose before the dialog is dismissed.
                addView(button("确定") {
                    choose(YearMonth.of(year.value, month.value))
                    dialog.dismiss()
                }, weighted())
            }, full(12))
        }
        dialog.configureApplicationDialog(content)
        dialog.showAtApplicationWidth()
    }

    /**
     * Summarises one record. Any type other than DELIVERY is labelled as purchase, and any status
     * other than PENDING_REVIEW as completed. A missing startedAt shows "--", while stoppedAt is
     * required and parsed. A blank taskNumber falls back to taskKey.
     */
    private fun recordCard(
        record: EmployeeTaskRecord,
        businessTimezone: String,
    ): LinearLayout =
        card().apply {
            addView(
                text(
                    "${if (record.taskType == "DELIVERY") "送货任务" else "进货任务"} · ${if (record.status == "PENDING_REVIEW") "待审核" else "已完成"}",
                    17f,
                    bold = true,
                ),
            )
            addView(
                text(
                    "开始：${record.startedAt?.time(businessTimezone) ?: "--"}\n结束：${record.stoppedAt.time(businessTimezone)}",
                    13f,
                ),
                full(8),
            )
            addView(
                text("完成 ${record.orders.number()} 单　${record.boxes.number()} 箱", 16f, bold = true),
                full(8),
            )
            addView(
                text("任务编号 ${record.taskNumber.ifBlank { record.taskKey }}", 11f),
                full(6),
            )
        }

    /**
     * The three figures go through number(), so zero counts display as "--" rather than 0.
     */
    private fun volumeCard(title: String, value: EmployeeTaskVolume): LinearLayout =
        card().apply {
            addView(text(title, 16f, bold = true))
            addView(
                PageStatisticsPanel(context).apply {
                    showStatistics(
                        listOf(
                            PageStatisticItem("任务次数", "${value.tasks.number()} 次"),
                            PageStatisticItem("完成单数", "${value.orders.number()} 单"),
                            PageStatisticItem("实际箱数", "${value.boxes.number()} 箱"),
                        ),
                    )
                },
                full(8),
            )
        }

    /**
     * A zero count yields null so that callers can add the warning with let and skip it otherwise.
     */
    private fun missing(count: Long): View? =
        if (count == 0L) {
            null
        } else {
            text(
                "有 $count 条旧任务缺少可靠结束时间，未计入按日统计，原记录仍保留。",
                13f,
                colorRes = R.color.action_stop,
            )
        }

    private fun volumeLabel(value: EmployeeTaskVolume): String =
        "${value.tasks.number()} 次 · ${value.orders.number()} 单 · ${value.boxes.number()} 箱"

    private fun volume(day: EmployeeTaskDay, type: String): EmployeeTaskVolume =
        if (type == "DELIVERY") day.delivery else day.purchase

    private fun typeLabel(type: String): String = if (type == "DELIVERY") "送货" else "进货"

    /**
     * Zero renders as "--", so a day with no orders reads "-- 单" instead of "0 单".
     */
    private fun Long.number(): String = if (this == 0L) "--" else toString()

    /**
     * Parses an ISO-8601 instant and formats it in the business time zone as month-day
     * hour:minute, without a year. For example, 16:30 UTC shown in a UTC+8 zone becomes 00:30 of
     * the following day. A malformed instant or zone id throws.
     */
    private fun String.time(businessTimezone: String): String =
        Instant.parse(this)
            .atZone(ZoneId.of(businessTimezone))
            .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))

    private fun text(
        value: String,
        size: Float,
        bold: Boolean = false,
        colorRes: Int = R.color.secondary_text,
    ): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            // Bold text always uses primary_text and ignores colorRes. Only non-bold text takes
            // the given colour.
            setTextColor(context.getColor(if (bold) R.color.primary_text else colorRes))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * Builds a centred, padded accent-coloured text view on a clickable surface. When disabled, it
     * drops to 40% opacity and, as a disabled view, does not deliver touch clicks to action.
     */
    private fun button(
        value: String,
        enabled: Boolean = true,
        action: () -> Unit,
    ): TextView =
        text(value, 14f, colorRes = R.color.accent).apply {
            gravity = Gravity.CENTER
            setPadding(dp(7), dp(12), dp(7), dp(12))
            minHeight = dp(46)
            background = BusinessVisualStyle.createClickableSurface(
                context = context,
                fillColorRes = R.color.message_info_background,
                cornerRadiusDp = 6,
                strokeColorRes = R.color.page_section_divider,
            )
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.4f
            isFocusable = true
            setOnClickListener { action() }
        }

    private fun card(): LinearLayout =
        LinearLayout(context).also(CompletedRecordVisuals::configureCard)

    /**
     * Every screen root is a vertical column with 10dp side padding and extra bottom padding so
     * the last card is not flush with the edge.
     */
    private fun column(): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(12), dp(10), dp(20))
        }

    private fun row(): LinearLayout = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }

    /**
     * Takes the top margin in dp, converts it to pixels, and fills the parent's width.
     */
    private fun full(top: Int = 0) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = context.dp(top) }

    /**
     * A zero width with weight 1 makes siblings share the row width equally. The 3dp margins on
     * each side leave a 6dp gap between neighbouring buttons.
     */
    private fun weighted() =
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            .apply { marginStart = context.dp(3); marginEnd = context.dp(3) }
}
