// Stand-in for the maker's tracking back end at AnalyticsBuilder.apiUrl, which can't be had here:
// it keeps the body of each request in order and answers with how many it has kept.
package com.solsabex.sdk.android

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class TraceServer {

    val received = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/api/trace/request"

    init {
        server.createContext("/api/trace/request") { exchange ->
            received.add(exchange.requestBody.bufferedReader().use { it.readText() })
            val reply = "{\"kept\":${received.size}}".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    fun stop() {
        server.stop(0)
    }
}
