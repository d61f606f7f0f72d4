/*
 * Enumerates three error constants that carry no data or behavior.
 */
package com.zendalia.deviceinfo.ui

enum class CustomerQuickCreateError {
    NAME_REQUIRED,
    NAME_DUPLICATE,
    CONTACT_REQUIRED
}
