/*
 * What the business statistics sheet shows: a pull-to-refresh scroll column with a snapshot line
 * on top and a body that subclasses fill. Subclasses call contentChanged after every change so the
 * sheet can re-measure; a reset also scrolls back to the top and ends a running pull refresh. The
 * sheet lays the content out at its natural height first (constrainHeight(false)) and constrains
 * it to the space left when it is taller (constrainHeight(true)), restoring the scroll position
 * afterwards.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

internal abstract class BusinessStatisticsSheetContent(
    context: Context,
    onRefresh: () -> Unit,
) : FrameLayout(context) {
    private val snapshotSummary = context.statisticsText("", false, 12f).apply { visibility = View.GONE }
    protected val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val scroll = PagePullRefreshScrollView(context).apply {
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, 0, 0, dp(12))
                addView(snapshotSummary)
                addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        )
        setPullRefreshCallbacks({ _, _ -> }, onRefresh)
    }
    private var onContentChanged: () -> Unit = {}

    val scrollPosition: Int
        get() = scroll.scrollY

    init {
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOnContentChanged(listener: () -> Unit) {
        onContentChanged = listener
    }

    fun constrainHeight(constrained: Boolean) {
        scroll.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            if (constrained) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT
        )
    }

    fun restoreScroll(position: Int) {
        scroll.scrollTo(0, position.coerceAtLeast(0))
    }

    protected fun contentChanged(reset: Boolean = false) {
        scroll.finishRefresh()
        if (reset) scroll.scrollTo(0, 0)
        onContentChanged()
    }

    protected fun showSnapshotSummary(snapshotAt: String, timezone: String, total: Int) {
        snapshotSummary.text = "统计时间：${statisticsTime(snapshotAt, timezone)} · 共 $total 条"
        snapshotSummary.visibility = View.VISIBLE
    }
}
