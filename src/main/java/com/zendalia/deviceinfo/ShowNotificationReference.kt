/*
 * Binds a MainDetailPageCoordinator, here named eventDrivenRefreshCoordinator, so showNotification
 * can be passed as a (String) -> Unit value.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

internal class ShowNotificationReference(eventDrivenRefreshCoordinator: MainDetailPageCoordinator) : kotlin.jvm.internal.FunctionReferenceImpl(1, eventDrivenRefreshCoordinator, MainDetailPageCoordinator::class.java, "showNotification", "showNotification(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    /**
     * The string goes to showNotification as given.
     */
    override fun invoke(p1: String) {
        (this.receiver as MainDetailPageCoordinator).showNotification(p1)
    }
}
