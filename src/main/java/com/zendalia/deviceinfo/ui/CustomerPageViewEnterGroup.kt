/*
 * Forwards a directory section and a string to the page's enterGroup.
 */
package com.zendalia.deviceinfo.ui

internal class CustomerPageViewEnterGroup(private val receiver: CustomerPageView) : (CustomerDirectorySection, String) -> Unit by receiver::enterGroup
