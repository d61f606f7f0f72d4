/*
 * Holds the contact name, phone and preferred contact time for phone help.
 */
package com.zendalia.deviceinfo.ui

data class PhoneHelpDraft(
    val contactName: String,
    val contactPhone: String,
    val preferredContactAt: String
)
