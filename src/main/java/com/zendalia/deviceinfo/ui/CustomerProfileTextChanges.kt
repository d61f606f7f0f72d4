/*
 * Runs a callback with the full text after each edit of an EditText, through a TextWatcher whose
 * before and during hooks do nothing.
 */
package com.zendalia.deviceinfo.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

inline fun EditText.onEdited(crossinline changed: (String) -> Unit) {
    addTextChangedListener(
        object : TextWatcher {
            override fun beforeTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit

            override fun onTextChanged(
                sequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) = Unit

            override fun afterTextChanged(editable: Editable?) {
                // A null Editable is passed on as an empty string, so the callback never receives
                // null.
                changed(editable?.toString().orEmpty())
            }
        },
    )
}
