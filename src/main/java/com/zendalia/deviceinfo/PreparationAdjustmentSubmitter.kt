/*
 * Form callback that hands each submitted TaskPreparationForm to the coordinator's
 * preparation-adjustment submission and adds nothing itself.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.TaskPreparationForm

internal class PreparationAdjustmentSubmitter(private val coordinator: TaskRunStartCoordinator) :
    (TaskPreparationForm) -> Unit {
    override fun invoke(form: TaskPreparationForm) = coordinator.submitPreparationAdjustment(form)
}
