/*
 * Builds a tappable text row that opens a TrackingDetail dialog for the given task. TrackingDetail
 * shows the route of one task as a full-screen dialog: its stops, the customer operations inside
 * them, interruptions of the recording and the number of route points, page by page from the
 * server's tracking record, followed by the bookkeeping entries of the first page. Every page is
 * read for the account and store the dialog opened with; a change of either stops the reading.
 */
package com.zendalia.deviceinfo.tracking

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.AppContainer
import com.zendalia.deviceinfo.ZendaLiaApplication
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

fun trackingEntry(context: Context, task: String): TextView {
    return TextView(context).apply {
        text = "线路查看  ›"; textSize = 16f; setTextColor(Color.rgb(23, 100, 192))
        setPadding(32, 24, 32, 24); contentDescription = "线路查看"
        setOnClickListener { TrackingDetail(context, task).show() }
    }
}

class TrackingDetail(
    context: Context,
    private val task: String,
    private val source: TrackingDetailSource =
        ContainerTrackingDetailSource((context.applicationContext as ZendaLiaApplication).appContainer),
) : Dialog(context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val density = context.resources.displayMetrics.density
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val status = text("正在读取线路…", 14f, Color.rgb(100, 112, 128)).apply { tag = "tracking.status" }
    private val more = Button(context).apply {
        text = "加载更多"
        tag = "tracking.more"
        visibility = android.view.View.GONE
        setOnClickListener { load() }
    }
    private var identity: Pair<String, String?>? = null
    private var cursor = 0L
    private var routePoints = 0
    private var bookkept = 0
    private var loading = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val close = Button(context).apply {
            text = "关闭"
            tag = "tracking.close"
            setOnClickListener { dismiss() }
        }
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(16))
            addView(text("线路查看", 20f, Color.rgb(25, 52, 74), bold = true))
            addView(status, params(top = 8))
            addView(rows, params(top = 8))
            addView(more, params(top = 8))
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(ScrollView(context).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(close, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), 0, dp(16), dp(12)) })
        })
        setOnDismissListener { scope.cancel() }
    }

    override fun show() {
        super.show()
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        load()
    }

    private fun load() {
        if (loading) return
        loading = true
        more.isEnabled = false
        scope.launch {
            try {
                val owner = source.identity()
                if (identity == null) identity = owner
                check(owner == identity) { "账号或店铺已变化，请重新打开线路" }
                val first = cursor == 0L
                val page = source.page(task, cursor, includeBookkeeping = first)
                check(page.taskKey == task && source.identity() == identity) { "线路数据已变化，请重新打开" }
                page.records.forEach(::addRecord)
                if (first) page.bookkeepingRecords.orEmpty().forEach(::addBookkeeping)
                cursor = page.nextCursor
                more.visibility = if (page.hasMore) android.view.View.VISIBLE else android.view.View.GONE
                status.text = when {
                    rows.childCount == 0 && routePoints == 0 -> "暂无线路记录"
                    else -> "记录自 ${time(page.routeAvailableSince)} · 轨迹点 $routePoints 个"
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status.text = error.message ?: "线路读取失败，请重试"
            } finally {
                loading = false
                more.isEnabled = true
            }
        }
    }

    private fun addRecord(record: TrackingRecord) {
        val span = "${time(record.startedAt)}${record.endedAt?.let { " – ${time(it)}" }.orEmpty()}"
        when (record.kind) {
            // Route points are only counted; the rows list the stops and what happened there.
            "ROUTE" -> routePoints += 1
            "STOP" -> rows.addView(row("停留", span, record.location?.let { "位置 %.5f, %.5f".format(it.latitude, it.longitude) }.orEmpty()), rows.childCount - bookkept)
            "SEGMENT" -> rows.addView(row(
                "作业",
                span,
                listOf(record.customerName, record.operation, record.durationMillis?.let { "${it / 60_000} 分钟" }.orEmpty())
                    .filter(String::isNotBlank).joinToString(" · "),
            ), rows.childCount - bookkept)
            "GAP" -> rows.addView(row("中断", span, "定位不可用"), rows.childCount - bookkept)
            else -> rows.addView(row(record.kind, span, ""), rows.childCount - bookkept)
        }
    }

    private fun addBookkeeping(entry: TrackingBookkeeping) {
        bookkept += 1
        rows.addView(row(
            "记账",
            time(entry.occurredAt),
            listOf(entry.customerName, entry.operation, "${entry.boxes} 箱").filter(String::isNotBlank).joinToString(" · "),
        ))
    }

    private fun row(kind: String, span: String, detail: String) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        tag = "tracking.row"
        setPadding(0, dp(8), 0, dp(8))
        addView(text("$kind  $span", 15f, Color.rgb(25, 52, 74), bold = true))
        if (detail.isNotBlank()) addView(text(detail, 13f, Color.rgb(80, 103, 122)))
    }

    private fun text(value: String, size: Float, color: Int, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        gravity = Gravity.START
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun params(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) }

    private fun dp(value: Int) = (value * density).toInt()

    /** An unreadable time is shown as it came. */
    private fun time(value: String): String = runCatching {
        Instant.parse(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
    }.getOrDefault(value)
}

/** Reads the signed-in account and store and the task's tracking pages through the app's client. */
internal class ContainerTrackingDetailSource(private val container: AppContainer) : TrackingDetailSource {
    override suspend fun identity(): Pair<String, String?> {
        val session = checkNotNull(container.sessionRepository.loadVerifiedSession()) { "登录状态已失效，请重新登录" }
        return session.userId to session.activeStoreId
    }

    override suspend fun page(task: String, cursor: Long, includeBookkeeping: Boolean): TrackingPage =
        container.trackingApi.trackingPage(task, cursor, includeBookkeeping)
}
