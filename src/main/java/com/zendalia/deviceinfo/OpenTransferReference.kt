/*
 * Binds openTransfer of one PendingTaskAssignmentActivity as a one-argument callback taking a
 * nullable list of PendingSelectionRulePayload.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.PendingSelectionRulePayload
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A null list is passed through as null, since the callback does no checking of its own.
 */
internal class OpenTransferReference(activity: PendingTaskAssignmentActivity) : FunctionReferenceImpl(1, activity, PendingTaskAssignmentActivity::class.java, "openTransfer", "openTransfer(Ljava/util/List;)V", 0), Function1<List<PendingSelectionRulePayload>?, Unit> { override fun invoke(p1: List<PendingSelectionRulePayload>?) = (receiver as PendingTaskAssignmentActivity).openTransfer(p1) }
