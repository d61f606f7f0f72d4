/*
 * Signals that the employee record was saved but the identity upload failed, and carries the state
 * to restore.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.ui.JobEmployeeManagementState

internal class EmployeeIdentityUploadException(
    val recoveredState: JobEmployeeManagementState,
    cause: Throwable,
) : Exception("员工资料已保存，但身份证上传失败，请编辑后重试", cause)
