/*
 * Reasons a customer group name fails validation: missing, over-length, or duplicate.
 */
package com.zendalia.deviceinfo.ui

enum class CustomerGroupNameValidationError {
    REQUIRED,
    TOO_LONG,
    DUPLICATE
}
