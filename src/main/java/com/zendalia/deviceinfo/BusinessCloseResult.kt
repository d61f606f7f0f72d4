/*
 * Fixed set of four outcome constants, compared by identity.
 */
package com.zendalia.deviceinfo

enum class BusinessCloseResult {
    SUCCESS,
    OPEN_TASKS,
    RECHECK,
    FAILURE
}
