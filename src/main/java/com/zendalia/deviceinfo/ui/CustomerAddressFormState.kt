/*
 * Tracks an address field's text, whether the user edited it and whether a resolved address filled
 * it in; create rebuilds this from saved values, and edit and resolved return updated copies.
 */
package com.zendalia.deviceinfo.ui

/**
 * Keeps user edits of the address text apart from text filled in from a
 * resolved address.
 */
data class CustomerAddressFormState(
    val source: String,
    val text: String,
    val edited: Boolean = false,
    val resolvedAddress: String? = null,
    val autofilled: Boolean = resolvedAddress != null,
) {
    /**
     * Blocked once the user edits, or when the source is MANUAL.
     */
    val canAutofill: Boolean get() = source != "MANUAL" && !edited
    /**
     * Null means neither edited nor autofilled.
     */
    val editedForRequest: Boolean? get() = if (edited) true else if (autofilled) false else null

    fun edit(value: String) = copy(text = value, edited = true)

    fun resolved(value: String?): CustomerAddressFormState = copy(
        text = if (canAutofill && value != null) value else text,
        resolvedAddress = value,
        autofilled = autofilled || (canAutofill && value != null),
    )

    companion object {
        fun create(
            original: String,
            source: String,
            current: String = original,
            edited: Boolean? = null,
            resolved: String? = null,
        ): CustomerAddressFormState {
            // A blank source becomes NONE for a blank original, else MANUAL.
            val normalizedSource = source.ifBlank { if (original.isBlank()) "NONE" else "MANUAL" }
            // Differing text counts as an edit unless edited is explicitly false.
            val wasEdited = edited == true || (current != original && edited != false)
            val wasAutofilled = edited == false || resolved != null
            return CustomerAddressFormState(normalizedSource, current, wasEdited, resolved, wasAutofilled)
        }
    }
}
