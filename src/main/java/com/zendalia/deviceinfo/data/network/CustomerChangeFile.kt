/*
 * Serializable record of one file by purpose and slot; fileKey defaults to empty and confirmation
 * to null, so both may be omitted.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerChangeFile(
    val purpose: String,
    val slot: String,
    val fileKey: String = "",
    val confirmation: FileUploadConfirmationRequest? = null
)
