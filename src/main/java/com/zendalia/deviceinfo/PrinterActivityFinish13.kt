/*
 * Exposes PrinterActivity's finish method as a function reference private to this file.
 */
package com.zendalia.deviceinfo

private val PrinterActivity.finish13Handler
    get() = this::finish
