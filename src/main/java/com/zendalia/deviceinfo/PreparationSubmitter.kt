/*
 * Form callback that passes each TaskPreparationForm straight to the coordinator's
 * submitPreparation, with no logic of its own.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.TaskPreparationForm

internal class PreparationSubmitter(private val coordinator: TaskRunStartCoordinator) : (TaskPreparationForm) -> Unit {
    override fun invoke(form: TaskPreparationForm) = coordinator.submitPreparation(form)
}
