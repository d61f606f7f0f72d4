package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.TaskPreparationInput

data class TaskPreparationForm(
    val taskType: String,
    val preparation: TaskPreparationInput
)
