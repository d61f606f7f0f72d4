/*
 * Opens the editor panel for a customer's payment methods, wiring a UnifiedCustomerPaymentView to
 * the panel's check and save steps.
 */
package com.zendalia.deviceinfo.ui

import android.net.Uri

internal fun ManagedDeliveryProfilePanels.editCustomerPayments(
    data: CustomerEditData,
    requestImage: (((Uri) -> Unit) -> Unit),
    prepareImage: ((String, String, Uri, (Result<Unit>) -> Unit) -> Unit)?,
    imagesReady: () -> Boolean,
    visibility: (Boolean) -> Unit,
    flash: (Int, MessageType) -> Unit,
    save: (CustomerEditData) -> Unit
) {
    val payments = UnifiedCustomerPaymentView(
        context,
        data,
        requestImage,
        prepareImage,
        ::validationError,
        visibility,
        flash
    )
    // Holds the result of the last collect, so the save step reuses it instead of collecting
    // again. A null here means nothing is saved.
    var accepted: CustomerEditData? = null
    editor(
        "收款方式",
        data.customerName,
        payments,
        {
            accepted = payments.collect()
            accepted != null && imagesReady()
        },
        { accepted?.let(save) }
    )
    setChanged(true)
    // 面板关闭时一并关闭收款方式视图。
    onClosed = { payments.close() }
}
