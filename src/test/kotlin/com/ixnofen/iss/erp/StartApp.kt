/*
 * Runs the app by hand against PortalStub. It seeds the session cookie, launches MainActivity,
 * grants whatever it asked for and starts the service from the intent the activity issued. For
 * start.seconds it then pumps the main looper and prints each new service log line and
 * notification. Finally it taps the newest new-order notification and prints the URL the reopened
 * activity loads.
 */
package com.ixnofen.iss.erp

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import com.ixnofen.iss.erp.stubs.PortalStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start (see README): the app under Robolectric against the portal stand-in, as a user runs it.
 * Not in the test suite; run with -Dtest=StartApp. Properties: portal.data, portal.session, start.seconds.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // use() stops the stub's server when run ends, including when an exception is thrown.
        PortalStub(File(System.getProperty("portal.data", "stubs/sample-data.json"))).use {
            // What the user's login in the WebView leaves in the cookie jar.
            CookieManager.getInstance().setCookie(
                "https://portal.example", "ixnofen_session=" + System.getProperty("portal.session", "ornek-oturum")
            )
            val launcher = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
            println("Portal: ${loadedUrl(launcher)}")
            // Grants exactly the permissions the launcher requested, so the service may post
            // notifications.
            shadowOf(app).grantPermissions(*shadowOf(launcher).lastRequestedPermission.requestedPermissions)
            // startCommand(0, 1) delivers onStartCommand with flags 0 and startId 1 to the created
            // service.
            val service = Robolectric.buildService(WorkOrderNotificationService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)

            val notificationManager = app.getSystemService(NotificationManager::class.java)!!
            val printed = mutableSetOf<Notification>()
            var logLines = 0
            // With the default start.seconds of 60, the loop runs for 60,000 ms.
            val end = System.currentTimeMillis() + 1000 * System.getProperty("start.seconds", "60").toLong()
            while (System.currentTimeMillis() < end) {
                // Runs whatever has been posted to the main looper, so work the service hands to
                // it proceeds between the 50 ms sleeps.
                shadowOf(Looper.getMainLooper()).idle()
                val logs = ShadowLog.getLogsForTag("WorkOrderNotificationService")
                // Logs accumulate, so logLines skips the entries already printed and each line
                // prints once.
                logs.drop(logLines).forEach { println("log: ${it.msg}") }
                logLines = logs.size
                // Set.add returns true only for a Notification not already in the set, so each one
                // is printed once.
                notificationManager.activeNotifications.filter { printed.add(it.notification) }.forEach {
                    val extras = it.notification.extras
                    println("Bildirim ${it.id}: ${extras.getString(Notification.EXTRA_TITLE)} | ${extras.getString(Notification.EXTRA_TEXT)}")
                }
                Thread.sleep(50)
            }

            // Of the new-order notifications still active, the one with the latest postTime wins.
            // If none exists, nothing is tapped.
            val newest = notificationManager.activeNotifications
                .filter { it.notification.extras.getString(Notification.EXTRA_TITLE) == "Yeni İş Emri Atandı" }
                .maxByOrNull { it.postTime }
            if (newest == null) {
                println("Yeni iş emri bildirimi yok")
            } else {
                // Fires the notification's PendingIntent. Robolectric records the resulting
                // activity intent, which nextStartedActivity hands to a fresh MainActivity.
                newest.notification.contentIntent.send()
                val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
                println("Bildirim ${newest.id} açıldı: ${loadedUrl(opened)}")
            }
            // Destroys the service before use() closes the stub.
            service.destroy()
        }
    }

    private fun loadedUrl(activity: MainActivity) =
        shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl
}
