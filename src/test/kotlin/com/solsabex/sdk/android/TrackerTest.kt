/*
 * Drives the public Tracker calls against TraceServer and checks both their boolean results and
 * the JSON each one posts. Each test builds through AnalyticsBuilder, waits for the expected
 * action, then inspects its fields or the total message count.
 */
package com.solsabex.sdk.android

import android.database.sqlite.SQLiteDebug
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackerTest : SdkTest() {

    @Test
    fun buildPostsAppStartOnce() {
        // An empty app key makes build throw.
        assertThrows(RuntimeException::class.java) { AnalyticsBuilder.build(activity, "") }
        val tracker = AnalyticsBuilder.build(activity, "app-key")
        app.recreate()
        // After the Activity is recreated, building again returns the same Tracker.
        assertSame(tracker, AnalyticsBuilder.build(app.get(), "app-key"))
        assertSame(app.get(), tracker.analytics.ac)

        val msg = awaitAction("appStart")
        // has() only checks that each key is present; empty values still pass.
        for (key in listOf("packageName", "versionName", "versionCode", "width", "height", "densityDpi", "density",
                "lang", "country", "osVersion", "deviceModel", "deviceBrand", "network", "useVPN", "userId", "platformUserId")) {
            assertTrue(key, msg.has(key))
        }
        assertEquals("app-key", msg.getString("appKey"))
        assertEquals(1, msg.getInt("osType"))
        assertTrue(msg.getString("sessionId").isNotEmpty())
        // A fresh Analytics on the same Activity reports the same deviceId as the one posted.
        assertEquals(msg.getString("deviceId"), Analytics(activity).uuId)
        // Two builds still produce one appStart.
        assertEquals(1, messages().size)
    }

    @Test
    fun malformedApiUrlIsRefused() {
        // A URL with no scheme is refused at build time.
        AnalyticsBuilder.apiUrl = "tracking.example/api"
        val error = assertThrows(RuntimeException::class.java) { AnalyticsBuilder.build(activity, "app-key") }
        // The error text must match exactly.
        assertEquals("apiUrl不合規範", error.message)
    }

    @Test
    fun loginPostsBothIds() {
        val tracker = AnalyticsBuilder.build(activity, "app-key")
        awaitAction("appStart")
        // An empty user id is refused, and nothing is posted: the count below stays at 2.
        assertFalse(tracker.login("", "fb-1"))
        assertTrue(tracker.login("u-1", "fb-1"))

        val msg = awaitAction("login")
        assertEquals("u-1", msg.getString("userId"))
        assertEquals("fb-1", msg.getString("platformUserId"))
        assertEquals(2, messages().size)
        // SQLiteDebug must list exactly one connection pool for analytics.db, so the SDK's
        // database use does not open a second pool.
        assertEquals(1, SQLiteDebug.getDatabaseInfo().dbStats.count { it.arePoolStats && it.dbName == activity.getDatabasePath("analytics.db").path })
    }

    @Test
    fun logoutForgetsTheUser() {
        val tracker = AnalyticsBuilder.build(activity, "app-key")
        tracker.login("u-1", "fb-1")
        awaitAction("login")
        assertTrue(tracker.logout())

        // After logout, charge returns false.
        assertFalse(tracker.charge("o-1", "USD", 100, "gems"))
        tracker.appStart()
        await(10000) { messages().count { it.getString("action") == "appStart" } == 2 }
        // An appStart after logout posts an empty userId.
        assertEquals("", awaitAction("appStart").getString("userId"))
    }

    @Test
    fun chargePostsTheOrder() {
        val tracker = AnalyticsBuilder.build(activity, "app-key")
        tracker.login("u-1", "fb-1")
        assertTrue(tracker.charge("o-1", "USD", 100, "gems"))

        val msg = awaitAction("charge")
        assertEquals("o-1", msg.getString("orderId"))
        assertEquals(100, msg.getInt("amount"))
        assertEquals("gems", msg.getString("product"))
        assertEquals("USD", msg.getString("currencyCode"))
        assertEquals("u-1", msg.getString("userId"))
    }

    @Test
    fun chargeRefusesBadOrders() {
        val tracker = AnalyticsBuilder.build(activity, "app-key")
        tracker.login("u-1", "fb-1")
        // Refused in turn: empty order id, empty currency, zero amount, lowercase code and
        // four-letter code.
        assertFalse(tracker.charge("", "USD", 100, "gems"))
        assertFalse(tracker.charge("o-1", "", 100, "gems"))
        assertFalse(tracker.charge("o-1", "USD", 0, "gems"))
        assertFalse(tracker.charge("o-1", "usd", 100, "gems"))
        assertFalse(tracker.charge("o-1", "USDT", 100, "gems"))
    }
}
