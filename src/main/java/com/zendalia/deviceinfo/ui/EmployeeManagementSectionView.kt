/*
 * Shows a scrollable employee management panel whose rows are rebuilt from the last state given to
 * submitState. submitState cleans the incoming state and calls renderContent. renderContent adds
 * the fixed controls on the first call, rebuilds the filter tabs and calls renderList. renderList
 * filters the employees by tab and search text and adds one card per match. Card actions pass
 * through one shared confirmation dialog before reaching onMutationRequested, while details go
 * straight to onViewEmployee. The login switch never changes itself, so the caller must send a new
 * state with submitState for it to change.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.zendalia.deviceinfo.R

class EmployeeManagementSectionView(
    context: Context,
    private val onViewEmployee: (ManagedEmployee) -> Unit,
    private val onMutationRequested: (JobEmployeeMutation) -> Unit,
    private val canManageAccounts: Boolean = true,
    private val currentEmployeeId: Long? = null,
    private val onLoginPolicy: (Boolean) -> Unit = { }
) : ScrollView(context) {
    private val contentColumn = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), dp(12), dp(8), dp(28))
    }

    // A single dialog instance serves every removal and work-status confirmation.
    private val confirmationDialog = ActionMessageDialog(context)

    private var state: JobEmployeeManagementState = JobEmployeeManagementState()
    // Holds the selected tab index, which matches the tab label order: 0 all, 1 active, 2
    // departed.
    private var filter = 0
    private val listHost = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val filterHost = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; setPadding(dp(3), dp(3), dp(3), dp(3))
        background = BusinessVisualStyle.createSurface(context, R.color.delivery_tabs_background, 6)
    }
    // The shown value comes only from state.offDutyLogin, so a tap just reports a request until
    // the next submitState.
    private val loginSwitch = Switch(context).apply {
        text = "允许员工非工作时间登录"; minHeight = dp(48); setPadding(dp(12), 0, dp(12), 0)
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 9)
        // Undo the click's own toggle and report the requested value instead
        setOnClickListener { val previous = isChecked; isChecked = !previous; onLoginPolicy(previous) }
    }
    // Each text change rebuilds the cards from the current state and filter, but leaves the tab
    // counts unchanged.
    private val searchField = EditText(context).apply {
        hint = context.getString(R.string.employee_list_search); textSize = 14f; setSingleLine()
        setTextColor(context.getColor(R.color.primary_text)); setHintTextColor(context.getColor(R.color.secondary_text))
        setPadding(dp(14), dp(10), dp(14), dp(10))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 12, R.color.page_section_divider)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderList()
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    init {
        clipToPadding = false
        isFillViewport = true
        overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
        addView(contentColumn, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
    }

    // Nothing is shown until this has been called once, because the controls are only attached
    // during the first render.
    fun submitState(newState: JobEmployeeManagementState) {
        state = sanitizeJobEmployeeManagementState(newState)
        renderContent()
    }

    private fun renderContent() {
        // A detached search field marks the first render, so the fixed controls and the download
        // card are added exactly once rather than on every state or tab change.
        if (searchField.parent == null) {
            contentColumn.addView(EmployeeDownloadCardView(context), jobLinearMatchWidthWrapHeight())
            contentColumn.addView(loginSwitch, jobLinearMatchWidthWrapHeight())
            contentColumn.addView(searchField, jobLinearMatchWidthWrapHeight().apply { topMargin = dp(12) })
            contentColumn.addView(filterHost, jobLinearMatchWidthWrapHeight().apply { topMargin = dp(8) })
            contentColumn.addView(listHost, jobLinearMatchWidthWrapHeight())
        }
        // A null policy keeps the switch's previous checked state and disables it, because
        // enabling requires both management rights and a known value.
        state.offDutyLogin?.let { loginSwitch.isChecked = it }
        loginSwitch.isEnabled = canManageAccounts && state.offDutyLogin != null
        filterHost.removeAllViews()
        // The counts use the whole list and ignore the search, so 5 employees with 2 departed give
        // the tabs 5, 3 and 2.
        listOf(R.string.employee_filter_all, R.string.employee_filter_active, R.string.employee_filter_departed).forEachIndexed { index, label ->
            val count = when (index) { 1 -> state.employees.count { !it.isDeparted }; 2 -> state.employees.count { it.isDeparted }; else -> state.employees.size }
            filterHost.addView(TextView(context).apply {
                text = context.getString(label, count); textSize = 15f; gravity = Gravity.CENTER; minHeight = dp(48)
                setTextColor(context.getColor(if (index == filter) R.color.delivery_control_navy else R.color.secondary_text))
                setTypeface(typeface, if (index == filter) Typeface.BOLD else Typeface.NORMAL)
                isSelected = index == filter
                background = BusinessVisualStyle.createClickableSurface(context, if (index == filter) R.color.card_background else R.color.delivery_tabs_background, 4)
                // Re-rendering the whole content restyles every tab for the new selection and also
                // refreshes the list.
                setOnClickListener { filter = index; renderContent() }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        renderList()
    }

    private fun renderList() {
        listHost.removeAllViews()
        val keyword = searchField.text.trim().toString()
        // With tab 1 the check (false == isDeparted) keeps only active staff, and with tab 2 it
        // keeps only departed staff. Names match without regard to case, while phone numbers match
        // as a plain substring.
        val query = state.employees
            .filter {
                (filter == 0 || (filter == 2) == it.isDeparted) &&
                    (keyword.isEmpty() || it.name.contains(keyword, true) || it.phone.contains(keyword))
            }
            .sortedBy { employee -> employee.isDeparted }
        // Shows one empty-result card and no employee cards, since the forEach below then has
        // nothing to add.
        if (query.isEmpty()) listHost.addView(createJobManagementEmptyCard(context, R.string.employee_list_no_matches), jobLinearMatchWidthWrapHeight())
        // Without management rights, the attendance button is hidden on the user's own card. For
        // example, with currentEmployeeId 7, employee 7 gets no button but employee 8 does.
        query.forEach { employee ->
            val attendanceButtonAllowed =
                !employee.isDeparted && employee.enabled && employee.attendanceAvailable &&
                    (canManageAccounts || currentEmployeeId == null || employee.id != currentEmployeeId)
            val departedDetailsAllowed = canManageAccounts && employee.isDeparted
            // The first toggle callback lets the default decide the direction, while the last one
            // always requests leave.
            listHost.addView(EmployeeSplitCardView(
                context,
                employee,
                attendanceButtonAllowed,
                { confirmEmployeeArrivalToggle(employee) },
                { showEmployeeDetails(employee) },
                departedDetailsAllowed,
                { confirmEmployeeRemoval(employee) },
                { confirmEmployeeArrivalToggle(employee, false) }),
                jobLinearMatchWidthWrapHeight().apply { topMargin = dp(12) })
        }
    }

    private fun showEmployeeDetails(employee: ManagedEmployee) { onViewEmployee(employee) }

    private fun confirmEmployeeRemoval(employee: ManagedEmployee) {
        // This repeats the card's check, so removal is only offered for a departed employee when
        // the user has management rights.
        if (!canManageAccounts || !employee.isDeparted) return
        confirmationDialog.showMessage(ActionMessageDialogConfig(
            MessageType.WARNING,
            context.getString(R.string.employee_remove_from_list_confirmation, employee.name),
            DialogButtonSet.CANCEL_CONFIRM,
            onConfirm = { onMutationRequested(JobEmployeeMutation.RemoveFromList(employee.id)) }
        ))
    }

    // The default sets the direction to leave only when leaveStatus is "NONE" and the employee has
    // arrived. For example, leaveStatus "NONE" with arrived false gives worked = true.
    private fun confirmEmployeeArrivalToggle(
        employee: ManagedEmployee,
        worked: Boolean = !(employee.leaveStatus == "NONE" && employee.arrived)
    ) {
        val message = if (worked) {
            "确认将${employee.name}设为工作？将解除休假并设置今日到岗。"
        } else if (employee.leavePendingCount > 0L) {
            "确认将${employee.name}设为休假？现有进程仅可继续办理，全部经店铺审核完成后禁止登录，直到再次设为工作。"
        } else {
            "确认将${employee.name}设为休假？将立即禁止进入，直到再次设为工作。"
        }
        // The mutation carries the workStatusVersion from the employee object this card was built
        // with, not from a later submitState.
        confirmationDialog.showMessage(ActionMessageDialogConfig(
            MessageType.TIP,
            message,
            DialogButtonSet.CANCEL_CONFIRM,
            onConfirm = {
                onMutationRequested(JobEmployeeMutation.SetWorkStatus(
                    employee.id,
                    worked,
                    employee.workStatusVersion
                ))
            }
        ))
    }
}
