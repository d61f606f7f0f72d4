/*
 * Holds store setup form input, with every field starting as empty text.
 */
package com.zendalia.deviceinfo.ui

data class AuthStoreSetupDraft(
    val storeName: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val referralCode: String = ""
)
