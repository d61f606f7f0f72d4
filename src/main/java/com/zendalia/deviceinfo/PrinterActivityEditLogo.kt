/*
 * Exposes PrinterActivity's editLogo method as a function reference private to this file.
 */
package com.zendalia.deviceinfo

private val PrinterActivity.editLogoHandler
    get() = this::editLogo
