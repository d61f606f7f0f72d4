/*
 * Lists the possible outcomes of one batch entry's attempt.
 */
package com.zendalia.deviceinfo.ui

enum class CustomerBatchStatus { UNATTEMPTED, SUCCESS, SKIPPED, FAILED, UNKNOWN }
