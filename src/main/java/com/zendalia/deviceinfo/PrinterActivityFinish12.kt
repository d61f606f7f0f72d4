/*
 * Exposes PrinterActivity's finish method as a function reference private to this file.
 */
package com.zendalia.deviceinfo

private val PrinterActivity.finish12Handler
    get() = this::finish
