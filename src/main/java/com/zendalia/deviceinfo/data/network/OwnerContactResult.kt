/*
 * Kotlinx-serializable value holding a contact name and contact phone, both non-null strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class OwnerContactResult(val contactName: String, val contactPhone: String)
