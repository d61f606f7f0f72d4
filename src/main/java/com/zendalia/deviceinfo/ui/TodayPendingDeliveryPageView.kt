/*
 * Builds a scrolling page of pending customers for one mode, either delivery or purchase, and
 * redraws it from state passed in on each call. The page has a header with the total, a search
 * bar, a horizontal row of group tabs and a pull-to-refresh list of customer cards with a status
 * line and a load-more button. render() takes a snapshot and compares it with cached copies of the
 * last group row and card list. It rebuilds those views only when their data changed, but it
 * recomputes every enabled state on every call. User actions go straight to the constructor
 * callbacks, so the caller owns the data and must call render() again after each change.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.PendingCustomerMode
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.data.TodayPendingDirectory
import com.zendalia.deviceinfo.data.TodayPendingGroup

internal class TodayPendingDeliveryPageView(
    context: Context,
    onSearch: (String) -> Unit,
    private val onGroup: (String) -> Unit,
    private val onRetry: () -> Unit,
    private val onMore: () -> Unit,
    private val onProfile: (StoreCustomerSummary) -> Unit,
    private val onRemark: (StoreCustomerSummary) -> Unit,
    private val onCancel: (StoreCustomerSummary) -> Unit,
    private val onPriority: (StoreCustomerSummary) -> Unit,
    private val mode: PendingCustomerMode = PendingCustomerMode.DELIVERY
) : LinearLayout(context) {
    /**
     * Shows a dash in place of the count until the first render() supplies a directory.
     */
    private val overview = text("${mode.overview}  —位客户", 19f, true)
    private val groupRow = LinearLayout(context)
    private val cards = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * Only responds to taps when render() enables it, which happens only while an error is shown,
     * so it then acts as a retry button.
     */
    private val status = action("", false, "${mode.key}.status", onRetry)
    private val more = action("加载更多", false, "${mode.key}.more", onMore)
    private val scroll = PagePullRefreshScrollView(context)
    private val refresh = text("下拉刷新", 12f)
    /**
     * Last directory passed to render(); card() reads it to turn a customer's group id into a
     * group name.
     */
    private var directory: TodayPendingDirectory? = null
    /**
     * Snapshots of the last rendered data, compared by list equality so that unchanged data does
     * not rebuild the views and reset scroll or focus.
     */
    private var renderedGroups: List<TodayPendingGroup>? = null
    private var renderedSelection: String? = null
    private var renderedCardGroups: List<TodayPendingGroup>? = null
    private var renderedCustomers: List<StoreCustomerSummary>? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        setPadding(dp(8), dp(8), dp(8), 0)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = surface()
            addView(overview, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ImageView(context).apply {
                setImageResource(if (mode.isDelivery) R.drawable.ic_delivery else R.drawable.ic_purchase)
                imageTintList = ColorStateList.valueOf(context.getColor(R.color.primary_text))
            }, LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(8) })
            addView(text("${mode.business}客户", 13f))
        }, full())
        addView(CustomerSearchBar(context, onSearch = onSearch), full().apply {
            topMargin = dp(8)
            height = dp(44)
        })
        addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            background = surface()
            addView(groupRow)
        }, full().apply { topMargin = dp(8) })
        scroll.isFillViewport = true
        scroll.addView(LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(0, 0, 0, dp(24))
            // Starts at zero height and is grown by the pull callback below, so the hint only
            // appears while the user is pulling.
            addView(refresh, full().apply { height = 0 })
            addView(cards, full())
            addView(status, full().apply { topMargin = dp(8) })
            addView(more, full())
        })
        // Sizes the hint to the current pull distance in pixels and changes its wording once the
        // pull reaches the release threshold; releasing calls onRetry to reload.
        scroll.setPullRefreshCallbacks({ pull, state ->
            refresh.layoutParams.height = pull.toInt()
            refresh.requestLayout()
            refresh.text = if (state == PullRefreshState.READY) "松开刷新" else "下拉刷新"
        }, onRetry)
        // A height of zero with weight 1 makes the list fill whatever height the header, search
        // bar and tab row leave over.
        addView(scroll, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun render(
        directory: TodayPendingDirectory?,
        selectedGroup: String,
        customers: List<StoreCustomerSummary>,
        loading: Boolean,
        error: String?,
        hasMore: Boolean,
        busy: Boolean
    ) {
        // Stored before any cards are built, because card() looks up group names from this field.
        this.directory = directory
        overview.text = "${mode.overview}  ${directory?.total?.toString() ?: "—"}位客户"
        overview.tag = "${mode.key}.total"
        // Puts a synthetic "all" tab, with id "" and the directory total, in front of the real
        // groups; a null directory gives an empty tab row.
        val rowItems = buildList {
            if (directory != null) {
                add(TodayPendingGroup("", "全部", directory.total))
                addAll(directory.groups)
            }
        }
        // Rebuilds the tabs when the groups or the selection change, because the selected tab's
        // colour, weight and underline are set only at build time.
        if (renderedGroups != rowItems || renderedSelection != selectedGroup) {
            renderedGroups = rowItems
            renderedSelection = selectedGroup
            groupRow.removeAllViews()
            rowItems.forEach { group ->
                groupRow.addView(LinearLayout(context).apply {
                    orientation = VERTICAL
                    addView(action("${group.name} ${group.count}", false, "${mode.key}.group.${group.id}") { onGroup(group.id) }.apply {
                        setTextColor(context.getColor(if (selectedGroup == group.id) R.color.accent else R.color.primary_text))
                        setTypeface(typeface, if (selectedGroup == group.id) Typeface.BOLD else Typeface.NORMAL)
                        background = null
                        minHeight = dp(42)
                        isEnabled = !busy
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    addView(View(context).apply { setBackgroundColor(if (selectedGroup == group.id) context.getColor(R.color.accent) else Color.TRANSPARENT) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
        // Runs even when the tabs were not rebuilt, so that a change in busy alone still enables
        // or disables the existing tab buttons.
        groupRow.descendants().filter { it.isClickable }.forEach { it.isEnabled = !busy }
        // Cards also depend on the group list because each card shows its group name, so a renamed
        // group forces a rebuild even when the customers are unchanged.
        if (renderedCustomers != customers || renderedCardGroups != directory?.groups) {
            // Keeps copies, so that later changes to the caller's lists still show up as
            // differences on the next comparison.
            renderedCustomers = customers.toList()
            renderedCardGroups = directory?.groups?.toList()
            cards.removeAllViews()
            customers.forEach { customer ->
                cards.addView(card(customer, busy || loading), full().apply { topMargin = dp(8) })
            }
        }
        // Assumes that card i belongs to customer i, which holds because the cards were just built
        // from this same list. The profile button, matched by its tag, needs only idle and
        // not-loading; every other clickable view also needs the task to allow cancelling.
        customers.forEachIndexed { index, customer ->
            cards.getChildAt(index).descendants().filter { it.isClickable }.forEach {
                it.isEnabled = !busy && !loading && (it.tag == "${mode.key}.资料.${customer.id}" || mode.task(customer)?.canCancel == true)
            }
        }
        // Hidden only when there is no error and at least one customer. Otherwise it shows the
        // error with a retry hint, a loading message, or the empty message for the mode, in that
        // order of precedence.
        status.visibility = if (error == null && customers.isNotEmpty()) View.GONE else View.VISIBLE
        status.text = error?.let { "$it  ·  点击重试" } ?: if (loading) "正在加载…" else "暂无${mode.title}"
        status.isEnabled = error != null && !busy
        more.visibility = if (hasMore && error == null) View.VISIBLE else View.GONE
        more.isEnabled = !loading && !busy
        // Ends the pull-to-refresh state only after a render in which loading is false.
        if (!loading) scroll.finishRefresh()
    }

    /**
     * Returns the view itself followed by all nested children, depth first; render() uses this to
     * reach every clickable view inside a tab or card.
     */
    private fun View.descendants(): List<View> {
        val children = (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList()
        return listOf(this) + children
    }

    private fun card(customer: StoreCustomerSummary, busy: Boolean): View {
        // Throws if the mode yields no task for the customer, so every customer passed to render()
        // must have one.
        val task = requireNotNull(mode.task(customer))
        // Only the exact string "URGENT" counts as urgent; any other value, including an unknown
        // one, is shown as normal.
        val isUrgent = task.priority == "URGENT"
        val priorityText = if (isUrgent) "加急" else "普通"
        // A customer with no group id is matched against a group with id "ungrouped". If no group
        // matches, the label is "未分组" for a null id and "分组已变化" for an id that is no longer in the
        // directory.
        val groupText = directory?.groups?.firstOrNull { it.id == (customer.groupId ?: "ungrouped") }
            ?.name ?: if (customer.groupId == null) "未分组" else "分组已变化"
        return LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(12), dp(10), dp(8), dp(8))
            background = surface()
            tag = "${mode.key}.card.${customer.id}"
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(LinearLayout(context).apply {
                    orientation = VERTICAL
                    addView(PendingAssignmentChipFlow(context).apply {
                        addView(text(customer.name, 18f, true).apply { tag = "${mode.key}.name.${customer.id}" })
                        if (mode.isDelivery) addView(text(priorityText, 12f).apply {
                            tag = "${mode.key}.priority.${customer.id}"
                            setTextColor(context.getColor(if (isUrgent) R.color.delivery_priority_urgent_text else R.color.delivery_priority_normal_text))
                            setPadding(dp(6), dp(2), dp(6), dp(2))
                            background = BusinessVisualStyle.createSurface(context, if (isUrgent) R.color.delivery_priority_urgent_background else R.color.delivery_priority_normal_background, 4)
                        })
                        if (task.hasRemark) addView(text("备注", 12f).apply {
                            tag = "${mode.key}.has-remark.${customer.id}"
                            setTextColor(context.getColor(R.color.delivery_priority_normal_text))
                            setPadding(dp(6), dp(2), dp(6), dp(2))
                            background = BusinessVisualStyle.createSurface(context, R.color.delivery_priority_normal_background, 4)
                        })
                    })
                    // The order number is padded to two digits (3 becomes "03", 12 stays "12") and
                    // shows a dash when it is null. A shared task shows the shared label instead
                    // of an employee name, and a blank name shows as unassigned.
                    addView(text(
                        "分组 $groupText" +
                            "  |  ${mode.business}顺序 ${customer.deliveryOrder?.toString()?.padStart(2, '0') ?: "—"}" +
                            "  |  ${if (task.groupShared) "共享待送" else task.assignedEmployeeName.orEmpty().ifBlank { "未分配" }}",
                        12f
                    ).apply { setPadding(0, dp(8), 0, 0); tag = "${mode.key}.employee.${customer.id}" })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(LinearLayout(context).apply {
                    orientation = VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(dp(8), dp(5), dp(8), dp(5))
                    background = BusinessVisualStyle.createSurface(context, R.color.message_info_background, 3)
                    addView(text(mode.quantityLabel, 12f))
                    addView(text("${task.estimatedBoxes}箱", 22f, true).apply {
                        setTextColor(context.getColor(R.color.accent))
                        tag = "${mode.key}.boxes.${customer.id}"
                    })
                }, LinearLayout.LayoutParams(dp(96), ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(8) })
            })
            addView(View(context).apply { setBackgroundColor(context.getColor(R.color.delivery_card_border)) }, full().apply { height = dp(1); topMargin = dp(8) })
            addView(cardActions(customer, busy, isUrgent), full().apply { topMargin = dp(5) })
        }
    }

    private fun cardActions(customer: StoreCustomerSummary, busy: Boolean, urgent: Boolean): View {
        // The label offers the opposite of the current priority, so an urgent task shows "设为普通".
        val priority = action(if (urgent) "设为普通" else "设为加急", false, "${mode.key}.toggle-priority.${customer.id}") { onPriority(customer) }
        // At a font scale of 1.4 or more, the action buttons stack vertically and the priority
        // toggle always goes on its own line.
        val compact = context.resources.configuration.fontScale >= 1.4f
        priority.minWidth = dp(66)
        priority.minHeight = dp(32)
        priority.setPadding(dp(10), dp(5), dp(10), dp(5))
        // These enabled states are temporary; render() recomputes them right after the cards are
        // built.
        priority.isEnabled = !busy && mode.task(customer)?.canCancel == true
        val actions = LinearLayout(context).apply {
            orientation = if (compact) VERTICAL else HORIZONTAL
            gravity = Gravity.END
            listOf(
                Triple("资料", false, onProfile),
                Triple("备注", false, onRemark),
                Triple("取消${mode.business}", true, onCancel)
            ).forEach { (label, destructive, callback) ->
                addView(action(label, destructive, "${mode.key}.$label.${customer.id}") { callback(customer) }.apply {
                    // The profile button needs only not-busy; remark and cancel also need the task
                    // to allow cancelling.
                    isEnabled = if (label == "资料") !busy else !busy && mode.task(customer)?.canCancel == true
                    minWidth = dp(if (destructive) 86 else 64)
                    minHeight = dp(32)
                    setPadding(dp(12), dp(5), dp(12), dp(5))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    // This runs before the button is added, so childCount counts only the earlier
                    // buttons and the first button gets no start margin.
                    if (childCount > 0) marginStart = dp(6)
                    if (compact) topMargin = dp(5)
                })
            }
        }
        // Non-delivery modes have no priority toggle, so the button built above is never attached.
        if (!mode.isDelivery) return actions
        // Puts the priority toggle above the other actions when both don't fit on one line.
        return object : LinearLayout(context) {
            private var previousStacked: Boolean? = null

            init {
                gravity = Gravity.CENTER_VERTICAL
                addView(priority)
                addView(actions)
            }

            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Measures both children at their natural width, without limits, to see whether
                // they fit side by side.
                val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                priority.measure(unspecified, unspecified)
                actions.measure(unspecified, unspecified)
                // For example, at 300 px of available width, with a 120 px toggle, a 16 px gap and
                // 200 px of actions, the 336 px total does not fit, so the row stacks.
                val stacked = compact || MeasureSpec.getSize(widthMeasureSpec) < priority.measuredWidth + dp(8) + actions.measuredWidth
                // Layout params are replaced only when the decision flips, because setting them
                // requests a new layout and doing it on every measure pass would cause repeated
                // layouts.
                if (previousStacked != stacked) {
                    previousStacked = stacked
                    orientation = if (stacked) VERTICAL else HORIZONTAL
                    gravity = if (stacked) Gravity.START else Gravity.CENTER_VERTICAL
                    actions.layoutParams = LinearLayout.LayoutParams(
                        if (stacked) ViewGroup.LayoutParams.MATCH_PARENT else 0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        if (stacked) 0f else 1f
                    ).apply { if (stacked) topMargin = dp(6) else marginStart = dp(8) }
                }
                // The parent measure runs after orientation and params are settled, so the final
                // size reflects the chosen arrangement.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    private fun surface() = BusinessVisualStyle.createSurface(context, R.color.card_background, 5, R.color.delivery_card_border)
    private fun full() = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    private fun text(value: String, size: Float, bold: Boolean = false) = customerText(context, value, size, bold)
    /**
     * Every button gets a tag built from the mode key; render() relies on these tags to tell the
     * profile button apart from the others.
     */
    private fun action(value: String, destructive: Boolean, key: String, callback: () -> Unit) = customerAction(context, value, callback).apply {
        tag = key
        textSize = 13f
        setPadding(dp(8), dp(8), dp(8), dp(8))
        val color = if (destructive) R.color.action_stop else R.color.accent
        setTextColor(context.getColor(color))
        // Destructive actions use the stop colour for both their text and their outline, and all
        // other actions use the accent colour.
        background = BusinessVisualStyle.createClickableSurface(context, R.color.card_background, 5, color)
    }
}
