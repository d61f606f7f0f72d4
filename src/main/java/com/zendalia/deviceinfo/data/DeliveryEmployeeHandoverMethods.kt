/*
 * Normalizes an employee's receipt methods for handover display. System types get fixed keys and
 * names, and entries sharing type and key are merged with their amounts summed. Custom methods
 * whose names clash get a type label and, where needed, a number, so each displayed name is
 * unique.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

internal fun List<DeliveryEmployeeReceiptData>.normalizedHandoverMethods(): List<DeliveryEmployeeReceiptData> {
    val systemNames = mapOf(
        "CASH" to "现金",
        "WECHAT" to "微信",
        "ALIPAY" to "支付宝",
        "OTHER" to "其他"
    )
    // 类型与标识相同的方式合并为一条，金额叠加，保持原有顺序。
    val merged = linkedMapOf<String, DeliveryEmployeeReceiptData>()
    forEach { method ->
        require(method.amount >= BigDecimal.ZERO)
        // System types replace methodKey with methodType, so all CASH entries merge whatever their
        // original key.
        val normalized = systemNames[method.methodType]?.let { systemName ->
            method.copy(methodKey = method.methodType, methodName = systemName)
        } ?: method
        // displayName 可合法重复，必须用后端方式标识参与合并键，避免叠加不同方式的金额。
        val mergeKey = "${normalized.methodType}:${normalized.methodKey}"
        val current = merged[mergeKey]
        merged[mergeKey] = if (current == null) normalized else current.copy(amount = current.amount + normalized.amount)
    }
    val values = merged.values.toList()
    val sameNameCounts = values.groupingBy { it.methodName }.eachCount()
    val typedNameCounts = values.groupingBy { "${it.methodName}:${it.methodType}" }.eachCount()
    // These are names held by exactly one entry. Suffixed names must avoid them even when that
    // entry comes later in the list.
    val singleTypedNames = values.filter { sameNameCounts[it.methodName] == 1 }.map { it.methodName }.toSet()
    // Seeded with system names, so a custom method named like a system one always gets a suffix.
    val reservedNames = values
        .filter { it.methodType in systemNames }
        .map { it.methodName }
        .toMutableSet()
    val duplicateIndex = mutableMapOf<String, Int>()
    return values.map { method ->
        if (method.methodType in systemNames) return@map method
        // 名称重复或与已占用名称冲突时，加上类型说明和编号。
        val needsSuffix = sameNameCounts[method.methodName] != 1 || method.methodName in reservedNames
        if (!needsSuffix) {
            reservedNames.add(method.methodName)
            return@map method
        }

        val kind = when (method.methodType) {
            "TEXT" -> "自定义账户"
            "CUSTOM_QR" -> "自定义收款码"
            else -> "独立方式"
        }
        val typedKey = "${method.methodName}:${method.methodType}"
        val index = (duplicateIndex[typedKey] ?: 0) + 1
        // Example: two TEXT methods named "A" have a typed count of 2 and become "A（自定义账户1）" and
        // "A（自定义账户2）". If one is TEXT and the other is CUSTOM_QR, each typed count is 1, and they
        // get the label without a number.
        val baseUnique = if (typedNameCounts.getValue(typedKey) > 1) "${method.methodName}（$kind$index）" else "${method.methodName}（$kind）"
        var uniqueName = baseUnique
        var collisionIndex = index
        // 跳过已占用的名称以及其它唯一名称，直到编号不冲突。
        while (uniqueName in reservedNames || uniqueName in singleTypedNames) {
            collisionIndex += 1
            uniqueName = "${method.methodName}（$kind$collisionIndex）"
        }
        duplicateIndex[typedKey] = collisionIndex
        reservedNames.add(uniqueName)
        method.copy(methodName = uniqueName)
    }
}
