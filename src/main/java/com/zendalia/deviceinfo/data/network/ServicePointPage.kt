/*
 * Serializable page of items with total count, page number and page size.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ServicePointPage<T>(
    val items: List<T>,
    val total: Long,
    val page: Int,
    val pageSize: Int,
)
