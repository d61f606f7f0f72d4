/*
 * Holds the edited employee fields, including both identity image URIs, as plain strings.
 */
package com.zendalia.deviceinfo.ui

data class EmployeeEditResult(
    val name: String,
    val phone: String,
    val remark: String,
    val identityFrontImageUri: String,
    val identityBackImageUri: String
)
