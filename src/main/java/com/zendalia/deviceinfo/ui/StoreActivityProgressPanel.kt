/*
 * Renders a section listing the store's latest purchase and delivery tasks, each as a tappable
 * card with the employee, the task type, the status and a progress bar. Callers push data through
 * submitTasks. It drops tasks that should not appear and returns early when the visible list and
 * paging flags match the last call. Otherwise it rebuilds the list, reusing cached card views for
 * tasks that have not changed. showReadState replaces the list with a single message and discards
 * both the snapshot and the cache, so the next submitTasks always rebuilds from scratch. Card taps
 * report the task key through onTaskSelected, and the trailing row requests more through the
 * onLoadMore passed with each submission.
 */
@file:JvmName("StoreActivityProgressPanelKt")

package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreActivitySummaryData

/**
 * onTaskSelected is called with the taskKey of whichever card is tapped.
 */
class StoreActivityProgressPanel(
    context: Context,
    private val onTaskSelected: (String) -> Unit,
) : LinearLayout(context) {

    private val taskContainer = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    /**
     * Card views are keyed by taskKey and stored with the task they were built from, so a task
     * whose data changed gets a fresh card rather than its old one.
     */
    private val cards = mutableMapOf<String, Pair<StoreActivitySummaryData, View>>()
    /**
     * Holds the last rendered visible list, hasMore and loadingMore; null forces the next
     * submitTasks to rebuild.
     */
    private var previous: Triple<List<StoreActivitySummaryData>, Boolean, Boolean>? = null

    init {
        orientation = VERTICAL
        setPadding(dp(14), dp(13), dp(14), dp(13))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, SECTION_CORNER_RADIUS_DP, R.color.delivery_card_border)
        elevation = dp(1).toFloat()
        addView(createText(context.getString(R.string.store_section_latest_activity), 16f, bold = true))
        addView(taskContainer.withTopMargin(dp(FIRST_CARD_TOP_MARGIN_DP)))
        // The loading message stays until the first submitTasks call replaces it.
        showReadState(R.string.store_home_loading)
    }

    fun submitTasks(
        tasks: List<StoreActivitySummaryData>,
        hasMore: Boolean,
        loadingMore: Boolean,
        onLoadMore: () -> Unit,
    ) {
        // Filtering runs before the snapshot is taken, so changes that touch only hidden tasks do
        // not cause a rebuild.
        val visibleTasks = tasks.filter {
            shouldShowStoreActivityTask(it.taskType, it.status)
        }
        val snapshot = Triple(visibleTasks, hasMore, loadingMore)
        // Equality covers the task list and both flags, but not onLoadMore. A call that differs
        // only in its callback returns here and keeps the earlier listener.
        if (previous == snapshot) return
        previous = snapshot
        // Drops cached cards whose tasks are no longer visible, so the cache never holds more
        // entries than the current list.
        cards.keys.retainAll(visibleTasks.map(StoreActivitySummaryData::taskKey).toSet())
        // Everything is detached before being re-added. Cached cards need this because an Android
        // view can have only one parent, and addView throws while a child is still attached
        // elsewhere.
        taskContainer.removeAllViews()
        if (visibleTasks.isEmpty()) {
            taskContainer.addView(
                createText(context.getString(R.string.store_activity_empty), 13f, color = R.color.secondary_text).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(18), 0, dp(18))
                },
            )
            // Returning here also skips the load-more row, so hasMore has no effect once no
            // visible task remains.
            return
        }
        visibleTasks.forEachIndexed { index, task ->
            // Reuse a cached card only while its task data is unchanged
            val cached = cards[task.taskKey]?.takeIf { it.first == task }?.second
                ?: createTaskCard(task).also { cards[task.taskKey] = task to it }
            taskContainer.addView(cached, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                // Only the gaps between cards get a margin; the first card relies on the
                // container's own top margin.
                if (index > 0) topMargin = dp(CARD_GAP_DP)
            })
        }
        if (hasMore) {
            taskContainer.addView(
                createText(
                    context.getString(if (loadingMore) R.string.customer_loading_more else R.string.store_activity_load_more),
                    13f,
                ).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(14), 0, dp(14))
                    // A disabled view delivers no clicks, so this row cannot request another page
                    // while one is loading; it shows the loading text instead.
                    isEnabled = !loadingMore
                    setOnClickListener { onLoadMore() }
                },
            )
        }
    }

    fun showReadState(messageRes: Int) {
        // Because the snapshot and the cache are both cleared, resubmitting identical data after a
        // message still rebuilds every card.
        previous = null
        cards.clear()
        taskContainer.removeAllViews()
        taskContainer.addView(
            createText(context.getString(messageRes), 13f, color = R.color.secondary_text).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(18), 0, dp(18))
            },
        )
    }

    private fun createTaskCard(task: StoreActivitySummaryData): LinearLayout {
        // Any type other than DELIVERY gets the purchase colors; after filtering, that can only be
        // PURCHASE.
        val isDelivery = task.taskType == "DELIVERY"
        val accent = resolveStoreActivityToneColor(task.taskType, task.status)
        // Pending-review tasks get a bar filled entirely with the accent color instead of a
        // proportional fill.
        val solidStatusTrack = shouldUseSolidStoreActivityStatusTrack(task.status)
        return LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(10), dp(9), dp(10), dp(9))
            background = BusinessVisualStyle.createClickableSurface(
                context,
                if (isDelivery) R.color.store_activity_delivery_background else R.color.store_activity_purchase_background,
                TASK_CARD_CORNER_RADIUS_DP,
                if (isDelivery) R.color.store_activity_delivery_border else R.color.store_activity_purchase_border,
            )
            isClickable = true
            isFocusable = true
            setOnClickListener { onTaskSelected(task.taskKey) }
            addView(createTaskSummary(task, accent))
            addView(
                createProgressTrack(task.activityProgress, accent, solidStatusTrack),
                LinearLayout.LayoutParams(MATCH_PARENT, dp(PROGRESS_HEIGHT_DP)).apply {
                    topMargin = dp(PROGRESS_TOP_MARGIN_DP)
                },
            )
            // The spoken description uses the raw activityProgress, not the clamped 0 to 100 value
            // that the bar draws.
            contentDescription = context.getString(
                R.string.store_latest_task_accessibility,
                resolveEmployeeName(task),
                resolveTaskType(task),
                resolveStatus(task),
                task.activityProgress,
            )
        }
    }

    private fun createTaskSummary(task: StoreActivitySummaryData, accent: Int): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The summary text has zero width and weight 1, so it takes whatever width the status
            // leaves. It is cut to one ellipsized line, so a long name gives way to the status
            // instead of pushing it aside.
            addView(
                createText(
                    context.getString(R.string.store_activity_task_summary, resolveEmployeeName(task), resolveTaskType(task)),
                    14f,
                    bold = true,
                ).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
            )
            addView(
                createStatusNavigation(task, accent),
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    marginStart = dp(SUMMARY_GAP_DP)
                },
            )
        }
    }

    private fun createStatusNavigation(task: StoreActivitySummaryData, accent: Int): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                createText(resolveStatus(task), 13f, bold = true, color = accent).apply { maxLines = 1 },
            )
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_navigation_chevron_right)
                    // accent is a color resource id, so it is resolved with getColor before
                    // tinting the chevron to match the status text.
                    imageTintList = ColorStateList.valueOf(context.getColor(accent))
                },
                LinearLayout.LayoutParams(dp(STATUS_ARROW_SIZE_DP), dp(STATUS_ARROW_SIZE_DP)).apply {
                    marginStart = dp(STATUS_ARROW_GAP_DP)
                },
            )
        }
    }

    private fun createProgressTrack(progress: Int, accent: Int, solidStatusTrack: Boolean): FrameLayout {
        // Out-of-range progress is clamped, so 130 draws as 100 and -5 draws as 0.
        val safeProgress = progress.coerceIn(0, 100)
        // For example, 35 yields the formatted label for 35, while 6 yields an empty string.
        val progressLabel = if (shouldShowStoreActivityProgressLabel(safeProgress)) {
            context.getString(R.string.store_activity_progress_format, safeProgress)
        } else {
            ""
        }
        return FrameLayout(context).apply {
            background = BusinessVisualStyle.createSurface(
                context,
                if (solidStatusTrack) accent else R.color.store_activity_progress_track,
                PROGRESS_CORNER_RADIUS_DP,
            )
            // The solid track ignores the progress value for its fill and only centers the label
            // over the accent. That label is still empty below 10 percent.
            if (solidStatusTrack) {
                addView(
                    createText(progressLabel, 10f, bold = true, color = android.R.color.white).apply {
                        gravity = Gravity.CENTER
                    },
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
                )
                return this
            }
            // The fill uses layout weights out of 100. At 35, the accent segment gets weight 35
            // and an empty spacer gets 65, so the segment spans 35 percent of the track.
            val fill = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // No accent segment is added at 0 and no spacer at 100, so no child is ever given
                // a weight of zero.
                if (safeProgress > 0) {
                    addView(
                        createText(progressLabel, 10f, bold = true, color = android.R.color.white).apply {
                            gravity = Gravity.CENTER
                            background = BusinessVisualStyle.createSurface(context, accent, PROGRESS_CORNER_RADIUS_DP)
                        },
                        LinearLayout.LayoutParams(0, MATCH_PARENT, safeProgress.toFloat()),
                    )
                }
                if (safeProgress < 100) {
                    addView(
                        View(context),
                        LinearLayout.LayoutParams(0, MATCH_PARENT, (100 - safeProgress).toFloat()),
                    )
                }
            }
            addView(fill, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }

    private fun resolveStatus(task: StoreActivitySummaryData): String =
        if (task.status == "PENDING_REVIEW") {
            context.getString(R.string.store_task_activity_pending_review)
        } else {
            // PENDING_RETURN and COMPLETED both fall to the pending-return text. For example, a
            // blank stage with progress 100 resolves to PENDING_RETURN.
            val stage = resolvedStoreActivityStage(task.activityStage, task.activityProgress)
            context.getString(
                when (stage) {
                    "DEPARTED" -> R.string.store_purchase_activity_departed
                    "IN_PROGRESS" -> R.string.store_purchase_activity_in_progress
                    else -> R.string.store_task_activity_pending_return
                },
            )
        }

    private fun resolveTaskType(task: StoreActivitySummaryData): String =
        context.getString(
            if (task.taskType == "DELIVERY") {
                R.string.store_activity_delivery_task_type
            } else {
                R.string.store_activity_purchase_task_type
            },
        )

    private fun resolveEmployeeName(task: StoreActivitySummaryData): String =
        task.assignedEmployeeName.ifBlank {
            context.getString(R.string.store_activity_employee_unknown)
        }

    /**
     * color is a color resource id resolved through getColor, not a packed ARGB value.
     */
    private fun createText(value: String, sizeSp: Float, bold: Boolean = false, color: Int = R.color.primary_text): TextView =
        TextView(context).apply {
            text = value
            textSize = sizeSp
            setTextColor(context.getColor(color))
            setLineSpacing(0f, 1.08f)
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    /**
     * All layout sizes here are in dp units.
     */
    private companion object {
        const val CARD_GAP_DP = 7

        const val FIRST_CARD_TOP_MARGIN_DP = 10
        const val PROGRESS_TOP_MARGIN_DP = 7
        const val SUMMARY_GAP_DP = 10
        const val STATUS_ARROW_SIZE_DP = 18
        const val STATUS_ARROW_GAP_DP = 2
        const val PROGRESS_HEIGHT_DP = 16
        const val SECTION_CORNER_RADIUS_DP = 5
        const val TASK_CARD_CORNER_RADIUS_DP = 5
        const val PROGRESS_CORNER_RADIUS_DP = 8
    }
}

/*
 * Holds the pure rules the progress panel relies on: which tasks to show, which accent and track
 * style to use, when a percentage label appears and which stage to display. The JvmName annotation
 * fixes the class name that Java callers see.
 */
/**
 * Progress below this value gets no label. For example, 7 gives false and 10 gives true; values
 * above 100 are clamped first.
 */
private const val MIN_VISIBLE_PROGRESS_LABEL_PERCENT = 10

private const val MAX_PROGRESS_PERCENT = 100

fun shouldShowStoreActivityProgressLabel(progress: Int): Boolean =
    progress.coerceIn(0, MAX_PROGRESS_PERCENT) >= MIN_VISIBLE_PROGRESS_LABEL_PERCENT

fun resolveStoreActivityToneColor(taskType: String, status: String): Int = when {
    status == "PENDING_REVIEW" -> R.color.store_activity_pending_review_accent
    taskType == "DELIVERY" -> R.color.delivery_start
    else -> R.color.delivery_customer_empty_value
}

fun shouldUseSolidStoreActivityStatusTrack(status: String): Boolean =
    status == "PENDING_REVIEW"

fun shouldShowStoreActivityTask(taskType: String, status: String): Boolean =
    taskType in setOf("PURCHASE", "DELIVERY") &&
        status in setOf("IN_PROGRESS", "PENDING_REVIEW")

/**
 * A known stage passes through unchanged. Otherwise progress decides: 100 or more gives
 * PENDING_RETURN, 1 to 99 gives IN_PROGRESS, and 0 or less gives DEPARTED.
 */
fun resolvedStoreActivityStage(activityStage: String, progress: Int): String =
    when {
        activityStage in setOf("DEPARTED", "IN_PROGRESS", "PENDING_RETURN", "COMPLETED") -> activityStage
        progress >= MAX_PROGRESS_PERCENT -> "PENDING_RETURN"
        progress > 0 -> "IN_PROGRESS"
        else -> "DEPARTED"
    }
