/*
 * Robolectric tests of MainActivity's start-up. They cover the URL it loads for a plain launch and
 * for an "open_order" intent, the JavaScript setting, the permission request and the service
 * start.
 */
package com.ixnofen.iss.erp

import android.Manifest
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the activity through create, start and resume. The cast relies on
     * MainActivity's WebView being the only child of the content frame.
     */
    private fun webViewOf(intent: Intent): WebView {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    @Test
    fun launcherShowsPortalAsksForNotificationsAndStartsService() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val webView = webViewOf(launch)

        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("https://portal.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // MainActivity requests this permission only on SDK 33 or later, so this assertion holds
        // only when the test runs at such a level.
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(webView.context as MainActivity).lastRequestedPermission.requestedPermissions
        )
        // nextStartedService returns the intent MainActivity passed to startForegroundService.
        assertEquals(WorkOrderNotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun openOrderIntentShowsThatOrder() {
        // Both extras are needed: without action "open_order", MainActivity ignores orderId and
        // loads the portal home.
        val intent = Intent(app, MainActivity::class.java).putExtra("orderId", 42).putExtra("action", "open_order")

        assertEquals("https://portal.example/work-orders/42", shadowOf(webViewOf(intent)).lastLoadedUrl)
    }
}
