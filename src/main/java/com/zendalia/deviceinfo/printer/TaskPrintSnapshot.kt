/*
 * Extension helpers that read typed values out of preview JSON for printing, failing with a
 * readable error when a required object, array, amount or count is absent or malformed.
 */
package com.zendalia.deviceinfo.printer

import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

fun obj(value: JsonObject, key: String) = value[key] as? JsonObject ?: error("打印数据缺少$key，请更新服务端后重试")
fun arr(value: JsonObject, key: String) = (value[key] as? JsonArray ?: error("打印数据缺少$key")).map { it.jsonObject }
/**
 * A missing key, a non-primitive or a JSON null gives an empty string, which the numeric readers
 * reject.
 */
fun str(value: JsonObject, key: String) = (value[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
fun decimal(value: JsonObject, key: String) = (str(value, key).toBigDecimalOrNull() ?: error("打印金额不完整：$key"))
    .also { require(it.scale() <= 8 && it.precision() <= 20) }
fun num(value: JsonObject, key: String, signed: Boolean = false) = (str(value, key).toLongOrNull() ?: error("打印数量不完整：$key"))
    .also { require(signed || it >= 0) }
/**
 * Rounds half up to two places, so 2.345 becomes 2.35.
 */
fun money(value: BigDecimal) = value.setScale(2, RoundingMode.HALF_UP).toPlainString()
fun money(value: JsonObject, key: String) = money(decimal(value, key))
