// Stand-in for the SDK's backend, which can't be had here: a small HTTP server on 127.0.0.1, on a
// free port, for the tests and the example. GET app/{appId}/config answers the config held for that
// app (404 when there is none); POST event and POST privacy gunzip and keep the JSON they receive
// and answer an ApiResponse. Requests without the X-Api-Key header are refused.
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class BackendStub : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val configs = ConcurrentHashMap<String, String>()

    /** The bodies received at POST event and POST privacy, in order. */
    val events = CopyOnWriteArrayList<JsonObject>()
    val privacyRequests = CopyOnWriteArrayList<JsonObject>()

    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** Holds the config that GET app/{appId}/config answers. */
    fun putConfig(appId: String, json: String) {
        configs[appId] = json
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("X-Api-Key").isNullOrEmpty()) {
            return respond(exchange, 401, """{"status":"error","message":"missing api key"}""")
        }
        val path = exchange.requestURI.rawPath.trim('/')
        val config = Regex("app/([^/]+)/config").matchEntire(path)
        when {
            exchange.requestMethod == "GET" && config != null ->
                respond(exchange, configs[URLDecoder.decode(config.groupValues[1], "UTF-8")])
            exchange.requestMethod == "POST" && path == "event" -> receive(exchange, events)
            exchange.requestMethod == "POST" && path == "privacy" -> receive(exchange, privacyRequests)
            else -> respond(exchange, null)
        }
    }

    private fun receive(exchange: HttpExchange, into: MutableList<JsonObject>) {
        val gzipped = "gzip".equals(exchange.requestHeaders.getFirst("Content-Encoding"), ignoreCase = true)
        val body = if (gzipped) GZIPInputStream(exchange.requestBody).readBytes() else exchange.requestBody.readBytes()
        into.add(JsonParser().parse(String(body, Charsets.UTF_8)).asJsonObject)
        respond(exchange, 200, """{"status":"ok","message":"received"}""")
    }

    /** A missing body is a 404. */
    private fun respond(exchange: HttpExchange, body: String?) =
        if (body == null) respond(exchange, 404, "") else respond(exchange, 200, body)

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
