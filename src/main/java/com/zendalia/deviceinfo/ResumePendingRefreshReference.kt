/*
 * Binds resumePendingRefresh of one PendingTaskAssignmentActivity as a no-argument callback; each
 * invoke casts the stored receiver back to the activity and calls that method.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ResumePendingRefreshReference(activity: PendingTaskAssignmentActivity) : FunctionReferenceImpl(0, activity, PendingTaskAssignmentActivity::class.java, "resumePendingRefresh", "resumePendingRefresh()V", 0), Function0<Unit> { override fun invoke() = (receiver as PendingTaskAssignmentActivity).resumePendingRefresh() }
