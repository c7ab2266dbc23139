/*
 * Hands out one shared Tracker: build checks that the configured endpoint and the app key are
 * non-empty and that the endpoint parses as a URL. It then stores the key and creates the Tracker
 * with a new Analytics only on the first call.
 */
package com.solsabex.sdk.android

import android.app.Activity
import android.text.TextUtils
import java.net.MalformedURLException
import java.net.URL

class AnalyticsBuilder {

    companion object {
        internal var apiUrl = "https://a.tracking.example/api/trace/request"
        internal var appKey = ""
        private var tracker: Tracker? = null

        fun build(activity: Activity, appKey: String): Tracker {
            if (TextUtils.isEmpty(apiUrl) || TextUtils.isEmpty(appKey)) {
                throw RuntimeException("缺少必要參數")
            }
            try {
                URL(apiUrl)
            } catch (e: MalformedURLException) {
                println(e.message)
                throw RuntimeException("apiUrl不合規範")
            }
            AnalyticsBuilder.apiUrl = apiUrl
            AnalyticsBuilder.appKey = appKey
            // 單例模式
            if (tracker == null) {
                tracker = Tracker(analytics = Analytics(ac = activity))
            }
            // Later calls reuse the tracker but point it at the activity just passed, so the
            // lookups use the newest one.
            tracker!!.analytics.ac = activity
            return tracker!!
        }
    }
}
