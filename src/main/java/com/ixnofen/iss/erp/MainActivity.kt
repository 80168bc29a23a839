/*
 * Builds a JavaScript-enabled WebView as the whole screen and loads either the portal home or one
 * work order, depending on the launching intent. It then asks for notification permission on
 * Android 13 and later, and starts WorkOrderNotificationService as a foreground service in the
 * same call, without waiting for the answer.
 */
package com.ixnofen.iss.erp

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat

/**
 * Uygulamanın girişi: portalı WebView'da gösterir (oturum çerezi burada oluşur), bildirim izni
 * ister ve iş emri servisini başlatır. Bildirimden "open_order" ile açılırsa o iş emrini gösterir.
 */
class MainActivity : Activity() {

    companion object {
        private const val PORTAL_URL = "https://portal.example"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            // Bağlantılar harici tarayıcıda değil, bu WebView'da açılır
            webViewClient = WebViewClient()
        }
        setContentView(webView)

        if (intent.getStringExtra("action") == "open_order") {
            webView.loadUrl("$PORTAL_URL/work-orders/${intent.getIntExtra("orderId", -1)}")
        } else {
            webView.loadUrl(PORTAL_URL)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        // ContextCompat calls startForegroundService on API 26 and later and startService before,
        // so the service must call startForeground itself.
        ContextCompat.startForegroundService(this, Intent(this, WorkOrderNotificationService::class.java))
    }
}
