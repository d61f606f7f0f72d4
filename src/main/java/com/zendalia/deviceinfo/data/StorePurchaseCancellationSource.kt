/*
 * Names the two purchase stages from which a cancellation can originate.
 */
package com.zendalia.deviceinfo.data

enum class StorePurchaseCancellationSource {
    PENDING_PURCHASE,
    PENDING_RECEIPT
}
