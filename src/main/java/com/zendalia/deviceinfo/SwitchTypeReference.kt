/*
 * Turns switchType of a given PendingTaskAssignmentActivity into a one-argument callback that
 * takes a PendingTaskAssignmentType.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.PendingTaskAssignmentType
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the signature string describe the bound method; invoke forwards the type unchanged
 * to the captured activity.
 */
internal class SwitchTypeReference(activity: PendingTaskAssignmentActivity) : FunctionReferenceImpl(1, activity, PendingTaskAssignmentActivity::class.java, "switchType", "switchType(Lcom/zendalia/deviceinfo/ui/PendingTaskAssignmentType;)V", 0), Function1<PendingTaskAssignmentType, Unit> { override fun invoke(p1: PendingTaskAssignmentType) = (receiver as PendingTaskAssignmentActivity).switchType(p1) }
