/*
 * Fetches one side of an employee's original identity image for the active store and hands the
 * outcome to finish as a Result.
 */
package com.zendalia.deviceinfo

import android.graphics.Bitmap

import com.zendalia.deviceinfo.ui.ManagedEmployee

import java.util.concurrent.CancellationException

internal suspend fun JobEmployeeManagementPageCoordinator.loadEmployeeIdentity(
    side: String,
    employee: ManagedEmployee,
    finish: (Result<Bitmap>) -> Unit
) {
    try {
        finish(Result.success(repository.loadIdentityOriginal(activeStoreId, employee.id, side)))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        finish(Result.failure(e))
    }
}
