/*
 * Holds a home-page popup message with a canonical UUID key and a non-blank title and body.
 */
package com.zendalia.deviceinfo.data

data class StoreHomePopupData(
    val messageKey: String,
    val title: String,
    val content: String,
)
