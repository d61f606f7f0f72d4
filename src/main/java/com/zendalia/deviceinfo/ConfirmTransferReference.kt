/*
 * Binds confirmTransfer of one PendingTaskAssignmentActivity as a two-argument callback taking the
 * chosen PendingTaskAssignmentRecipient and a PendingSelectionDraft.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.PendingSelectionDraft
import com.zendalia.deviceinfo.ui.PendingTaskAssignmentRecipient
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 matches Function2; invoke keeps the argument order, recipient first and draft second, as
 * both the signature string and confirmTransfer expect.
 */
internal class ConfirmTransferReference(activity: PendingTaskAssignmentActivity) : FunctionReferenceImpl(2, activity, PendingTaskAssignmentActivity::class.java, "confirmTransfer", "confirmTransfer(Lcom/zendalia/deviceinfo/ui/PendingTaskAssignmentRecipient;Lcom/zendalia/deviceinfo/ui/PendingSelectionDraft;)V", 0), Function2<PendingTaskAssignmentRecipient, PendingSelectionDraft, Unit> { override fun invoke(p1: PendingTaskAssignmentRecipient, p2: PendingSelectionDraft) = (receiver as PendingTaskAssignmentActivity).confirmTransfer(p1, p2) }
