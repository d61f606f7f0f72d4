/*
 * Runs one employee mutation for the active store through the repository and publishes the state
 * that comes back. The two attendance edits carry a date, so their month and employee are read
 * first and the result is published as that employee's attendance month. Every other mutation
 * publishes the whole state. A reinstatement also refreshes the permission editor.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.JobEmployeeMutation
import java.time.LocalDate
import java.time.YearMonth

internal suspend fun JobEmployeeManagementPageCoordinator.applyMutation(mutation: JobEmployeeMutation) {
    // LocalDate.parse expects an ISO year-month-day string and throws otherwise, before any
    // repository call. The day is then reduced to its YearMonth.
    val attendanceMonth = when (mutation) {
        is JobEmployeeMutation.SetAttendance -> YearMonth.from(LocalDate.parse(mutation.date))
        is JobEmployeeMutation.SetAttendanceRemark -> YearMonth.from(LocalDate.parse(mutation.date))
        else -> null
    }
    val attendanceEmployeeId = when (mutation) {
        is JobEmployeeMutation.SetAttendance -> mutation.employeeId
        is JobEmployeeMutation.SetAttendanceRemark -> mutation.employeeId
        else -> null
    }
    // This when is used as a value and has no else, so it must be exhaustive. A new mutation type
    // will not compile until it gets a branch here.
    val nextState = when (mutation) {
        is JobEmployeeMutation.CreateEmployee -> {
            repository.createEmployee(activeStoreId, mutation.employee)
        }
        is JobEmployeeMutation.ArchiveEmployee -> {
            repository.archiveEmployee(activeStoreId, mutation.employeeId)
        }
        is JobEmployeeMutation.RemoveFromList -> {
            repository.removeFromList(activeStoreId, mutation.employeeId)
        }
        is JobEmployeeMutation.ReinstateEmployee -> {
            // expectedDepartedAt and, below, version are passed through to the repository as
            // given.
            repository.reinstateEmployee(
                activeStoreId,
                mutation.employeeId,
                mutation.expectedDepartedAt
            )
        }
        is JobEmployeeMutation.SetWorkStatus -> {
            repository.setWorkStatus(
                activeStoreId,
                mutation.employeeId,
                mutation.worked,
                mutation.version
            )
        }
        is JobEmployeeMutation.SetTodayAttendance -> {
            repository.setTodayAttendance(activeStoreId, mutation.employeeId, mutation.worked)
        }
        is JobEmployeeMutation.SetAttendance -> {
            repository.setAttendance(
                activeStoreId,
                mutation.employeeId,
                mutation.date,
                mutation.worked
            )
        }
        is JobEmployeeMutation.SetAttendanceRemark -> {
            repository.setAttendanceRemark(
                activeStoreId,
                mutation.employeeId,
                mutation.date,
                mutation.remark
            )
        }
    }
    // Both values are non-null only for SetAttendance and SetAttendanceRemark, so this branch
    // matches exactly those two.
    if (attendanceMonth != null && attendanceEmployeeId != null) {
        publishAttendanceMonth(nextState, attendanceEmployeeId, attendanceMonth, showSavedMessage = true)
    } else {
        publishState(nextState, showSavedMessage = true)
        if (mutation is JobEmployeeMutation.ReinstateEmployee) {
            // The refresh runs only after the reinstated state has been published.
            permissionEditor.refresh()
        }
    }
}
