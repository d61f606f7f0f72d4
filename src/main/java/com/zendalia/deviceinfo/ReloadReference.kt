/*
 * Binds reload of one PendingTaskAssignmentActivity as a no-argument callback, calling it on the
 * captured activity each time it is invoked.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReloadReference(activity: PendingTaskAssignmentActivity) : FunctionReferenceImpl(0, activity, PendingTaskAssignmentActivity::class.java, "reload", "reload()V", 0), Function0<Unit> { override fun invoke() = (receiver as PendingTaskAssignmentActivity).reload() }
