/*
 * A customer image whose file could not be fetched is kept under a "customer-image-unavailable://"
 * URI, so pages can show a placeholder instead of trying to load it.
 */
package com.zendalia.deviceinfo.ui

internal fun isCustomerImageUnavailable(uri: String): Boolean = uri.startsWith("customer-image-unavailable://")
