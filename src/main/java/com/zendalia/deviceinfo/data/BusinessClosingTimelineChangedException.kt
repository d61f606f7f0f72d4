/*
 * An IllegalStateException with a fixed message, so existing handlers for that type also catch it.
 */
package com.zendalia.deviceinfo.data

class BusinessClosingTimelineChangedException :
    IllegalStateException("营业或日期已变化，请刷新重新核对")
