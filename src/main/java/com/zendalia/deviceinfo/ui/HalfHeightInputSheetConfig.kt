/*
 * Holds the settings for a half-height input sheet: string resources for title, label, hint,
 * optional unit and help, starting text, length limit, keyboard type, and a validate function
 * returning an Int or null for the entered text.
 */
package com.zendalia.deviceinfo.ui

import android.text.InputType
import androidx.annotation.StringRes

import com.zendalia.deviceinfo.R

/**
 * By default, the keyboard accepts decimal numbers and the submit button uses the save label.
 */
data class HalfHeightInputSheetConfig(
    @param:StringRes val titleRes: Int,
    @param:StringRes val fieldLabelRes: Int,
    @param:StringRes val fieldHintRes: Int,
    @param:StringRes val fieldUnitRes: Int?,
    @param:StringRes val fieldHelpRes: Int,
    val initialValue: String,
    val maxLength: Int,
    val inputType: Int = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
    @param:StringRes val submitLabelRes: Int = R.string.action_save,
    val validate: (String) -> Int?,
    val fieldHelpText: String? = null,
    val contentAdaptiveHeight: Boolean = false,
    val subtitle: String? = null,
    val beforeFieldText: String? = null
)
