/*
 * Wraps finish of one PendingTaskAssignmentActivity as a zero-argument callback, so invoking it
 * closes the activity it was built with.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BackNavigationFinishReference(activity: PendingTaskAssignmentActivity) : FunctionReferenceImpl(0, activity, PendingTaskAssignmentActivity::class.java, "finish", "finish()V", 0), Function0<Unit> { override fun invoke() = (receiver as PendingTaskAssignmentActivity).finish() }
