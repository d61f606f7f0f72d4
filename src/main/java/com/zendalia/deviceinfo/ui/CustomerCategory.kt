/*
 * Describes a customer category. Construction throws IllegalArgumentException when the id or the
 * name is blank; the other fields default to empty or false.
 */
package com.zendalia.deviceinfo.ui

data class CustomerCategory(
    val categoryId: String,
    val name: String,
    val isDefault: Boolean = false,
    val description: String = "",
    val responsibleNames: List<String> = emptyList(),
    val hasPartialResponsibility: Boolean = false
) {
    init {
        require(categoryId.isNotBlank()) { "客户分类编号不能为空" }
        require(name.isNotBlank()) { "客户分类名称不能为空" }
    }
}
