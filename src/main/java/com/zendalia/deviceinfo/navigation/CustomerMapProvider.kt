/*
 * Declaration order sets ranking through ordinal; a null packageName (GENERIC, WEB) leaves intents
 * unrestricted.
 */
package com.zendalia.deviceinfo.navigation

enum class CustomerMapProvider(val packageName: String?) {
    AMAP("com.autonavi.minimap"),
    BAIDU("com.baidu.BaiduMap"),
    TENCENT("com.tencent.map"),
    GOOGLE("com.google.android.apps.maps"),
    GENERIC(null),
    WEB(null),
}
