// Stand-in for the company portal's work-order API (https://portal.example), for the tests and the
// start only; the real portal can't be had here. It serves GET /api/v1/work-orders for the
// `ixnofen_session` cookie from a JSON data file, read again on every request:
//   {"sessions": {"<cookie value>": "<user>"},
//    "work_orders": [{"id", "order_number", "title", "assigned_to", "created_at"}, ...]}
// It listens on 127.0.0.1:443 with the certificate of javax.net.ssl.keyStore; the test JVM maps
// portal.example to 127.0.0.1 (jdk.net.hosts.file) and trusts that certificate (see pom.xml).
package com.ixnofen.iss.erp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class PortalStub(private val dataFile: File) : AutoCloseable {

    /** Requests received so far, whatever their answer. */
    val requests = AtomicInteger()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        createContext("/api/v1/work-orders") { exchange -> exchange.use { workOrders(it) } }
        start()
    }

    private fun workOrders(exchange: HttpExchange) {
        requests.incrementAndGet()
        val data = JSONObject(dataFile.readText())
        val session = exchange.requestHeaders.getFirst("Cookie")?.split(";")
            ?.map { it.trim() }?.firstOrNull { it.startsWith("ixnofen_session=") }?.substringAfter("=")
        val user = session?.let { data.optJSONObject("sessions")?.optString(it, null) }
        if (user == null) return send(exchange, 401, JSONObject().put("detail", "Oturum geçersiz"))

        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        if (exchange.requestMethod != "GET" || query["filter_type"] != "assigned_to_me") {
            return send(exchange, 400, JSONObject().put("detail", "Desteklenmeyen istek"))
        }
        val sortBy = query["sort_by"] ?: "created_at"
        val all = data.optJSONArray("work_orders") ?: JSONArray()
        val mine = (0 until all.length()).map { all.getJSONObject(it) }.filter { it.optString("assigned_to") == user }
        val sorted = mine.sortedWith(compareBy { it.opt(sortBy) as? Comparable<*> })
        val items = (if (query["order"] == "desc") sorted.reversed() else sorted).take(query["page_size"]?.toInt() ?: 20)
        send(exchange, 200, JSONObject().put("items", JSONArray(items)))
    }

    private fun send(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
