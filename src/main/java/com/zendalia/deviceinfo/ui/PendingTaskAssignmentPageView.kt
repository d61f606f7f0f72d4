/*
 * The pending task transfer page: delivery / purchase tabs with their counts, a customer search,
 * a select-all check, one row per customer group (check, name, counts) that expands into its
 * loaded tasks (each with its own check and a load-more row), and a bottom bar with the selected
 * customers and the transfer button. Every selection change is sent up as a rule (ALL, GROUP or
 * TASK, selected or not); the activity re-reads the snapshot and renders the new state. A group
 * whose page has been loaded is expanded unless the user folded it here.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.PendingSelectionRulePayload

internal class PendingTaskAssignmentPageView(
    context: Context,
    private val onTypeSelected: (PendingTaskAssignmentType) -> Unit,
    private val onRefresh: () -> Unit,
    private val onOpenTransfer: (List<PendingSelectionRulePayload>?) -> Unit,
    private val onSearch: (String) -> Unit,
    private val onRuleAdded: (PendingSelectionRulePayload) -> Unit,
    private val onLoadMore: (groupKey: String, cursor: String) -> Unit,
) : FrameLayout(context) {
    private var state = PendingSelectionViewState()
    private val foldedGroups = mutableSetOf<String>()
    private var applyingQuery = false
    private val typeTabs = PendingTaskAssignmentType.entries.associateWith { type ->
        context.pendingAssignmentText("", 15f, bold = true).apply {
            gravity = Gravity.CENTER
            minHeight = dp(44)
            isClickable = true
            isFocusable = true
            setOnClickListener { if (type != state.type) onTypeSelected(type) }
        }
    }
    private val dateLabel = context.pendingAssignmentText("", 12f, R.color.secondary_text)
    private val statusLabel = context.pendingAssignmentText("", 13f, R.color.secondary_text).apply {
        setPadding(0, dp(6), 0, dp(6))
    }
    private val search = EditText(context).apply {
        hint = context.getString(R.string.customer_search_hint)
        textSize = 14f
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT
        setPadding(dp(12), dp(8), dp(12), dp(8))
        background = BusinessVisualStyle.createSurface(context, R.color.screen_background, 8, R.color.delivery_card_border)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (!applyingQuery) onSearch(s?.toString().orEmpty().trim())
            }
        })
    }
    private val allCheck = PendingAssignmentCheckView(context)
    private val allLabel = context.pendingAssignmentText("", 14f, bold = true)
    private val groupRows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val scrollView = PagePullRefreshScrollView(context).apply {
        isFillViewport = true
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), dp(10), dp(12), dp(120))
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 9, R.color.delivery_card_border)
                        typeTabs.values.forEach { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
                    },
                    matchWidthWrapHeightParams()
                )
                addView(dateLabel, matchWidthWrapHeightParams().withTopMargin(dp(8)))
                addView(search, matchWidthWrapHeightParams().withTopMargin(dp(8)))
                addView(statusLabel, matchWidthWrapHeightParams())
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(allCheck, LinearLayout.LayoutParams(dp(44), dp(44)))
                        addView(allLabel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    },
                    matchWidthWrapHeightParams()
                )
                addView(groupRows, matchWidthWrapHeightParams())
            }
        )
        setPullRefreshCallbacks({ _, _ -> }) { onRefresh() }
    }
    private val selectedLabel = context.pendingAssignmentText("", 14f, R.color.delivery_control_navy, bold = true)
    private val transferButton = context.pendingAssignmentAction("") { onOpenTransfer(null) }.apply {
        setTextColor(context.getColor(R.color.card_background))
        setPadding(dp(16), 0, dp(16), 0)
    }

    init {
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(8), dp(14), dp(8))
                setBackgroundColor(context.getColor(R.color.card_background))
                elevation = dp(6).toFloat()
                addView(selectedLabel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(transferButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply { bottomMargin = dp(72) }
        )
        allCheck.setOnClickListener {
            onRuleAdded(PendingSelectionRulePayload("ALL", "", allCheck.checkState != PendingAssignmentCheckState.ALL))
        }
        render(state)
    }

    /** Forgets what belongs to the discarded snapshot: folded groups and the scroll position. */
    fun resetSnapshot() {
        foldedGroups.clear()
        scrollView.scrollTo(0, 0)
    }

    fun render(value: PendingSelectionViewState) {
        state = value
        scrollView.finishRefresh()
        typeTabs.forEach { (type, tab) ->
            val selected = type == value.type
            tab.text = when (type) {
                PendingTaskAssignmentType.DELIVERY -> "待送货 ${value.deliveryCount}"
                PendingTaskAssignmentType.PURCHASE -> "待进货 ${value.purchaseCount}"
            }
            tab.isSelected = selected
            tab.setTextColor(context.getColor(if (selected) R.color.card_background else R.color.primary_text))
            tab.background = if (selected) BusinessVisualStyle.createSurface(context, R.color.accent, 9) else null
        }
        dateLabel.text = value.dateLabel
        dateLabel.visibility = if (value.dateLabel.isBlank()) GONE else VISIBLE
        if (search.text.toString() != value.query && !search.hasFocus()) {
            applyingQuery = true
            search.setText(value.query)
            applyingQuery = false
        }
        statusLabel.text = when {
            value.loading -> context.getString(R.string.customer_loading_more)
            value.errorMessage != null -> value.errorMessage
            else -> ""
        }
        statusLabel.setTextColor(context.getColor(if (value.errorMessage != null && !value.loading) R.color.action_stop else R.color.secondary_text))
        statusLabel.visibility = if (statusLabel.text.isNullOrEmpty()) GONE else VISIBLE
        val matched = value.groups.sumOf { it.summary.matchedTaskCount }
        val selectedMatched = value.groups.sumOf { it.summary.selectedMatchedTaskCount }
        allCheck.checkState = pendingSelectionCheckState(selectedMatched, matched)
        allCheck.isEnabled = matched > 0
        allLabel.text = "全部客户 · ${value.groups.sumOf { it.summary.customerCount }} 位"
        renderGroups(value)
        selectedLabel.text = if (value.selectedTaskCount > 0) {
            context.getString(
                if (value.type == PendingTaskAssignmentType.DELIVERY) R.string.pending_assignment_selected_delivery
                else R.string.pending_assignment_selected_purchase,
                value.selectedCustomerCount
            )
        } else {
            context.getString(R.string.pending_assignment_selection_empty)
        }
        transferButton.text = context.getString(R.string.pending_assignment_confirm, value.selectedCustomerCount)
        transferButton.isEnabled = value.selectedTaskCount > 0 && !value.loading
        transferButton.background = BusinessVisualStyle.createSurface(
            context,
            if (transferButton.isEnabled) R.color.accent else R.color.secondary_text,
            22
        )
    }

    private fun renderGroups(value: PendingSelectionViewState) {
        groupRows.removeAllViews()
        if (value.groups.isEmpty() && !value.loading) {
            groupRows.addView(
                context.pendingAssignmentText("暂无待分配的任务", 14f, R.color.secondary_text).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(30), 0, dp(30))
                },
                matchWidthWrapHeightParams()
            )
        }
        value.groups.forEach { group ->
            groupRows.addView(groupCard(group), matchWidthWrapHeightParams().withTopMargin(dp(8)))
        }
    }

    private fun groupCard(group: PendingSelectionGroupState): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 9, R.color.delivery_card_border)
        val summary = group.summary
        val expanded = group.loaded && summary.groupKey !in foldedGroups
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 0, dp(12), 0)
                addView(
                    PendingAssignmentCheckView(context).apply {
                        checkState = pendingSelectionCheckState(summary.selectedMatchedTaskCount, summary.matchedTaskCount)
                        isEnabled = summary.matchedTaskCount > 0
                        contentDescription = summary.name
                        setOnClickListener {
                            onRuleAdded(PendingSelectionRulePayload("GROUP", summary.groupKey, checkState != PendingAssignmentCheckState.ALL))
                        }
                    },
                    LinearLayout.LayoutParams(dp(44), dp(48))
                )
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(context.pendingAssignmentText(context.getString(R.string.pending_assignment_group_count, summary.name, summary.customerCount), 15f, bold = true))
                        addView(context.pendingAssignmentText("已选 ${summary.selectedMatchedCustomerCount} 位 · 任务 ${summary.matchedTaskCount} 个", 12f, R.color.secondary_text))
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(context.pendingAssignmentText(if (expanded) "收起 ▴" else "展开 ▾", 13f, R.color.accent))
                isClickable = true
                isFocusable = true
                background = context.resolveSelectableBackground()
                setOnClickListener {
                    when {
                        !group.loaded -> onLoadMore(summary.groupKey, "")
                        expanded -> {
                            foldedGroups += summary.groupKey
                            renderGroups(state)
                        }
                        else -> {
                            foldedGroups -= summary.groupKey
                            renderGroups(state)
                        }
                    }
                }
            },
            matchWidthWrapHeightParams()
        )
        if (!expanded) return@apply
        group.tasks.forEach { task ->
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(12), 0, dp(12), 0)
                    addView(
                        PendingAssignmentCheckView(context).apply {
                            checkState = if (task.selected) PendingAssignmentCheckState.ALL else PendingAssignmentCheckState.NONE
                            contentDescription = task.customerName
                            setOnClickListener { onRuleAdded(PendingSelectionRulePayload("TASK", task.taskKey, !task.selected)) }
                        },
                        LinearLayout.LayoutParams(dp(44), dp(44))
                    )
                    addView(context.pendingAssignmentText(task.customerName, 14f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(context.pendingAssignmentText("${task.estimatedBoxes} 箱", 13f, R.color.secondary_text))
                },
                matchWidthWrapHeightParams()
            )
        }
        if (group.nextCursor.isNotBlank()) {
            addView(
                context.pendingAssignmentAction(context.getString(R.string.store_notification_load_more)) {
                    onLoadMore(summary.groupKey, group.nextCursor)
                },
                matchWidthWrapHeightParams()
            )
        }
    }
}
