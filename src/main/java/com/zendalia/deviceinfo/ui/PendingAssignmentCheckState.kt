/*
 * Three check states drawn by PendingAssignmentCheckView: empty box, dash, check mark.
 */
package com.zendalia.deviceinfo.ui

enum class PendingAssignmentCheckState {
    NONE,
    PARTIAL,
    ALL
}
