package com.solsabex.sdk.android

import android.content.ContentValues
import com.solsabex.sdk.android.common.DBHelper
import com.solsabex.sdk.android.message.MessageBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket

class MessageStoreTest : SdkTest() {

    private fun buildOffline(): Tracker {
        AnalyticsBuilder.apiUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/trace/request"
        val tracker = AnalyticsBuilder.build(activity, "app-key")
        await(10000) { stored().isNotEmpty() }
        return tracker
    }

    @Test
    fun unsentMessageIsStoredAndResent() {
        val retrier = MessageBase(buildOffline())
        assertEquals("appStart", org.json.JSONObject(stored().single().first).getString("action"))

        retrier.retry()
        assertEquals(1, stored().single().second)

        AnalyticsBuilder.apiUrl = server.url
        retrier.retry()
        assertTrue(stored().isEmpty())
        assertEquals("appStart", messages().single().getString("action"))
    }

    @Test
    fun messageIsDroppedAfterSixtyTries() {
        val retrier = MessageBase(buildOffline())
        DBHelper(activity.application, null).writableDatabase.update("Message", ContentValues().apply { put("number", 60) }, null, null)

        retrier.retry()
        assertTrue(stored().isEmpty())
    }

    @Test
    fun livenessResendsStoredMessagesThenReports() {
        buildOffline()
        AnalyticsBuilder.apiUrl = server.url

        awaitAction("liveness", 130000)
        assertEquals(listOf("appStart", "liveness"), messages().map { it.getString("action") })
    }
}
