/*
 * Loads each AuthAgreementKind's agreement from the app resources, checking that at least one
 * paragraph is a heading and that the title string is not blank. With application set to the plain
 * Application in Config, the app's own Application class stays out of the test.
 */
package com.zendalia.deviceinfo.ui

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthAgreementDocumentTest {
    @Test
    fun bothAgreementsLoadFromTheAppResourcesWithHeadings() = runBlocking {
        val resources = RuntimeEnvironment.getApplication().resources
        for (kind in AuthAgreementKind.values()) {
            val document = loadAuthAgreement(resources, kind)
            assertTrue(document.paragraphs.any(::isAuthAgreementHeading))
            assertTrue(resources.getString(kind.titleRes).isNotBlank())
        }
    }
}
