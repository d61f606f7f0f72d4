/*
 * Lists the actions that can be taken on a customer profile change.
 */
package com.zendalia.deviceinfo.ui

enum class CustomerProfileChangeAction {
    APPROVE,
    REJECT,
    KEEP,
    REVERT,
    DISMISS,
    SUPPLEMENT,
}
