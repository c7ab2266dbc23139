/*
 * Gives each Robolectric test a fresh TraceServer and a started Activity, and clears SDK state
 * afterwards. It also offers polling helpers that read what the server received and what sits in
 * analytics.db.
 */
package com.solsabex.sdk.android

import android.app.Activity
import com.solsabex.sdk.android.common.DBHelper
import com.solsabex.sdk.android.message.LivenessMessage
import com.solsabex.sdk.android.message.MessageBase
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

// The app of each test: a started Activity and AnalyticsBuilder.apiUrl at the stand-in back end.
// AnalyticsBuilder keeps one Tracker and each liveness thread never ends; both are undone here after each test.
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {

    lateinit var server: TraceServer
    lateinit var app: ActivityController<Activity>
    lateinit var activity: Activity

    @Before
    fun startApp() {
        server = TraceServer()
        AnalyticsBuilder.apiUrl = server.url
        // setup() takes the Activity through create, start and resume.
        app = Robolectric.buildActivity(Activity::class.java).setup()
        activity = app.get()
    }

    @After
    fun stopApp() {
        for (thread in Thread.getAllStackTraces().keys.filterIsInstance<MessageBase>()) {
            if (thread is LivenessMessage) {
                // The empty handler swallows whatever the interrupted thread throws, so it is not
                // reported as an uncaught exception.
                thread.setUncaughtExceptionHandler { _, _ -> }
                thread.interrupt()
            }
            // Each sender gets up to 10 s to finish, so none writes into the next test's database
            // or server.
            thread.join(10000)
        }
        // Clearing the static tracker field makes the next build create a new Tracker.
        AnalyticsBuilder::class.java.getDeclaredField("tracker").apply { isAccessible = true }.set(null, null)
        server.stop()
    }

    fun messages(): List<JSONObject> = server.received.map(::JSONObject)

    fun await(timeout: Long, condition: () -> Boolean) {
        // Timeout is in ms and converted to ns: 10000 ms becomes 10,000,000,000 ns.
        val end = System.nanoTime() + timeout * 1000000
        while (!condition() && System.nanoTime() < end) {
            Thread.sleep(50)
        }
        // The condition is checked once more after the loop, so a result reached at the deadline
        // still passes.
        assertTrue("not reached in $timeout ms", condition())
    }

    fun awaitAction(action: String, timeout: Long = 10000): JSONObject {
        await(timeout) { messages().any { it.getString("action") == action } }
        // The newest match is returned, so with two appStarts it is the second.
        return messages().last { it.getString("action") == action }
    }

    fun stored(): List<Pair<String, Int>> {
        val cursor = DBHelper(activity.application, null).readableDatabase.rawQuery("SELECT value,number FROM Message", null)
        // generateSequence stops at the first null, which comes when moveToNext runs out of rows;
        // each pair is the stored JSON and its retry count.
        return cursor.use { generateSequence { if (it.moveToNext()) Pair(it.getString(0), it.getInt(1)) else null }.toList() }
    }
}
