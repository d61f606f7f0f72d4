/*
 * Binds StoreSetupSheetCoordinator.showBasicSettings to one coordinator as a no-argument action,
 * so a caller can trigger it without a coordinator reference.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowBasicSettingsReference(
    owner: StoreSetupSheetCoordinator
) : FunctionReferenceImpl(0, owner, StoreSetupSheetCoordinator::class.java, "showBasicSettings", "showBasicSettings()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as StoreSetupSheetCoordinator).showBasicSettings()
    }
}
