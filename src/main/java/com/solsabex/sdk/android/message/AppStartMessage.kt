/*
 * Builds the appStart event by adding an action of "appStart" to the JSON the base message class
 * produces.
 */
package com.solsabex.sdk.android.message

import com.solsabex.sdk.android.Tracker
import org.json.JSONObject

class AppStartMessage(tracker: Tracker) : MessageBase(tracker) {

    private val action: String = "appStart"

    override fun toJson(): JSONObject {
        val result = super.toJson()
        result.put("action", action)
        return result
    }
}
