/*
 * These are the reasons an employee form fails validation: name, remark, phone, verification code
 * and both identity sides.
 */
package com.zendalia.deviceinfo.ui

enum class JobEmployeeValidationError {
    EMPLOYEE_NAME_REQUIRED,
    EMPLOYEE_NAME_TOO_LONG,
    EMPLOYEE_NAME_DUPLICATE,
    EMPLOYEE_REMARK_TOO_LONG,
    PHONE_REQUIRED,
    PHONE_INVALID,
    VERIFICATION_CODE_REQUIRED,
    VERIFICATION_CODE_INVALID,
    IDENTITY_FRONT_REQUIRED,
    IDENTITY_BACK_REQUIRED,
}
