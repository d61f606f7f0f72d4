/*
 * Defines three outcome constants as plain values with no data.
 */
package com.zendalia.deviceinfo.ui

enum class CustomerQuickTaskOutcome {
    NOT_FOUND,
    KEEP_DRAFT,
    COMPLETED
}
