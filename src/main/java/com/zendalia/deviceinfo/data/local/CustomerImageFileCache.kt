/*
 * Defines the fixed variant and state strings stored in the cache table and checked by the
 * entity's constructor.
 */
package com.zendalia.deviceinfo.data.local

internal const val CUSTOMER_IMAGE_VARIANT_THUMBNAIL: String = "THUMBNAIL"

internal const val CUSTOMER_IMAGE_VARIANT_PREVIEW: String = "PREVIEW"

internal val CUSTOMER_IMAGE_CACHE_VARIANTS: Set<String> = setOf(
    CUSTOMER_IMAGE_VARIANT_THUMBNAIL,
    CUSTOMER_IMAGE_VARIANT_PREVIEW
)

internal const val CUSTOMER_IMAGE_CACHE_STAGING: String = "STAGING"

internal const val CUSTOMER_IMAGE_CACHE_READY: String = "READY"

internal const val CUSTOMER_IMAGE_CACHE_CORRUPT: String = "CORRUPT"

/**
 * A row's state must be one of these three; any other string fails entity construction.
 */
internal val CUSTOMER_IMAGE_CACHE_STATES: Set<String> = setOf(
    CUSTOMER_IMAGE_CACHE_STAGING,
    CUSTOMER_IMAGE_CACHE_READY,
    CUSTOMER_IMAGE_CACHE_CORRUPT
)
