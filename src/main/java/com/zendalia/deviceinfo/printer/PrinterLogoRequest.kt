package com.zendalia.deviceinfo.printer

import kotlinx.serialization.Serializable

/**
 * Every property lacks a default, so kotlinx.serialization treats each as required and decoding
 * fails when any field is absent.
 */
@Serializable
data class PrinterLogoRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val expectedStoreId: String,
    val expectedAccountId: String,
    val source: String,
    val enabled: Boolean,
    val widthMm: Int,
    val heightMm: Int,
    val aspectLocked: Boolean,
    val fileKey: String,
)
