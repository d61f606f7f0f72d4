/*
 * Possible outcomes of businessClosingNextStep, in the order they are checked.
 */
package com.zendalia.deviceinfo.ui

internal enum class BusinessClosingNextStep { BLOCKED, CONFIRM_RUNNING_TASKS, SHOW_CHECK_PAGE }
