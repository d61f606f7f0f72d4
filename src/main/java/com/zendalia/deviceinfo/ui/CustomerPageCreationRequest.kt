/*
 * Carries everything the customer creation flow needs: target type and group, existing names,
 * permission flags, optional prefilled fields and callbacks. Every callback except onCreated
 * defaults to a no-op.
 */
package com.zendalia.deviceinfo.ui

data class CustomerPageCreationRequest(
    val type: CustomerBusinessType,
    val groupId: String?,
    val names: Set<String>,
    val canManage: Boolean,
    val contactRequired: Boolean,
    val onCreated: (CustomerSummary) -> Unit,
    val quick: Boolean = false,
    val initialName: String = "",
    val initialContact: String = "",
    val initialPhone: String = "",
    val onClosed: () -> Unit = {},
    val onCreationCommitted: () -> Unit = {},
    val searchEntry: Boolean = false,
    val creationScene: String = "",
    val onTaskChanged: () -> Unit = {},
    val onLocate: (String) -> Unit = {}
)
