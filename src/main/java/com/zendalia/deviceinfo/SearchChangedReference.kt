/*
 * Exposes searchChanged of one PendingTaskAssignmentActivity as a String callback, forwarding each
 * new search text straight to the captured activity.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchChangedReference(activity: PendingTaskAssignmentActivity) : FunctionReferenceImpl(1, activity, PendingTaskAssignmentActivity::class.java, "searchChanged", "searchChanged(Ljava/lang/String;)V", 0), Function1<String, Unit> { override fun invoke(p1: String) = (receiver as PendingTaskAssignmentActivity).searchChanged(p1) }
