/*
 * Lists the kinds of pending store tasks a to-do entry can represent.
 */
package com.zendalia.deviceinfo.ui

enum class StoreTodoKind {
    PENDING_PAYMENT,
    PENDING_COLLECTION,
    EMPLOYEE_HANDOVER,
    CUSTOMER_PROFILE_UPDATE,
    EMPLOYEE_TASK_ASSIGNMENT,
}
