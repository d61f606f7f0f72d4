/*
 * A separate FileProvider subclass, so it can be registered under its own authority.
 */
package com.zendalia.deviceinfo.ui

import androidx.core.content.FileProvider

class InvitationShareFileProvider : FileProvider()
