/*
 * Binds showBottomSafeArea of one PendingTaskAssignmentActivity as a Boolean callback whose
 * argument is passed unchanged; the signature string records that single boolean parameter.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowBottomSafeAreaReference(activity: PendingTaskAssignmentActivity) : FunctionReferenceImpl(1, activity, PendingTaskAssignmentActivity::class.java, "showBottomSafeArea", "showBottomSafeArea(Z)V", 0), Function1<Boolean, Unit> { override fun invoke(p1: Boolean) = (receiver as PendingTaskAssignmentActivity).showBottomSafeArea(p1) }
