/*
 * Opens the customer card profile screen from any Context. It unwraps wrapper contexts to find the
 * hosting Activity, checks the customer id and type, and starts the screen, carrying the caller's
 * user and active store extras forward.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.widget.Toast

fun Context.openCardCustomerProfile(
    customerId: String,
    type: String,
    managementEntry: Boolean = false,
) {
    // Unwrap context wrappers until the hosting activity is found.
    var cursor: Context = this
    while (cursor is ContextWrapper && cursor !is Activity) {
        cursor = cursor.baseContext
    }
    // With no Activity behind the context, it returns silently and shows no toast.
    val activity = cursor as? Activity ?: return
    // Only DELIVERY and PURCHASE pass, and a whitespace-only id counts as blank.
    if (customerId.isBlank() || type !in setOf("DELIVERY", "PURCHASE")) {
        Toast.makeText(
            this,
            "该记录缺少客户资料编号，请刷新后重试",
            Toast.LENGTH_SHORT,
        ).show()
        return
    }
    activity.startActivity(
        Intent(activity, CustomerCardProfileActivity::class.java).apply {
            putExtra("customerId", customerId)
            putExtra("customerType", type)
            putExtra("managementEntry", managementEntry)
            // Both values are read from the hosting activity's own intent, so the profile screen
            // keeps the same user and store; each is null if the host lacked it.
            putExtra(
                "com.zendalia.deviceinfo.USER_ID",
                activity.intent.getStringExtra("com.zendalia.deviceinfo.USER_ID"),
            )
            putExtra(
                "com.zendalia.deviceinfo.ACTIVE_STORE_ID",
                activity.intent.getStringExtra("com.zendalia.deviceinfo.ACTIVE_STORE_ID"),
            )
        },
    )
}
