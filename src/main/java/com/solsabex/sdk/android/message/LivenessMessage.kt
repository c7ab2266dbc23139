/*
 * Runs an endless background loop that every two minutes posts a liveness event, starts a new
 * session, or clears a session left too long in the background. Before looping, it registers
 * activity lifecycle callbacks that count started activities and stamp the moment the app went to
 * the background. The loop reads that stamp. The event JSON is the base message plus action
 * "liveness".
 */
package com.solsabex.sdk.android.message

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import com.solsabex.sdk.android.AnalyticsBuilder
import com.solsabex.sdk.android.Tracker
import org.json.JSONObject

class LivenessMessage(tracker: Tracker) : MessageBase(tracker) {

    private val action: String = "liveness"

    /**
     * Int.MAX_VALUE means no start or stop has been seen yet. The first callback sets the count to
     * 0 or -1 instead of adjusting it.
     */
    private var startedActivities = Int.MAX_VALUE

    /**
     * Long.MAX_VALUE means in the foreground. The subtraction in run is then negative and never
     * exceeds the hour limit.
     */
    private var toBackgroundTime = Long.MAX_VALUE

    override fun toJson(): JSONObject {
        val result = super.toJson()
        result.put("action", action)
        return result
    }

    override fun run() {
        this.lifecycleControl()
        while (true) {
            Thread.sleep(120000)
            // The loop sleeps 120000 ms (two minutes). More than 3600000 ms (one hour) since going
            // to the background clears the session id. Example: backgrounded at minute 0, a check
            // at minute 62 clears it.
            if (System.currentTimeMillis() - this.toBackgroundTime > 3600000) {
                tracker.analytics.clearSessionId()
            } else {
                // An empty session id, for example after the clear above once the app is back in
                // front, makes the loop generate a new id and send appStart instead of liveness.
                if (TextUtils.isEmpty(tracker.analytics.sessionId)) {
                    tracker.analytics.genSessionId()
                    tracker.appStart()
                } else {
                    this.retry()
                    http.post(AnalyticsBuilder.apiUrl, this.toJson().toString())
                }
            }
        }
    }

    private fun lifecycleControl() {
        val lifecycleCallbacks = object: Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStarted(activity: Activity) {
                if (startedActivities == Int.MAX_VALUE) {
                    startedActivities = 0
                } else {
                    startedActivities ++
                }
                if (startedActivities >= 0) {
                    toBackgroundTime = Long.MAX_VALUE
                }
            }

            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            // Example: the first start sets 0, and a second started activity makes 1. Stopping
            // both gives 0, then -1. Only a count below 0 stamps the background time.
            override fun onActivityStopped(activity: Activity) {
                if (startedActivities == Int.MAX_VALUE) {
                    startedActivities = -1
                } else {
                    startedActivities --
                }
                if (startedActivities < 0) {
                    toBackgroundTime = System.currentTimeMillis()
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityResumed(activity: Activity) {}
        }
        // Each call of run registers another set of these callbacks on the application.
        tracker.analytics.ac.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }
}
