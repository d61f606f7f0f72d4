/*
 * Final outcomes of a customer location update: the saved customer detail, the no-location cases,
 * or a failure tagged with its stage, with ApiException errors kept apart as ApiFailure.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.network.ApiException

sealed interface CustomerLocationUpdateResult {
    data class Saved(val customer: StoreCustomerDetail) : CustomerLocationUpdateResult
    data object PermissionRequested : CustomerLocationUpdateResult
    data object ServiceDisabled : CustomerLocationUpdateResult
    data object LocationUnavailable : CustomerLocationUpdateResult
    data class ApiFailure(val error: ApiException, val stage: CustomerLocationStage) :
        CustomerLocationUpdateResult
    data class Failure(val error: Throwable, val stage: CustomerLocationStage) :
        CustomerLocationUpdateResult
}
