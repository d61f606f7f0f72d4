/*
 * Binds loadGroupPage of one PendingTaskAssignmentActivity as a two-String callback; invoke passes
 * both strings in their given order to the captured activity.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadGroupPageReference(activity: PendingTaskAssignmentActivity) : FunctionReferenceImpl(2, activity, PendingTaskAssignmentActivity::class.java, "loadGroupPage", "loadGroupPage(Ljava/lang/String;Ljava/lang/String;)V", 0), Function2<String, String, Unit> { override fun invoke(p1: String, p2: String) = (receiver as PendingTaskAssignmentActivity).loadGroupPage(p1, p2) }
