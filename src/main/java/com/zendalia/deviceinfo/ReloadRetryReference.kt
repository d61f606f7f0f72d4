/*
 * A separate no-argument binding of reload on one PendingTaskAssignmentActivity; invoking it calls
 * reload on the activity given at construction.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReloadRetryReference(activity: PendingTaskAssignmentActivity) : FunctionReferenceImpl(0, activity, PendingTaskAssignmentActivity::class.java, "reload", "reload()V", 0), Function0<Unit> { override fun invoke() = (receiver as PendingTaskAssignmentActivity).reload() }
