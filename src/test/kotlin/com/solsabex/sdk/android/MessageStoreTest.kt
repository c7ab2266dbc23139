/*
 * Checks that messages the SDK can't deliver are kept in the Message table with a retry count. The
 * tests point the SDK at a dead port so appStart fails and is stored, then call MessageBase.retry
 * by hand or wait for the liveness thread to resend the rows. The last test backdates the liveness
 * thread's background clock to end a session early.
 */
package com.solsabex.sdk.android

import android.content.ContentValues
import com.solsabex.sdk.android.common.DBHelper
import com.solsabex.sdk.android.message.LivenessMessage
import com.solsabex.sdk.android.message.MessageBase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket

class MessageStoreTest : SdkTest() {

    private fun buildOffline(): Tracker {
        // Binding port 0 gets a free port, and the socket closes right away, so nothing listens
        // there and every send fails.
        AnalyticsBuilder.apiUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/trace/request"
        val tracker = AnalyticsBuilder.build(activity, "app-key")
        // The build is only usable once its failed appStart has landed in the table.
        await(10000) { stored().isNotEmpty() }
        return tracker
    }

    @Test
    fun unsentMessageIsStoredAndResent() {
        val retrier = MessageBase(buildOffline())
        // The one stored row holds the appStart JSON, with a count of 0 before any retry.
        assertEquals("appStart", JSONObject(stored().single().first).getString("action"))

        // Still offline, so the retry fails and raises the row's count to 1 instead of deleting
        // it.
        retrier.retry()
        assertEquals(1, stored().single().second)

        AnalyticsBuilder.apiUrl = server.url
        // With the URL now live, the same retry delivers the row and removes it.
        retrier.retry()
        assertTrue(stored().isEmpty())
        assertEquals("appStart", messages().single().getString("action"))
    }

    @Test
    fun messageIsDroppedAfterSixtyTries() {
        val retrier = MessageBase(buildOffline())
        // A null where clause updates every row, which here is only the stored appStart.
        DBHelper(activity.application, null).writableDatabase.update("Message", ContentValues().apply { put("number", 60) }, null, null)

        retrier.retry()
        // A row at count 60 is deleted on the next retry even though sending still fails.
        assertTrue(stored().isEmpty())
    }

    @Test
    fun livenessResendsStoredMessagesThenReports() {
        buildOffline()
        AnalyticsBuilder.apiUrl = server.url

        awaitAction("liveness", 130000)
        // The stored appStart reaches the server before the liveness report itself.
        assertEquals(listOf("appStart", "liveness"), messages().map { it.getString("action") })
    }

    @Test
    fun sessionEndsAfterAnHourInTheBackground() {
        val tracker = AnalyticsBuilder.build(activity, "app-key")
        val first = awaitAction("appStart").getString("sessionId")
        app.pause().stop()
        // Exactly one LivenessMessage thread must be running.
        val liveness = Thread.getAllStackTraces().keys.filterIsInstance<LivenessMessage>().single()
        // Moving toBackgroundTime back 3600001 ms, one millisecond past an hour, makes the next
        // liveness check treat the app as backgrounded longer than an hour without waiting.
        LivenessMessage::class.java.getDeclaredField("toBackgroundTime").apply { isAccessible = true }
                .run { setLong(liveness, getLong(liveness) - 3600001) }

        await(130000) { tracker.analytics.sessionId.isEmpty() }
        app.start()
        await(130000) { messages().size == 2 }
        assertEquals("appStart", messages().last().getString("action"))
        // The appStart posted after restarting carries a new session id.
        assertNotEquals(first, messages().last().getString("sessionId"))
    }
}
