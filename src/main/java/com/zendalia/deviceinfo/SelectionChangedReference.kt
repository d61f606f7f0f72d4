/*
 * Binds selectionChanged of one PendingTaskAssignmentActivity as a callback that receives one
 * PendingSelectionRulePayload at a time.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.PendingSelectionRulePayload
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The stored receiver is cast back to PendingTaskAssignmentActivity on every invoke, so the
 * callback only acts on the activity it was built with.
 */
internal class SelectionChangedReference(activity: PendingTaskAssignmentActivity) : FunctionReferenceImpl(1, activity, PendingTaskAssignmentActivity::class.java, "selectionChanged", "selectionChanged(Lcom/zendalia/deviceinfo/data/network/PendingSelectionRulePayload;)V", 0), Function1<PendingSelectionRulePayload, Unit> { override fun invoke(p1: PendingSelectionRulePayload) = (receiver as PendingTaskAssignmentActivity).selectionChanged(p1) }
