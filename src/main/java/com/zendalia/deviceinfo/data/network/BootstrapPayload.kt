/*
 * Bundles a required user and entry route with optional store, employee-access, setup, settings,
 * template and payment-configuration state into one value that kotlinx.serialization encodes and
 * decodes as a whole.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.CommonRemarks
import com.zendalia.deviceinfo.data.InformationTemplates
import com.zendalia.deviceinfo.data.PersonalCommonSettings
import kotlinx.serialization.Serializable

/**
 * Only user and entryRoute lack defaults, so decoding input without either field fails; any other
 * absent field takes its declared default, such as null, false or zero.
 */
@Serializable
data class BootstrapPayload(
    val commonRemarks: CommonRemarks? = null,
    val personalCommonSettings: PersonalCommonSettings? = null,
    val liveAccessContext: EmployeeAccessPayload? = null,
    val continuationTask: EmployeeContinuationTaskPayload? = null,
    val cancellationScopes: List<AccountCancellationScope>? = null,
    val passwordSetupRequired: Boolean = false,
    val employeeAccessProtocolVersion: Int = 0,
    val accessContext: EmployeeAccessPayload? = null,
    val user: UserPayload,
    val activeStore: StorePayload? = null,
    val entryRoute: String,
    val storeSetupStatus: String? = null,
    val setupCompletion: StoreSetupCompletionPayload? = null,
    val basicSettings: StoreBasicSettingsPayload? = null,
    val informationTemplates: InformationTemplates? = null,
    val paymentConfigurationConfigured: Boolean = false,
    val paymentConfigurationVersion: Long = 0,
    val serverTime: String? = null,
    val sessionStorageKey: String = ""
)
