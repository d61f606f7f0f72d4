/*
 * Invoking this object runs reinstate on the coordinator supplied at construction.
 */
package com.zendalia.deviceinfo

internal class AttendancePageReinstate(
    owner: EmployeePermissionPageCoordinator,
) : () -> Unit by owner::reinstate
