/*
 * Parses one to seven digits into a count, or returns null unless it falls within 1..maximum.
 */
package com.zendalia.deviceinfo.ui

internal fun parsePurchaseReleasedEmptyBoxes(value:String,maximum:Int):Int?{if(maximum < 1 || !value.matches(Regex("^\\d{1,7}$")))return null;val parsed=value.toIntOrNull()?:return null;return parsed.takeIf{it in 1..maximum}}
