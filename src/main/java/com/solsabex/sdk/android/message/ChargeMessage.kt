/*
 * Builds the charge event: the base message JSON plus action "charge" and the order id, amount,
 * product and currency code fixed at construction.
 */
package com.solsabex.sdk.android.message

import com.solsabex.sdk.android.Tracker
import org.json.JSONObject

class ChargeMessage(tracker: Tracker, private val orderId: String, private val currencyCode: String, private val amount: Int, private val product: String) : MessageBase(tracker) {

    private val action: String = "charge"

    override fun toJson(): JSONObject {
        val result = super.toJson()
        result.put("action", action)
        result.put("orderId", orderId)
        // amount is an Int, so it is sent as a JSON number rather than a string.
        result.put("amount", amount)
        result.put("product", product)
        result.put("currencyCode", currencyCode)
        return result
    }
}
