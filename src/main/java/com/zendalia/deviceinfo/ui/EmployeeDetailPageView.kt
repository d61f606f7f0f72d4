/*
 * Shows one employee as a header of monthly statistics with hire date and current status, then a
 * sticky tab bar, then a body that holds the profile, attendance or permissions section. Callers
 * push fresh data in through submitEmployee and submitPermissions, and each of them redraws the
 * header and, where needed, the visible section. The attendance section is built once and reused,
 * so its own state lives on across tab switches. The profile and permissions sections are rebuilt
 * on every render. Each tab's scroll offset is saved when the user leaves that tab and put back
 * after its section is attached again.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.time.LocalDate
import java.time.YearMonth

/**
 * Most constructor callbacks are passed straight to the sections, and the employee arguments are
 * filled from the current employee field when the callback fires.
 */
internal class EmployeeDetailPageView(
    context: Context,
    selectedEmployee: ManagedEmployee,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    onMutationRequested: (JobEmployeeMutation) -> Unit,
    onMonthRequested: (YearMonth) -> Unit,
    businessDate: LocalDate,
    canEditAttendance: Boolean,
    private val canEditProfile: Boolean,
    private val onEditProfile: (ManagedEmployee, EmployeeProfileField) -> Unit,
    private val onViewIdentity: (ManagedEmployee, String) -> Unit,
    private val onReplaceIdentity: (ManagedEmployee, String) -> Unit,
    private val loadIdentityPreview: (ManagedEmployee, String, (Bitmap?) -> Unit) -> Unit,
    private val canEditPermissions: Boolean = false,
    private val onPermissionsOpened: () -> Unit = {},
    private val onPermissionToggle: (EmployeePermissionToggle, Boolean) -> Unit = { _, _ -> },
    private val onPermissionScope: (EmployeePermissionScope) -> Unit = {},
    private val onTransferPermissions: () -> Unit = {},
    private val onArchiveEmployee: () -> Unit = {},
    private val onReinstateEmployee: () -> Unit = {},
    private val onResetPassword: ((ManagedEmployee) -> Unit)? = null
) : LinearLayout(context) {
    private val hireDate = TextView(context).apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
    }
    private val currentStatus = TextView(context).apply {
        textSize = 12f
        gravity = Gravity.END
        tag = "employee-detail-current-status"
    }
    private val statistics = PageStatisticsPanel(context).apply {
        setDetailStyle()
        tag = "employee-detail-statistics"
    }
    private val contentHost = FrameLayout(context).apply {
        tag = "employee-detail-body"
    }
    // Built once and put back into contentHost on every attendance render, so its month and
    // calendar state outlive tab switches and rebuilds of the other sections.
    private val attendance = EmployeeAttendancePageView(
        context = context,
        selectedEmployee = selectedEmployee,
        today = businessDate,
        canEditAttendance = canEditAttendance,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        onMutationRequested = onMutationRequested,
        onMonthRequested = onMonthRequested
    )
    // Keyed by tab; a tab with no entry scrolls back to 0.
    private val scrollPositions = mutableMapOf<EmployeeDetailTab, Int>()
    // The options follow EmployeeDetailTab.entries order, and the starting selection PROFILE must
    // match selectedTab below or the bar and the body would disagree.
    private val tabs = SlidingSelectionBar(
        context = context,
        options = EmployeeDetailTab.entries.map { tab ->
            SlidingSelectionOption(
                value = tab,
                label = context.getString(tab.labelRes)
            )
        },
        initialSelection = EmployeeDetailTab.PROFILE,
        onSelectionChanged = ::selectTab,
        selectedTextColorRes = R.color.accent
    ).apply {
        setStickyMode(true)
        tag = "employee-detail-tabs"
    }
    private var employee: ManagedEmployee = selectedEmployee
    private var today: LocalDate = businessDate
    // Starts at the business date's month and changes only when submitEmployee is given an
    // explicit month.
    var displayedMonth: YearMonth = YearMonth.from(businessDate)
        private set
    // Stays null until submitPermissions is called, and the permissions section is handed that
    // null state.
    private var permissions: EmployeePermissionConfiguration? = null
    private var permissionsSubmitting = false
    private var selectedTab = EmployeeDetailTab.PROFILE

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        // The hire date takes all free width through weight 1, so the status text stays pinned at
        // the end with an 8dp gap.
        statistics.setSupplementaryRow(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(8), dp(12), dp(8))
                addView(
                    hireDate,
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(
                    currentStatus,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { marginStart = dp(8) }
                )
            }
        )
        addView(
            statistics,
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        addView(
            tabs,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)).apply {
                setMargins(dp(8), dp(8), dp(8), 0)
            }
        )
        // A height of 0 with weight 1 makes the body fill the space left below the header and
        // tabs.
        addView(
            contentHost,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        )
        // Both are drawn once here, so the page is complete before any submit call arrives.
        renderHeader()
        renderContent()
    }

    fun submitEmployee(
        updatedEmployee: ManagedEmployee,
        month: YearMonth? = null,
        businessDate: LocalDate = today
    ) {
        // Updates for a different employee id are dropped, so a late reply for another person
        // cannot replace this page.
        if (updatedEmployee.id != employee.id) return
        // When no month is given and another month is on screen, keep the shown month's records.
        employee = if (month == null && displayedMonth != YearMonth.from(businessDate)) {
            // Records are matched on the string prefix "yyyy-MM-" of the shown month. For example,
            // while an earlier month is on screen, the incoming list loses that month's entries
            // and gets back the ones already held. A refresh of the current month therefore does
            // not overwrite the month being viewed.
            updatedEmployee.copy(
                attendanceRecords = updatedEmployee.attendanceRecords.filterNot {
                    it.date.startsWith("$displayedMonth-")
                } + employee.attendanceRecords.filter {
                    it.date.startsWith("$displayedMonth-")
                }
            )
        } else {
            updatedEmployee
        }
        // today is always updated, but displayedMonth moves only when a month was passed.
        today = businessDate
        month?.let { displayedMonth = it }
        // The attendance view gets the merged employee and refreshes itself, so it never needs
        // rebuilding here.
        attendance.submitEmployee(employee, displayedMonth, businessDate)
        renderHeader()
        // Profile and permissions sections are rebuilt because they were built from the previous
        // employee.
        if (selectedTab != EmployeeDetailTab.ATTENDANCE) renderContent()
    }

    fun submitPermissions(
        configuration: EmployeePermissionConfiguration?,
        submitting: Boolean = false
    ) {
        // Stored even when another tab is visible, so the next switch to permissions renders the
        // latest state.
        permissions = configuration
        permissionsSubmitting = submitting
        if (selectedTab == EmployeeDetailTab.PERMISSIONS) renderContent()
    }

    private fun selectTab(tab: EmployeeDetailTab) {
        // The outgoing tab's offset is saved before selectedTab changes. A body that is not a
        // ScrollView is saved as 0.
        val currentScroll = (contentHost.getChildAt(0) as? ScrollView)?.scrollY ?: 0
        scrollPositions[selectedTab] = currentScroll
        selectedTab = tab
        renderContent()
        // Fired after the section is drawn, so the stored configuration, possibly null, appears
        // first.
        if (tab == EmployeeDetailTab.PERMISSIONS) onPermissionsOpened()
    }

    private fun renderContent() {
        // Read before removeAllViews, while the old section is still attached. samePage is true
        // only when that section's tag equals the tab being drawn now.
        val previousScroll = (contentHost.getChildAt(0) as? ScrollView)?.scrollY ?: 0
        val samePage = contentHost.getChildAt(0)
            ?.getTag(R.id.employee_detail_section_key) == selectedTab
        contentHost.removeAllViews()
        val content = when (selectedTab) {
            EmployeeDetailTab.PROFILE -> EmployeeProfileSectionView(
                context = context,
                employee = employee,
                canEdit = canEditProfile,
                onEditField = { field -> onEditProfile(employee, field) },
                onViewIdentity = { side -> onViewIdentity(employee, side) },
                onReplaceIdentity = { side -> onReplaceIdentity(employee, side) },
                loadIdentityPreview = { side, onLoaded ->
                    loadIdentityPreview(employee, side, onLoaded)
                },
                onResetPassword = onResetPassword?.let { { it(employee) } }
            )

            // The same instance is reused. removeAllViews above detaches it first, so adding it
            // again does not fail for already having a parent.
            EmployeeDetailTab.ATTENDANCE -> attendance
            EmployeeDetailTab.PERMISSIONS -> {
                // isDeparted decides which section actions apply to a former employee.
                val departed = employee.isDeparted
                EmployeePermissionsSectionView(
                    context = context,
                    configuration = permissions,
                    canEdit = canEditPermissions,
                    employeeArchived = departed,
                    submitting = permissionsSubmitting,
                    onToggle = onPermissionToggle,
                    onSelectScope = onPermissionScope,
                    onTransfer = onTransferPermissions,
                    onArchive = onArchiveEmployee,
                    onReinstate = onReinstateEmployee
                )
            }
        }
        // The tag lets the next renderContent tell a redraw of this tab from a tab switch.
        content.setTag(R.id.employee_detail_section_key, selectedTab)
        contentHost.addView(
            content,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // Re-rendering the same tab keeps its scroll; switching tabs restores the saved one.
        content.post {
            // Posted so the scroll runs after the new section has been laid out. A ScrollView
            // limits scrolling to its content height, and that height is not known before layout.
            content.scrollTo(
                0,
                if (samePage) previousScroll else scrollPositions[selectedTab] ?: 0
            )
        }
    }

    private fun renderHeader() {
        // The counts cover only displayedMonth, with today passed along so the current month can
        // be counted up to the business date.
        val monthStatistics = employee.monthlyStatisticsFor(displayedMonth, today)
        statistics.showStatistics(
            listOf(
                PageStatisticItem(
                    context.getString(R.string.employee_detail_work_stat),
                    context.statisticCount(
                        monthStatistics.arrivedDays.toLong(),
                        R.string.statistics_days_value
                    ),
                    R.drawable.ic_navigation_calendar,
                    R.color.store_balance_income_accent
                ),
                PageStatisticItem(
                    context.getString(R.string.employee_detail_delivery_stat),
                    context.statisticCount(
                        monthStatistics.deliveryCount,
                        R.string.statistics_times_value
                    ),
                    R.drawable.ic_delivery,
                    R.color.accent
                ),
                PageStatisticItem(
                    context.getString(R.string.employee_detail_purchase_stat),
                    context.statisticCount(
                        monthStatistics.purchaseCount,
                        R.string.statistics_times_value
                    ),
                    R.drawable.ic_purchase,
                    R.color.message_warning
                ),
                PageStatisticItem(
                    context.getString(R.string.employee_detail_customer_stat),
                    context.statisticCount(
                        monthStatistics.newCustomerCount,
                        R.string.employee_detail_customer_count
                    ),
                    R.drawable.ic_management_employee,
                    R.color.delivery_customer_empty_value
                )
            )
        )
        // The year and month are put in front of the panel's current description with a full-width
        // comma. Without it, screen readers would not say which month the counts belong to.
        statistics.contentDescription = context.getString(
            R.string.job_management_employee_calendar_month_format,
            displayedMonth.year,
            displayedMonth.monthValue
        ) + "，" + statistics.contentDescription
        hireDate.text = context.getString(
            R.string.employee_detail_hire_date,
            employee.hireDate
        )
        // The checks are in priority order: departed, then disabled account, then attendance
        // unavailable, then arrived or resting. Only an enabled, present employee with attendance
        // available can be shown as working.
        val status = when {
            employee.isDeparted -> R.string.employee_departed
            !employee.enabled -> R.string.employee_account_disabled
            !employee.attendanceAvailable -> R.string.employee_attendance_unavailable
            employee.arrived -> R.string.employee_current_working
            else -> R.string.employee_current_resting
        }
        currentStatus.setText(status)
        // Working is green and resting is shown as a warning, while departed, disabled and
        // unavailable all fall back to the secondary text color.
        currentStatus.setTextColor(
            context.getColor(
                when (status) {
                    R.string.employee_current_working -> R.color.store_balance_income_accent
                    R.string.employee_current_resting -> R.color.message_warning
                    else -> R.color.secondary_text
                }
            )
        )
    }

}
