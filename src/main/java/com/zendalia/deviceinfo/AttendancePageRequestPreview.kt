/*
 * Relays an identity preview request to the coordinator, handing over the callback as is, so the
 * coordinator decides when or whether it receives a Bitmap.
 */
package com.zendalia.deviceinfo

import android.graphics.Bitmap

import com.zendalia.deviceinfo.ui.ManagedEmployee

internal class AttendancePageRequestPreview(
    private val coordinator: JobEmployeeManagementPageCoordinator
) {
    operator fun invoke(
        employee: ManagedEmployee,
        sourceToken: String,
        onPreview: (Bitmap?) -> Unit
    ) {
        coordinator.requestIdentityPreview(
            employee,
            sourceToken,
            onPreview
        )
    }
}
