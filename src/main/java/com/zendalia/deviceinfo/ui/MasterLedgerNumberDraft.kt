/*
 * Keeps a keypad-edited number as text for one ledger field, applying each key press and rejecting
 * any press that breaks the field's format.
 */
package com.zendalia.deviceinfo.ui

class MasterLedgerNumberDraft(
    private val field: MasterCustomerLedgerField,
    initial: String
) {
    var value = initial
        private set
    /**
     * While true, the next digit or dot replaces the whole value instead of appending to it, as
     * happens after selectAll.
     */
    var replacing = true
        private set

    fun selectAll() {
        replacing = true
    }

    fun enter(key: String) {
        when (key) {
            "清空" -> {
                value = "0"
                replacing = false
                return
            }
            "±" -> {
                if (field.signed) {
                    value = if (value.startsWith('-')) value.drop(1) else "-$value"
                    replacing = false
                }
                return
            }
        }

        var next = if (replacing) "" else value
        next = when (key) {
            "退格" -> {
                val regular = if (replacing) "" else value.dropLast(1)
                if (regular.isEmpty() || regular == "-") "0" else regular
            }
            "." -> {
                // BOXES accepts no decimal point, and a second dot is ignored.
                if (field == MasterCustomerLedgerField.BOXES || '.' in next) return
                val prefix = if (next.isEmpty()) "0" else if (next == "-") "-0" else next
                "$prefix."
            }
            in "0".."9" -> {
                // A lone zero is replaced rather than extended, so typing 5 after 0 gives 5, and
                // after -0 gives -5.
                val prefix = when (next) {
                    "0" -> ""
                    "-0" -> "-"
                    else -> next
                }
                prefix + key
            }
            else -> return
        }

        // 整数部分最多 8 位，小数部分最多 2 位，超出时忽略本次输入。
        val integerLimit = 8
        val integerLength = next.removePrefix("-").substringBefore('.').length
        val decimalLength = next.substringAfter('.', "").length
        // Example: with 12345678 shown, typing 9 makes nine integer digits and is dropped.
        // Likewise, typing 3 after 1.25 is dropped because it would make three decimal digits.
        if (integerLength > integerLimit || decimalLength > 2) return
        value = next
        replacing = false
    }
}
