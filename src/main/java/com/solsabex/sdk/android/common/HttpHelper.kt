/*
 * Sends a JSON string to a URL in one HTTP POST and returns the response body as text. Each call
 * opens its own connection and writes the body as UTF-8 bytes. It then reads the whole reply, and
 * in every case closes the streams and disconnects.
 */
package com.solsabex.sdk.android.common

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

class HttpHelper {

    private val contentType: String = "application/json; charset=UTF-8"
    private val accept: String = "application/json"

    fun post(urlStr: String, json: String): String? {
        @Suppress("SpellCheckingInspection")
        var conn: HttpURLConnection? = null
        var os: OutputStream? = null
        var writer: DataOutputStream? = null
        // Left at its initial value if any step below throws, because the catch only logs.
        var result: String? = ""
        try {
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("Content-Type", contentType)
            conn.setRequestProperty("Accept", accept)
            conn.doOutput = true
            conn.doInput = true
            conn.requestMethod = "POST"
            // Connecting and reading each give up after 3000 ms. Either timeout throws into the
            // catch below.
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.useCaches = false
            os = conn.outputStream
            writer = DataOutputStream(os)
            writer.write(json.toByteArray(Charset.forName("UTF-8")))
            writer.flush()
            // Reading the input stream waits for the reply. A status of 400 or above makes it
            // throw, so error bodies are never returned.
            result = conn.inputStream.bufferedReader().use(BufferedReader::readText)
        } catch (ex: Exception) {
            // Failures are printed and swallowed, never rethrown to the caller.
            println(ex.message)
        } finally {
            writer?.close()
            os?.close()
            conn?.disconnect()
        }
        return result
    }
}
