/*
 * Tests WorkOrderNotificationService under Robolectric against a PortalStub whose data file each
 * test rewrites. Every test starts with one order for "ayse", who is signed in through the "s1"
 * session cookie, and with notification permission granted. A further check is triggered with
 * another startCommand, and results are awaited through the service's log messages while the main
 * looper is pumped. After each test, every started service is destroyed and the stub closed.
 */
package com.ixnofen.iss.erp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import com.ixnofen.iss.erp.stubs.PortalStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WorkOrderNotificationServiceTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Collects every started controller so tearDown can destroy them; otherwise a service could
     * keep polling into the next test.
     */
    private val services = mutableListOf<ServiceController<WorkOrderNotificationService>>()
    private lateinit var data: java.io.File
    private lateinit var portal: PortalStub

    @Before
    fun setUp() {
        data = tmp.newFile("portal.json")
        // The stub rereads this file on every request, so later writeOrders calls change its
        // answers without a restart.
        writeOrders(order(1, "2026-12-01"))
        portal = PortalStub(data)
        login("s1")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        portal.close()
    }

    private fun login(session: String) =
        CookieManager.getInstance().setCookie("https://portal.example", "ixnofen_session=$session")

    /**
     * created_at values are ISO date strings, which sort in date order as plain strings, and the
     * stub sorts by created_at by default.
     */
    private fun order(id: Int, createdAt: String, user: String = "ayse") = JSONObject()
        .put("id", id).put("order_number", "IE-$id").put("title", "İş $id").put("assigned_to", user).put("created_at", createdAt)

    /**
     * Only session "s1" maps to a user. Any other cookie value, such as "expired", gets a 401 from
     * the stub.
     */
    private fun writeOrders(vararg orders: JSONObject) = data.writeText(
        JSONObject().put("sessions", JSONObject().put("s1", "ayse")).put("work_orders", JSONArray(orders.toList())).toString()
    )

    private fun startService() =
        Robolectric.buildService(WorkOrderNotificationService::class.java).create().startCommand(0, 1).also { services += it }

    /** Runs the main looper, as the service's cookie read needs, until the service has logged [text] [times] times. */
    private fun awaitLog(text: String, times: Int = 1, timeoutMs: Long = 10_000) {
        val end = System.currentTimeMillis() + timeoutMs
        // Counts every log entry of the service's tag that contains text. Because entries
        // accumulate over a test, times=2 waits for a second occurrence.
        while (ShadowLog.getLogsForTag("WorkOrderNotificationService").count { text in it.msg } < times) {
            check(System.currentTimeMillis() < end) { "the service did not log \"$text\" $times time(s)" }
            idleFor(20)
        }
    }

    private fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // The do-while idles at least once, even for very short ms.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * allNotifications also holds the foreground status notification; the title filter keeps only
     * new-order ones.
     */
    private fun newOrderNotifications() = shadowOf(notificationManager).allNotifications
        .filter { it.extras.getString(Notification.EXTRA_TITLE) == "Yeni İş Emri Atandı" }

    @Test
    fun createShowsChannelAndForegroundStatus() {
        // Only create() runs, so these checks need no poll.
        val service = Robolectric.buildService(WorkOrderNotificationService::class.java).create().also { services += it }.get()

        val channel = notificationManager.getNotificationChannel("work_order_notifications")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(Uri.parse("android.resource://com.ixnofen.iss.erp/raw/beep"), channel.sound)
        // getIdentifier returns 0 when no such resource exists, so this proves the raw "beep" that
        // the channel's sound URI names is packaged.
        assertNotEquals(0, app.resources.getIdentifier("beep", "raw", app.packageName))
        val status = shadowOf(service).lastForegroundNotification
        assertEquals("İş emri kontrolü aktif", status.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(NotificationManager.IMPORTANCE_LOW, notificationManager.getNotificationChannel(status.channelId).importance)
        assertEquals(MainActivity::class.java.name, shadowOf(status.contentIntent).savedIntent.component!!.className)
        // Called directly with a null intent, onStartCommand must still return START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
    }

    @Test
    fun notifiesOncePerNewlyAssignedOrder() {
        writeOrders(order(1, "2026-12-01"), order(9, "2026-12-02", user = "mehmet"))
        val controller = startService()
        // The first check only remembers ayse's newest order (1) and posts nothing. Order 9
        // belongs to mehmet, so the stub never returns it.
        awaitLog("İlk kontrol - Order ID: 1")
        assertTrue(newOrderNotifications().isEmpty())

        // Order 2, created 2026-12-03, is now ayse's newest; order 10 is mehmet's. The
        // notification is posted under tag "work_order" with the order id 2 as its id.
        writeOrders(order(1, "2026-12-01"), order(2, "2026-12-03"), order(10, "2026-12-04", user = "mehmet"))
        controller.startCommand(0, 2)
        awaitLog("Bildirim gösterildi")
        val first = shadowOf(notificationManager).getNotification("work_order", 2)
        assertEquals("IE-2: İş 2", first.extras.getString(Notification.EXTRA_TEXT))
        // number counts the new-order notifications shown so far: 1 here, 2 after the next one.
        assertEquals(1, first.number)
        val tap = shadowOf(first.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(2, tap.getIntExtra("orderId", -1))
        assertEquals("open_order", tap.getStringExtra("action"))

        // Without order_number and title; then a newest item without an id, which is skipped.
        writeOrders(order(2, "2026-12-03"), JSONObject().put("id", 3).put("assigned_to", "ayse").put("created_at", "2026-12-05"))
        // Order 3 (2026-12-05) is newest and lacks order_number and title, so its text falls back
        // to "#3: Yeni İş Emri".
        controller.startCommand(0, 3)
        awaitLog("Bildirim gösterildi", 2)
        val second = shadowOf(notificationManager).getNotification("work_order", 3)
        assertEquals("#3: Yeni İş Emri", second.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(2, second.number)

        // The newest item has no id; the service logs ID=-1 and posts nothing, so the count stays
        // at 2.
        writeOrders(order(3, "2026-12-05"), JSONObject().put("assigned_to", "ayse").put("created_at", "2026-12-06"))
        controller.startCommand(0, 4)
        awaitLog("ID=-1")
        assertEquals(2, newOrderNotifications().size)
    }

    @Test
    fun noSessionCookieSendsNoRequest() {
        // With an empty cookie jar the service must never reach the stub, which the request count
        // of 0 confirms.
        CookieManager.getInstance().removeAllCookies(null)
        startService()
        awaitLog("Cookie bulunamadı")
        assertEquals(0, portal.requests.get())
    }

    @Test
    fun unauthorizedKeepsTheRememberedOrder() {
        val controller = startService()
        awaitLog("İlk kontrol")

        // "expired" is not in the data file's sessions, so the stub answers 401.
        login("expired")
        controller.startCommand(0, 2)
        awaitLog("Authentication hatası")

        login("s1")
        controller.startCommand(0, 3)
        // After signing in again, the newest order is still 1 and is reported as the same ID, so
        // the 401 did not clear the remembered order.
        awaitLog("Yeni iş emri yok - Aynı ID: 1")
        assertTrue(newOrderNotifications().isEmpty())
    }

    @Test
    fun withoutPermissionNothingIsPostedAndTheOrderIsNotReportedLater() {
        // Order 2 is found while permission is denied. After permission is granted the next check
        // reports the same ID 2, so order 2 counts as seen and is never notified.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = startService()
        awaitLog("İlk kontrol")
        writeOrders(order(1, "2026-12-01"), order(2, "2026-12-02"))
        controller.startCommand(0, 2)
        awaitLog("Bildirim izni yok!")

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller.startCommand(0, 3)
        awaitLog("Yeni iş emri yok - Aynı ID: 2")
        assertTrue(newOrderNotifications().isEmpty())
    }

    @Test
    fun failedPollIsLoggedAndPollingGoesOn() {
        // Stopping the server makes the service's first poll fail.
        portal.close()
        startService()
        awaitLog("İş emri kontrolü hatası")

        // A new stub on the same port, with no further startCommand: the service must poll again
        // on its own within 20 s.
        portal = PortalStub(data)
        awaitLog("İlk kontrol", timeoutMs = 20_000)
    }

    @Test
    fun removingTheTaskKeepsPollingAndDestroyStopsIt() {
        val controller = startService()
        awaitLog("API yanıt kodu")
        // onTaskRemoved is called directly; a second response within 20 s shows polling goes on.
        controller.get().onTaskRemoved(null)
        awaitLog("API yanıt kodu", times = 2, timeoutMs = 20_000)

        controller.destroy()
        // Over 16 s of idling after destroy, the request count must stay unchanged.
        val seen = portal.requests.get()
        idleFor(16_000)
        assertEquals(seen, portal.requests.get())
    }
}
