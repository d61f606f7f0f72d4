/*
 * Binds scheduleRefresh of one PendingTaskAssignmentActivity as a no-argument callback; every
 * invoke calls scheduleRefresh on the same captured activity instance.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScheduleRefreshReference(activity: PendingTaskAssignmentActivity) : FunctionReferenceImpl(0, activity, PendingTaskAssignmentActivity::class.java, "scheduleRefresh", "scheduleRefresh()V", 0), Function0<Unit> { override fun invoke() = (receiver as PendingTaskAssignmentActivity).scheduleRefresh() }
