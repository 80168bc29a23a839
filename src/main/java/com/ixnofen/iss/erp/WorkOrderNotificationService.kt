/*
 * Runs as a foreground service that polls a work-order endpoint every 15 seconds and posts a loud
 * notification when the newest order assigned to the user changes. onCreate builds an IO coroutine
 * scope, registers a loud order channel and a silent status channel, and enters the foreground
 * with the status notification. onStartCommand rebuilds the scope if needed and restarts the
 * polling loop, which calls checkForNewWorkOrders and then waits. Each poll reads the WebView
 * session cookie on the main thread, skips the request when that cookie is absent, fetches the
 * single newest order and compares its id with lastCheckedOrderId. onDestroy sets isDestroyed,
 * which the loop and each stage of a poll check, then cancels the job and the scope.
 */
package com.ixnofen.iss.erp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WorkOrderNotificationService : Service() {

    private val TAG = "WorkOrderNotificationService"
    /**
     * Id of the newest order seen by an earlier poll; null until the first poll that returns a
     * usable id, so that first result is stored without a notification. Volatile because the
     * polling coroutine writes it from an IO thread.
     */
    @Volatile
    private var lastCheckedOrderId: Int? = null
    /**
     * Set in onDestroy and read by the loop and by every stage of a poll, so a poll already in
     * progress stops at its next check; onStartCommand clears it when it rebuilds the scope.
     */
    @Volatile
    private var isDestroyed: Boolean = false
    /**
     * A failed poll waits the same interval before the next try, so a lasting error is logged at
     * most once per 15 seconds plus the request time.
     */
    private val CHECK_INTERVAL = 15_000L // 15 saniye
    private var serviceJob: Job? = null
    private var serviceScope: CoroutineScope? = null
    /**
     * Value passed to setNumber on order notifications; it starts at 0 for each service instance
     * and is only incremented here, so the first order notification carries 1 and the second 2.
     */
    private val unreadNotificationCount = AtomicInteger(0)

    companion object {
        private const val CHANNEL_ID = "work_order_notifications"
        private const val CHANNEL_NAME = "İş Emri Bildirimleri"
        private const val STATUS_CHANNEL_ID = "work_order_service"
        // Id of the ongoing foreground notification; order notifications use the tag "work_order",
        // so an order whose id happens to be 1001 still doesn't replace it.
        private const val NOTIFICATION_ID = 1001
    }

    override fun onCreate() {
        super.onCreate()
        isDestroyed = false
        // SupervisorJob keeps one failed child from cancelling the whole scope, and the IO
        // dispatcher suits the blocking network calls made in the loop.
        serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob() + CoroutineName("WorkOrderService"))
        // The channels have to exist before startForeground on Android 8 and later, because the
        // status notification targets STATUS_CHANNEL_ID.
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, createNotification("İş emri kontrolü aktif", "Arka planda çalışıyor..."))
        Log.d(TAG, "Service onCreate - Scope oluşturuldu")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Service başlatıldı - flags: $flags, startId: $startId")
        
        // Service tekrar başlatılırsa scope'u yeniden oluştur (eğer destroy edilmişse)
        if (serviceScope == null || isDestroyed) {
            isDestroyed = false
            serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob() + CoroutineName("WorkOrderService"))
            Log.d(TAG, "Service scope yeniden oluşturuldu")
        }
        // Runs on every start command; startPeriodicCheck cancels the earlier job first, so
        // repeated starts don't stack several polling loops.
        startPeriodicCheck()
        return START_STICKY // Service sistem tarafından öldürülürse yeniden başlat
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        isDestroyed = true
        Log.d(TAG, "Service onDestroy çağrıldı - cleanup başlatılıyor")
        
        // Job'u güvenli şekilde iptal et
        serviceJob?.cancel()
        serviceJob = null
        
        // Scope'u güvenli şekilde temizle
        serviceScope?.let { scope ->
            try {
                // Cancelling the scope also cancels any coroutine launched in it, including a poll
                // suspended on the main-thread cookie read.
                scope.cancel()
                Log.d(TAG, "Service scope iptal edildi")
            } catch (e: Exception) {
                Log.e(TAG, "Scope iptal hatası: ${e.message}", e)
            }
        }
        serviceScope = null
        
        Log.d(TAG, "Service durduruldu - cleanup tamamlandı")
    }

    /**
     * Task kaldırıldığında tetiklenir; servis durdurulmaz, yalnızca loglanır.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d(TAG, "Uygulama task'ı kaldırıldı, service devam ediyor")
        // Burada servisi durdurmuyoruz, böylece ön planda uygulama yokken de çalışmaya devam eder
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Points at the raw resource named beep in this app's own package.
            val soundUri = Uri.parse("android.resource://${packageName}/raw/beep")
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Yeni iş emri bildirimleri"
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // On Android 8 and later the channel's sound and vibration govern what is played,
                // so these settings matter more than those passed to each notification builder.
                setSound(
                    soundUri,
                    android.media.AudioAttributes.Builder()
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                        .setFlags(android.media.AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .build()
                )
                // Read as off-on timings in milliseconds: wait 0, vibrate 500, pause 200, vibrate
                // 500.
                vibrationPattern = longArrayOf(0, 500, 200, 500)
            }
            val notificationManager = getSystemService(NotificationManager::class.java)
            // Once a channel exists, a repeat call with the same id doesn't change its sound or
            // importance, so later onCreate calls leave these settings as first created.
            notificationManager.createNotificationChannel(channel)
            // The ongoing status notification has its own silent channel, so starting the service makes no sound.
            notificationManager.createNotificationChannel(
                NotificationChannel(STATUS_CHANNEL_ID, "İş Emri Servisi", NotificationManager.IMPORTANCE_LOW)
            )
            Log.d(TAG, "Bildirim kanalı oluşturuldu: $CHANNEL_ID, Ses: $soundUri")
        }
    }

    private fun createNotification(title: String, content: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 is used for the status intent; order notifications use the order id, so
        // the two don't share a PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, STATUS_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(false)
            .build()
    }

    private fun startPeriodicCheck() {
        // Önce scope'un geçerli olduğundan emin ol
        val scope = serviceScope
        // Reads the scope into a local once, so a concurrent onDestroy nulling the field can't
        // leave a null scope between the check and launch.
        if (scope == null || isDestroyed) {
            Log.w(TAG, "Service scope mevcut değil veya destroy edilmiş - periodic check başlatılamıyor")
            return
        }
        
        // Eğer önceki job varsa iptal et
        serviceJob?.cancel()
        
        // Each pass polls and then waits; an ordinary exception is logged and followed by the same
        // wait, so one bad poll never ends the loop, while cancellation is rethrown to the outer
        // catch, which logs it and ends the coroutine.
        serviceJob = scope.launch {
            try {
                while (isActive && !isDestroyed) {
                    try {
                        checkForNewWorkOrders()
                        delay(CHECK_INTERVAL)
                    } catch (e: java.util.concurrent.CancellationException) {
                        Log.d(TAG, "Periodic check iptal edildi")
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "Kontrol hatası: ${e.message}", e)
                        // Skips the wait once destroyed, so the loop condition is tested again at
                        // once and the coroutine exits.
                        if (!isDestroyed) {
                            delay(CHECK_INTERVAL)
                        }
                    }
                }
            } catch (e: java.util.concurrent.CancellationException) {
                Log.d(TAG, "Service job iptal edildi")
            } catch (e: Exception) {
                Log.e(TAG, "Periodic check kritik hatası: ${e.message}", e)
            }
        }
        Log.d(TAG, "Periodic check başlatıldı")
    }

    private suspend fun checkForNewWorkOrders() {
        // Service destroy edilmiş mi kontrol et
        if (isDestroyed) {
            Log.d(TAG, "Service destroy edilmiş - kontrol atlanıyor")
            return
        }
        
        withContext(Dispatchers.IO) {
            var connection: HttpsURLConnection? = null
            try {
                // Asks for one item sorted newest first and limited to orders assigned to the
                // caller, so items[0] is the latest assigned order.
                val apiUrl = "https://portal.example/api/v1/work-orders?page_size=1&sort_by=created_at&order=desc&filter_type=assigned_to_me"
                Log.d(TAG, "API kontrolü başlatılıyor: $apiUrl")
                
                val url = URL(apiUrl)
                connection = url.openConnection() as HttpsURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                // With 10 s for connect and 10 s for read, one poll can block up to about 20 s on
                // top of the 15 s wait.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                
                // CookieManager erişimi Main thread'de yapılmalı
                // Service context'ten cookie almak için CookieManager kullan
                try {
                    // Reads from the WebView cookie store, so polling relies on a session the user
                    // opened in the app's WebView.
                    val cookies = withContext(Dispatchers.Main) {
                        try {
                            CookieManager.getInstance().apply {
                                setAcceptCookie(true)
                            }.getCookie("https://portal.example")
                        } catch (e: Exception) {
                            Log.w(TAG, "Cookie okuma hatası (main thread): ${e.message}")
                            null
                        }
                    }
                    
                    // The request is sent only when the cookie string contains the session cookie
                    // name; otherwise the poll ends with no network call and lastCheckedOrderId
                    // unchanged.
                    if (cookies != null && cookies.isNotEmpty() && cookies.contains("ixnofen_session=")) {
                        connection.setRequestProperty("Cookie", cookies)
                        Log.d(TAG, "Cookie gönderildi (uzunluk: ${cookies.length})")
                    } else {
                        // Cookie yoksa API isteği yapmaya gerek yok - kullanıcı henüz giriş yapmamış
                        Log.d(TAG, "Cookie bulunamadı veya geçersiz - kullanıcı henüz giriş yapmamış olabilir")
                        connection.disconnect()
                        // Leaves only the withContext block; the finally below still runs.
                        return@withContext
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Cookie okuma hatası: ${e.message}")
                    connection?.disconnect()
                    return@withContext
                }
                
                // Service hala aktif mi kontrol et (connection açmadan önce)
                if (isDestroyed) {
                    // Last exit before responseCode, the call that actually connects.
                    connection?.disconnect()
                    return@withContext
                }
                
                val responseCode = connection.responseCode
                Log.d(TAG, "API yanıt kodu: $responseCode")
                
                when (responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                    // Reads the whole body into memory; one item is requested, so the body stays
                    // small.
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                        Log.d(TAG, "API yanıt alındı, uzunluk: ${response.length}")
                    
                        // Service hala aktif mi kontrol et
                        if (isDestroyed) {
                            connection.disconnect()
                            return@withContext
                        }
                    
                    val jsonResponse = JSONObject(response)
                    // A missing items key yields null and the empty branch; a body that is not a
                    // JSON object throws and ends in the general catch below.
                    val items = jsonResponse.optJSONArray("items")
                        Log.d(TAG, "İş emri sayısı: ${items?.length() ?: 0}")
                    
                    if (items != null && items.length() > 0) {
                        val latestOrder = items.getJSONObject(0)
                        // -1 marks a missing id and is never stored or notified.
                        val currentOrderId = latestOrder.optInt("id", -1)
                        // Falls back to the id with a hash, so an order with id 42 and no number
                        // shows as #42.
                        val orderNumber = latestOrder.optString("order_number", "#$currentOrderId")
                        val orderTitle = latestOrder.optString("title", "Yeni İş Emri")
                            
                            Log.d(TAG, "En son iş emri: ID=$currentOrderId, Number=$orderNumber, Title=$orderTitle")
                        
                            // Any id different from the stored one counts as new, lower ids
                            // included; e.g. stored 40, poll returns 41: notify and store 41; the
                            // next poll returns 41 again: nothing happens. If two orders arrive
                            // between polls, only the newer one is notified.
                            if (currentOrderId != -1 && !isDestroyed) {
                            // Yeni iş emri var mı kontrol et
                            if (lastCheckedOrderId == null) {
                                // İlk kontrol - sadece kaydet
                                lastCheckedOrderId = currentOrderId
                                    Log.d(TAG, "İlk kontrol - Order ID: $currentOrderId kaydedildi")
                                } else if (currentOrderId != lastCheckedOrderId) {
                                    // Yeni iş emri tespit edildi
                                    Log.d(TAG, "YENİ İŞ EMRİ BULUNDU! Eski ID: $lastCheckedOrderId, Yeni ID: $currentOrderId")
                                    if (!isDestroyed) {
                                showNewOrderNotification(currentOrderId, orderNumber, orderTitle)
                                    }
                                    // Stored even when showNewOrderNotification returned early for
                                    // lack of permission, so that order is not offered again.
                                    lastCheckedOrderId = currentOrderId
                                } else {
                                    Log.d(TAG, "Yeni iş emri yok - Aynı ID: $currentOrderId")
                                }
                            }
                        } else {
                            Log.d(TAG, "İş emri bulunamadı (items boş)")
                        }
                    }
                    // Only logged; lastCheckedOrderId stays as it was and polling goes on, so it
                    // resumes once the cookie is valid again.
                    HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> {
                        // Authentication hatası - kullanıcı oturum açmamış veya oturum süresi dolmuş
                        Log.d(TAG, "Authentication hatası - kullanıcı oturum açmamış veya oturum süresi dolmuş")
                    }
                    else -> {
                        val errorResponse = try {
                            // errorStream can be null for some failures, in which case a fixed
                            // placeholder text is logged instead.
                            connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "Yanıt yok"
                        } catch (e: Exception) {
                            "Hata okunamadı: ${e.message}"
                        }
                        Log.w(TAG, "API hatası - Kod: $responseCode, Yanıt: $errorResponse")
                    }
                }
                connection.disconnect()
            } catch (e: java.util.concurrent.CancellationException) {
                Log.d(TAG, "API kontrolü iptal edildi")
                connection?.disconnect()
                // Rethrown so cancellation reaches the polling loop and ends it instead of being
                // logged as an ordinary error.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "İş emri kontrolü hatası: ${e.message}", e)
                connection?.disconnect()
            } finally {
                try {
                    // Runs on every way out of the block, including the early returns, so each
                    // path ends with the connection closed.
                    connection?.disconnect()
                } catch (e: Exception) {
                    Log.w(TAG, "Connection cleanup hatası: ${e.message}")
                }
            }
        }
    }

    private fun showNewOrderNotification(orderId: Int, orderNumber: String, orderTitle: String) {
        Log.d(TAG, "Bildirim gösteriliyor: Order ID=$orderId, Number=$orderNumber")
        
        // The orderId and action extras carry the order to MainActivity when the notification is
        // tapped.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("orderId", orderId)
            putExtra("action", "open_order")
        }
        
        // Using the order id as request code gives each order its own PendingIntent, so
        // FLAG_UPDATE_CURRENT doesn't overwrite the extras of an earlier order's notification.
        val pendingIntent = PendingIntent.getActivity(
            this,
            orderId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Özel ses URI'si
        val soundUri = try {
            // Same raw resource as the channel sound; it matters mostly below Android 8, where the
            // notification's own sound is used.
            Uri.parse("android.resource://${packageName}/raw/beep")
        } catch (e: Exception) {
            Log.w(TAG, "Ses dosyası URI oluşturulamadı, varsayılan ses kullanılacak: ${e.message}")
            // Fallback: sistem varsayılan bildirim sesi
            Settings.System.DEFAULT_NOTIFICATION_URI
        }
        Log.d(TAG, "Ses URI: $soundUri")

        // Badge sayısını artır
        val badgeCount = unreadNotificationCount.incrementAndGet()

        // Goes to the loud CHANNEL_ID channel, unlike the status notification built by
        // createNotification.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Yeni İş Emri Atandı")
            .setContentText("$orderNumber: $orderTitle")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 500, 200, 500))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$orderNumber: $orderTitle"))
            // Badge sayısını ayarla (Android otomatik olarak badge'i gösterir eğer channel'da setShowBadge(true) ise)
            .setNumber(badgeCount)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setOnlyAlertOnce(false) // Her bildirimde ses çal
            .build()

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        
        // Bildirim iznini kontrol et (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The check comes after incrementAndGet, so a denied permission still raises the count
            // used for later notifications.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) 
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Bildirim izni yok!")
                return
            }
        }
        
        // The order id is also the notification id, so each new order gets its own notification
        // and a repeated id replaces the earlier one. The tag keeps it apart from the status notification.
        notificationManager.notify("work_order", orderId, notification)
        Log.d(TAG, "Bildirim gösterildi - Notification ID: $orderId, Badge: $badgeCount, Ses: $soundUri")
    }
}
