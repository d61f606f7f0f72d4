/*
 * Binds one completed collection card by building the layout and calling bind(). The defaults give
 * "待收款" as pending text, no unpaid highlight and no profile link.
 */
@file:JvmName("CompletedDeliveryCollectionCardLayoutKt")

package com.zendalia.deviceinfo.ui

import android.widget.LinearLayout

fun bindCompletedDeliveryCollectionCard(
    card: LinearLayout,
    record: DeliveryCollectionCard,
    details: () -> Unit,
    pendingText: String = "待收款",
    highlightUnpaid: Boolean = false,
    customerProfile: (() -> Unit)? = null,
) {
    CompletedDeliveryCollectionCardLayout(
        card = card,
        record = record,
        details = details,
        pendingText = pendingText,
        highlightUnpaid = highlightUnpaid,
        customerProfile = customerProfile,
    ).bind()
}
