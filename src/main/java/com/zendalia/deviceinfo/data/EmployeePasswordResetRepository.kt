/*
 * Resets a store employee's password through the API, but only for employees who have not departed
 * and who have an account user id and a valid login phone.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.EmployeePasswordResetRequest
import com.zendalia.deviceinfo.ui.ManagedEmployee
import com.zendalia.deviceinfo.ui.isDeparted

/**
 * Matches eleven digits: a 1, then 3–9, then nine more.
 */
private val employeeLoginPhone = Regex("^1[3-9][0-9]{9}$")

internal fun ManagedEmployee.passwordResettable(): Boolean =
    !isDeparted && !accountUserId.isNullOrBlank() && employeeLoginPhone.matches(phone)

class EmployeePasswordResetRepository(private val api: EggApiClient) {
    suspend fun reset(employee: ManagedEmployee) {
        require(employee.passwordResettable()) { "该员工账号不可重置密码" }
        val response = api.resetStoreEmployeePassword(
            employee.id,
            EmployeePasswordResetRequest(employee.phone),
        )
        // The server must echo the same employee id, as a string, and confirm the reset; any other
        // reply throws.
        check(response.employeeId == employee.id.toString() && response.passwordReset) { "服务器返回异常结果" }
    }
}

const val EMPLOYEE_RESET_PASSWORD = "66668888"
