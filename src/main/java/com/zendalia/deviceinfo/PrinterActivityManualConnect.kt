/*
 * Exposes PrinterActivity's connect method as a function reference private to this file.
 */
package com.zendalia.deviceinfo

private val PrinterActivity.manualConnectHandler
    get() = this::connect
