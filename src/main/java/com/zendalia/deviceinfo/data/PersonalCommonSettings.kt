/*
 * Holds a user's saved remarks, keyboard choice and per-id delivery collection preferences, and
 * checks them. withRemark always returns a validated copy, while insertRemark splices a remark
 * into free text.
 */
package com.zendalia.deviceinfo.data

import kotlinx.serialization.Serializable

@Serializable
data class PersonalCommonSettings(
    val version: Long = 0,
    val remarks: List<String> = emptyList(),
    val useBuiltInKeyboard: Boolean = true,
    val deliveryCollectionPreferences: Map<String, DeliveryCollectionPreference> = emptyMap(),
) {
    fun validated(): PersonalCommonSettings {
        // Allows at most 100 entries; each key must parse as a positive Long and each preference
        // must report valid().
        val staticValid = deliveryCollectionPreferences.size <= 100 &&
            deliveryCollectionPreferences.all { (id, preference) -> id.toLongOrNull() != null && id.toLong() > 0 && preference.valid() }
        require(staticValid) { "本人收款设置无效" }
        require(version >= 0) { "常用设置版本不正确" }
        require(remarks.size <= MAX_REMARKS) { "最多保存 $MAX_REMARKS 条常用备注" }
        val cleaned = remarks.map { it.trim() }
        require(cleaned.all { it.isNotEmpty() && it.codePointCount(0, it.length) <= MAX_REMARK_LENGTH }) { "每条备注需填写1至${MAX_REMARK_LENGTH}字" }
        // Duplicates are checked after trimming, so " a" and "a" collide.
        require(cleaned.distinct().size == cleaned.size) { "这条备注已经添加" }
        return copy(remarks = cleaned)
    }

    fun withRemark(index: Int?, text: String): PersonalCommonSettings {
        val next = remarks.toMutableList()
        if (index == null) next += text else {
            // A non-null index must point at an existing remark to replace it, while null appends.
            require(index in next.indices)
            next[index] = text
        }
        return copy(remarks = next).validated()
    }

    companion object {
        const val MAX_REMARKS = 30
        const val MAX_REMARK_LENGTH = 300

        fun insertRemark(text: String, start: Int, end: Int, remark: String): Pair<String, Int> {
            require(start in 0..text.length && start <= end && end <= text.length)
            val before = text.substring(0, start)
            val separator = when {
                before.isEmpty() -> ""
                // For example, text "ab" with start=end=2 and remark "x" gives "ab；x" and cursor
                // 4. No separator is added after whitespace or these marks.
                before.last().isWhitespace() || before.last() in "，；、\n" -> ""
                else -> "；"
            }
            val insert = separator + remark
            val next = before + insert + text.substring(end)
            require(next.codePointCount(0, next.length) <= MAX_REMARK_LENGTH) { "补充说明最多${MAX_REMARK_LENGTH}字，请先调整已输入内容" }
            // The returned Int is the caret position just after the inserted remark.
            return next to before.length + insert.length
        }
    }
}
