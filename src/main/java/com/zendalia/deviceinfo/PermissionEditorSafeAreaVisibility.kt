/*
 * Forwards each Boolean it receives to the coordinator's syncBottomSafeAreaVisibility.
 */
package com.zendalia.deviceinfo

internal class PermissionEditorSafeAreaVisibility(
    owner: JobEmployeeManagementPageCoordinator,
) : (Boolean) -> Unit by owner::syncBottomSafeAreaVisibility
