/*
 * Hosts the employee management section as a full-size vertical page and keeps a sanitized copy of
 * the current state. The constructor and submitState both sanitize incoming state before
 * forwarding it to the section. Viewing employees and mutation requests go straight to the
 * section. The page itself handles only the add flow, which titleActions exposes as a title
 * button.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R

internal class JobEmployeeManagementPageView(
    context: Context,
    initialState: JobEmployeeManagementState,
    private val onAddEmployee: () -> Unit,
    onViewEmployee: (ManagedEmployee) -> Unit,
    onMutationRequested: (JobEmployeeMutation) -> Unit,
    private val showMessage: (String, MessageType) -> Unit,
    private val canManageAccounts: Boolean = true,
    currentEmployeeId: Long? = null,
    onLoginPolicy: (Boolean) -> Unit = {}
) : LinearLayout(context) {
    // The add-limit check reads this sanitized copy, so it counts the same employees the section
    // shows.
    private var state = sanitizeJobEmployeeManagementState(initialState)
    private val employeeSection = EmployeeManagementSectionView(
        context = context,
        onViewEmployee = onViewEmployee,
        onMutationRequested = onMutationRequested,
        canManageAccounts = canManageAccounts,
        currentEmployeeId = currentEmployeeId,
        onLoginPolicy = onLoginPolicy
    )

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        addView(employeeSection, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The section receives its first state only after it has been added, so it is never shown
        // empty of data.
        employeeSection.submitState(state)
    }

    fun submitState(updatedState: JobEmployeeManagementState) {
        state = sanitizeJobEmployeeManagementState(updatedState)
        employeeSection.submitState(state)
    }

    fun titleActions(): List<PageTitleAction> {
        // Without account management, the page shows no add button.
        if (!canManageAccounts) return emptyList()
        return listOf(
            PageTitleAction(
                iconRes = R.drawable.ic_management_employee,
                tintColorRes = R.color.card_background,
                label = context.getString(R.string.job_management_add_employee),
                onClick = ::showAddEmployee
            )
        )
    }

    private fun showAddEmployee() {
        // This repeats the guard because the method may run through a reference that was captured
        // earlier.
        if (!canManageAccounts) return
        // At most 100 employees who have not departed
        val activeEmployeeCount = state.employees.count { !it.isDeparted }
        if (activeEmployeeCount >= 100) {
            // The warning message is formatted with the same limit of 100 that the check uses.
            showMessage(
                context.getString(
                    R.string.job_management_employee_limit_reached,
                    100
                ),
                MessageType.WARNING
            )
            return
        }
        // The add flow is started only after both the permission check and the limit check pass.
        onAddEmployee()
    }
}
