/*
 * Represents a category choice as an id and a display name; data-class equality compares both,
 * which the group field uses to ignore re-picking the current option.
 */
package com.zendalia.deviceinfo.ui

data class CustomerEditGroupOption(
    val categoryId: String,
    val name: String
)
