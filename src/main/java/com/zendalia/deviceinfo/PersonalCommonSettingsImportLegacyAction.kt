/*
 * Callback object that invokes the activity's importLegacy each time it is called.
 */
package com.zendalia.deviceinfo

internal class PersonalCommonSettingsImportLegacyAction(
    private val receiver: PersonalCommonSettingsActivity
) : () -> Unit {
    override fun invoke() {
        receiver.importLegacy()
    }
}
