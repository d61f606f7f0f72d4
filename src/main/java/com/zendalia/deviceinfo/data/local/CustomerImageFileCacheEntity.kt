/*
 * Describes one cached customer image file as a Room table row, with its source, local path, size,
 * hash, state and timestamps; construction rejects rows that break the field rules.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The six-part key allows one row per variant of each file in a customer's slot; the indices cover
 * lookups by state within a store, and by size or last access.
 */
@Entity(
    tableName = "customer_image_file_cache",
    primaryKeys = [
        "accountId",
        "storeId",
        "customerId",
        "slot",
        "fileKey",
        "variant"
    ],
    indices = [
        Index(value = ["accountId", "storeId", "state"]),
        Index(value = ["byteSize"]),
        Index(value = ["lastAccessedAtEpochMs"])
    ]
)
data class CustomerImageFileCacheEntity(
    val accountId: String,
    val storeId: String,
    val customerId: String,
    val slot: Int,
    val fileKey: String,
    val variant: String,
    val sourceUrl: String,
    val relativePath: String,
    val mimeType: String,
    val expectedByteSize: Long,
    val objectHash: String,
    val integrityAlgorithm: String,
    val state: String,
    val byteSize: Long,
    val lastAccessedAtEpochMs: Long,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
) {
    /**
     * Each failed require throws IllegalArgumentException; for example, slot 4 or a variant
     * outside the fixed set stops the row being built.
     */
    init {
        require(accountId.isNotBlank())
        require(storeId.isNotBlank())
        require(customerId.isNotBlank())
        require(slot in 1..3)
        require(fileKey.isNotBlank())
        require(variant in CUSTOMER_IMAGE_CACHE_VARIANTS)
        require(sourceUrl.isNotBlank())
        require(relativePath.isNotBlank())
        require(state in CUSTOMER_IMAGE_CACHE_STATES)
        require(expectedByteSize >= 0)
        require(byteSize >= 0)
    }
}
