/*
 * Declares a FileProvider subclass that adds no behaviour of its own.
 */
package com.zendalia.deviceinfo

import androidx.core.content.FileProvider

class SoftwareUpdateFileProvider : FileProvider()
