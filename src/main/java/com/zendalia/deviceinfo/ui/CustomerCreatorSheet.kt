/*
 * Checks a quick-create customer draft and returns the first rule it breaks, or null when the
 * draft passes.
 */
package com.zendalia.deviceinfo.ui

internal fun validateCustomerQuickCreateDraft(
    draft: CustomerQuickCreateDraft,
    existingCustomerNames: Set<String>,
    contactRequired: Boolean = false
): CustomerQuickCreateError? {
    return when {
        draft.name.isEmpty() -> CustomerQuickCreateError.NAME_REQUIRED
        // Names are compared without case, so "ann" clashes with an existing "ANN"; an empty name
        // is reported before any duplicate.
        existingCustomerNames.any { it.equals(draft.name, ignoreCase = true) } ->
            CustomerQuickCreateError.NAME_DUPLICATE
        contactRequired && draft.contactName.isEmpty() ->
            CustomerQuickCreateError.CONTACT_REQUIRED
        else -> null
    }
}
