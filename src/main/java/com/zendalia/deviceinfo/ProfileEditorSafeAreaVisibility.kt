/*
 * Invoking this object calls syncBottomSafeAreaVisibility on the owner given here.
 */
package com.zendalia.deviceinfo

internal class ProfileEditorSafeAreaVisibility(
    owner: JobEmployeeManagementPageCoordinator,
) : (Boolean) -> Unit by owner::syncBottomSafeAreaVisibility
