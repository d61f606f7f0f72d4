/*
 * One changed profile field with its before and after values; the image URLs default to empty.
 */
package com.zendalia.deviceinfo.data

data class CustomerProfileFieldChangeData(
    val field: String,
    val label: String,
    val beforeValue: String,
    val afterValue: String,
    val beforeImageUrl: String = "",
    val afterImageUrl: String = "",
)
