/*
 * The body of the store home page below the quick actions: the new-store setup checklist (only
 * while the store still needs setting up), the to-do list built from the home page counts, the
 * today list that opens the day's reports, and the latest activity feed. The host pushes counts,
 * setup states and activity pages in; every tap is handed back through the constructor callbacks.
 * Setup kinds that count as done once opened (groups, jobs and employees) are remembered per
 * account and store in NewStoreSetupOpenCompletionPreferences, and onAllNewStoreSetupCompleted
 * fires once when every required kind is done while the checklist is shown.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.NewStoreSetupOpenCompletionPreferences
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreActivitySummaryData

internal class StoreDashboardContent(
    context: Context,
    private val storeId: String,
    accountId: String,
    onFlashMessage: (message: Int, type: MessageType) -> Unit,
    private val onBasicSettings: () -> Unit,
    private val onPaymentSettings: () -> Unit,
    private val onStoreInventory: () -> Unit,
    private val onBusinessStatistics: () -> Unit,
    private val onTodayProcesses: () -> Unit,
    private val onStoreBalanceDetails: () -> Unit,
    private val onGroupSettings: () -> Unit,
    private val onJobEmployeeSettings: () -> Unit,
    private val onAllNewStoreSetupCompleted: () -> Unit,
    onTaskSelected: (String) -> Unit,
    private val onPendingPayments: () -> Unit,
    private val onPendingCollections: () -> Unit,
    private val onCustomerProfileChanges: () -> Unit,
    private val onPendingTaskAssignments: () -> Unit,
    private val onAllCustomers: () -> Unit,
    private val onHandoverRecords: () -> Unit,
) : LinearLayout(context) {
    private val openCompletionPreferences = NewStoreSetupOpenCompletionPreferences(context, accountId)
    // Kinds the host or an opened entry marked done; opened kinds are seeded from the preferences.
    private val completedSetupKinds = openCompletionPreferences.load(storeId).toMutableSet()
    private var newStoreSetupRequired = false
    // Set once the completion callback ran for the current required period, so it fires only once.
    private var setupCompletionReported = false

    private val setupItems = LinearLayout(context).apply { orientation = VERTICAL }
    private val setupSection = section(R.string.store_section_new_store_setup, null).apply {
        addView(setupItems, matchWidthWrapHeightParams().withTopMargin(dp(8)))
        visibility = GONE
    }
    private val todoCountLabel = sectionCaption()
    private val todoItems = LinearLayout(context).apply { orientation = VERTICAL }
    private val todoSection = section(R.string.store_section_todo, todoCountLabel).apply {
        addView(todoItems, matchWidthWrapHeightParams().withTopMargin(dp(8)))
    }
    private val todayListSection = section(R.string.store_section_today_list, null).apply {
        addView(createTodayList(), matchWidthWrapHeightParams().withTopMargin(dp(10)))
    }
    private val activityPanel = StoreActivityProgressPanel(context, onTaskSelected)

    // The setter takes another JVM name so setPendingPaymentCount can stay a plain method.
    @set:JvmName("updatePendingPaymentCount")
    var pendingPaymentCount = 0
        set(value) {
            field = value.coerceAtLeast(0)
            renderTodos()
        }
    @set:JvmName("updatePendingCollectionCount")
    var pendingCollectionCount = 0
        set(value) {
            field = value.coerceAtLeast(0)
            renderTodos()
        }
    var employeeHandoverCount = 0
        set(value) {
            field = value.coerceAtLeast(0)
            renderTodos()
        }
    var customerProfileChangeCount = 0
        set(value) {
            field = value.coerceAtLeast(0)
            renderTodos()
        }
    var pendingTaskAssignmentCount = 0
        set(value) {
            field = value.coerceAtLeast(0)
            renderTodos()
        }

    /**
     * Bottom of the activity feed relative to this view, or null before it has been laid out; the
     * page uses it to stop scrolling once the last content is in view.
     */
    val lastContentBottom: Int?
        get() = activityPanel.takeIf { it.isLaidOut && it.height > 0 }?.bottom

    init {
        orientation = VERTICAL
        setPadding(dp(12), dp(2), dp(12), dp(12))
        addView(setupSection, matchWidthWrapHeightParams())
        addView(todoSection, matchWidthWrapHeightParams().withTopMargin(dp(10)))
        addView(todayListSection, matchWidthWrapHeightParams().withTopMargin(dp(10)))
        addView(activityPanel, matchWidthWrapHeightParams().withTopMargin(dp(10)))
        renderSetupItems()
        renderTodos()
    }

    fun setPendingPaymentCount(count: Int) {
        pendingPaymentCount = count
    }

    fun setPendingCollectionCount(count: Int) {
        pendingCollectionCount = count
    }

    fun setNewStoreSetupRequired(required: Boolean) {
        if (newStoreSetupRequired == required) return
        newStoreSetupRequired = required
        setupCompletionReported = false
        setupSection.visibility = if (required) VISIBLE else GONE
        renderSetupItems()
        reportSetupCompletionIfDone()
    }

    fun setNewStoreSetupCompleted(kind: NewStoreSetupKind, completed: Boolean) {
        val changed = if (completed) completedSetupKinds.add(kind) else completedSetupKinds.remove(kind)
        if (!changed) return
        renderSetupItems()
        reportSetupCompletionIfDone()
    }

    fun setActivities(
        items: List<StoreActivitySummaryData>,
        hasMore: Boolean,
        loadingMore: Boolean,
        onLoadMore: () -> Unit,
    ) {
        activityPanel.submitTasks(items, hasMore, loadingMore, onLoadMore)
    }

    fun showActivityReadState(messageRes: Int) {
        activityPanel.showReadState(messageRes)
    }

    private fun reportSetupCompletionIfDone() {
        if (!newStoreSetupRequired || setupCompletionReported) return
        if (!areAllNewStoreSetupKindsCompleted(completedSetupKinds)) return
        setupCompletionReported = true
        onAllNewStoreSetupCompleted()
    }

    private fun openSetupItem(kind: NewStoreSetupKind) {
        // Groups and employees count as done as soon as they are opened, and stay so on this device.
        if (completesNewStoreSetupOnOpen(kind)) {
            openCompletionPreferences.markCompleted(storeId, kind)
            setNewStoreSetupCompleted(kind, completed = true)
        }
        when (resolveNewStoreSetupAction(kind)) {
            NewStoreSetupAction.OPEN_BASIC_SETTINGS -> onBasicSettings()
            NewStoreSetupAction.OPEN_PAYMENT_MANAGEMENT -> onPaymentSettings()
            NewStoreSetupAction.OPEN_STORE_INVENTORY -> onStoreInventory()
            NewStoreSetupAction.OPEN_GROUP_SETTINGS -> onGroupSettings()
            NewStoreSetupAction.OPEN_JOB_EMPLOYEE_SETTINGS -> onJobEmployeeSettings()
        }
    }

    private fun renderSetupItems() {
        setupItems.removeAllViews()
        if (!newStoreSetupRequired) return
        resolveNewStoreSetupItems().forEachIndexed { index, item ->
            val status = resolveNewStoreSetupStatus(item.kind in completedSetupKinds)
            setupItems.addView(
                entryRow(
                    iconRes = item.iconRes,
                    iconColorRes = item.iconColorRes,
                    title = context.getString(item.titleRes),
                    trailing = badge(context.getString(status.labelRes), status.textColorRes, status.backgroundColorRes),
                    onClick = { openSetupItem(item.kind) },
                ),
                matchWidthWrapHeightParams().apply { if (index > 0) topMargin = dp(6) }
            )
        }
    }

    // Only kinds with something pending are listed; the header shows the sum.
    private fun renderTodos() {
        val items = StoreTodoKind.entries.map(::todoItem).filter { it.pendingCount > 0 }
        todoCountLabel.text = context.getString(R.string.store_todo_current_count, items.sumOf { it.pendingCount })
        todoItems.removeAllViews()
        if (items.isEmpty()) {
            todoItems.addView(
                TextView(context).apply {
                    setText(R.string.store_todo_empty)
                    textSize = 13f
                    gravity = Gravity.CENTER
                    setPadding(0, dp(14), 0, dp(14))
                    setTextColor(context.getColor(R.color.secondary_text))
                },
                matchWidthWrapHeightParams()
            )
            return
        }
        items.forEachIndexed { index, item ->
            todoItems.addView(
                entryRow(
                    iconRes = item.iconRes,
                    iconColorRes = item.iconTintColorRes,
                    title = context.getString(item.titleRes),
                    subtitle = context.getString(R.string.store_todo_pending_count, item.pendingCount),
                    trailing = badge(
                        context.getString(R.string.store_todo_go_process),
                        R.color.card_background,
                        item.iconTintColorRes
                    ),
                    onClick = item.onClick,
                ),
                matchWidthWrapHeightParams().apply { if (index > 0) topMargin = dp(6) }
            )
        }
    }

    private fun todoItem(kind: StoreTodoKind): StoreTodoItem = when (kind) {
        StoreTodoKind.PENDING_PAYMENT -> StoreTodoItem(
            R.string.store_todo_pending_payment, R.drawable.ic_todo_money_bag,
            R.color.store_balance_expense_accent, pendingPaymentCount, onPendingPayments
        )
        StoreTodoKind.PENDING_COLLECTION -> StoreTodoItem(
            R.string.store_todo_pending_collection, R.drawable.ic_collection_note,
            R.color.store_balance_income_accent, pendingCollectionCount, onPendingCollections
        )
        StoreTodoKind.EMPLOYEE_HANDOVER -> StoreTodoItem(
            R.string.staff_handover, R.drawable.ic_todo_staff_handover,
            R.color.staff_handover_blue, employeeHandoverCount, onHandoverRecords
        )
        StoreTodoKind.CUSTOMER_PROFILE_UPDATE -> StoreTodoItem(
            R.string.store_todo_customer_profile_update, R.drawable.ic_customer_profile_outline,
            R.color.delivery_customer_empty_value, customerProfileChangeCount, onCustomerProfileChanges
        )
        StoreTodoKind.EMPLOYEE_TASK_ASSIGNMENT -> StoreTodoItem(
            R.string.store_todo_employee_task_assignment, R.drawable.ic_task_assignment_siren,
            R.color.action_stop, pendingTaskAssignmentCount, onPendingTaskAssignments
        )
    }

    private fun createTodayList(): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        listOf(
            Triple(R.string.business_statistics_title, R.drawable.ic_store_today_statistics, onBusinessStatistics),
            Triple(R.string.store_list_tag_today_process, R.drawable.ic_store_process_reviewed, onTodayProcesses),
            Triple(R.string.store_list_tag_store_balance, R.drawable.ic_store_today_balance, onStoreBalanceDetails),
            Triple(R.string.store_today_customers_title, R.drawable.ic_customer, onAllCustomers),
        ).forEachIndexed { index, (titleRes, iconRes, onClick) ->
            addView(
                todayTile(titleRes, iconRes, onClick),
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { if (index > 0) marginStart = dp(8) }
            )
        }
    }

    private fun todayTile(titleRes: Int, iconRes: Int, onClick: () -> Unit): LinearLayout =
        LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(4), dp(10), dp(4), dp(10))
            background = BusinessVisualStyle.createClickableSurface(
                context, R.color.screen_background, 7, R.color.delivery_card_border
            )
            isClickable = true
            isFocusable = true
            contentDescription = context.getString(titleRes)
            setOnClickListener { onClick() }
            addView(icon(iconRes, R.color.store_today_statistics_icon), LayoutParams(dp(24), dp(24)))
            addView(
                TextView(context).apply {
                    setText(titleRes)
                    textSize = 12f
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setTextColor(context.getColor(R.color.primary_text))
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(5) }
            )
        }

    private fun entryRow(
        iconRes: Int,
        iconColorRes: Int,
        title: String,
        subtitle: String? = null,
        trailing: TextView,
        onClick: () -> Unit,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(10), dp(9), dp(10), dp(9))
        background = BusinessVisualStyle.createClickableSurface(context, R.color.screen_background, 7)
        isClickable = true
        isFocusable = true
        contentDescription = listOfNotNull(title, subtitle, trailing.text?.toString()).joinToString(" ")
        setOnClickListener { onClick() }
        addView(icon(iconRes, iconColorRes), LayoutParams(dp(22), dp(22)))
        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                addView(
                    TextView(context).apply {
                        text = title
                        textSize = 14f
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(context.getColor(R.color.primary_text))
                    }
                )
                if (subtitle != null) {
                    addView(
                        TextView(context).apply {
                            text = subtitle
                            textSize = 12f
                            setTextColor(context.getColor(R.color.secondary_text))
                        }
                    )
                }
            },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) }
        )
        addView(trailing, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    private fun icon(iconRes: Int, colorRes: Int): ImageView = ImageView(context).apply {
        setImageResource(iconRes)
        imageTintList = ColorStateList.valueOf(context.getColor(colorRes))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun badge(label: String, textColorRes: Int, backgroundColorRes: Int): TextView =
        TextView(context).apply {
            text = label
            textSize = 12f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(textColorRes))
            setPadding(dp(9), dp(3), dp(9), dp(3))
            background = BusinessVisualStyle.createSurface(context, backgroundColorRes, 11)
        }

    private fun sectionCaption(): TextView = TextView(context).apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
    }

    private fun section(titleRes: Int, caption: TextView?): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(dp(14), dp(13), dp(14), dp(13))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 5, R.color.delivery_card_border)
        elevation = dp(1).toFloat()
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    TextView(context).apply {
                        setText(titleRes)
                        textSize = 16f
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(context.getColor(R.color.primary_text))
                    },
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                )
                if (caption != null) addView(caption)
            },
            matchWidthWrapHeightParams()
        )
    }
}
