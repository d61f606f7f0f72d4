/*
 * Adapts MainSessionAccessController to accept an operation lambda and pass it to
 * runProtectedOperation without invoking it here.
 */
package com.zendalia.deviceinfo

internal class CreateAppShell95ProtectedOperation(
    private val receiver: MainSessionAccessController,
) : Function1<() -> Unit, Unit> {
    override fun invoke(operation: () -> Unit) {
        receiver.runProtectedOperation(operation)
    }
}
