/*
 * Public entry point that turns calls into messages started on this tracker, using the shared
 * Analytics for device and user state. Creating a tracker starts an app-start message and then a
 * liveness message. charge is accepted only while a user set by login is present.
 */
package com.solsabex.sdk.android

import com.solsabex.sdk.android.message.AppStartMessage
import com.solsabex.sdk.android.message.ChargeMessage
import com.solsabex.sdk.android.message.LivenessMessage
import com.solsabex.sdk.android.message.LoginMessage

class Tracker(internal val analytics: Analytics) {

    init {
        init()
    }

    internal fun init() {
        appStart()
        livenessCheck()
    }

    internal fun appStart() {
        val msg = AppStartMessage(tracker = this)
        msg.start()
    }

    private fun livenessCheck() {
        val msg = LivenessMessage(tracker = this)
        msg.start()
    }

    fun login(userId: String, platformUserId: String): Boolean {
        if (userId.isEmpty()) {
            return false
        }
        // The user is stored before the login message starts, so the message can see it.
        analytics.setUser(userId = userId, platformUserId = platformUserId)
        val msg = LoginMessage(tracker = this)
        msg.start()
        return true
    }

    fun logout(): Boolean {
        // Clears the user without sending a message; charge returns false until the next login.
        analytics.setUser(userId = "", platformUserId = "")
        return true
    }

    fun charge(orderId: String, currencyCode: String, amount: Int, product: String): Boolean {
        if (orderId.isEmpty() || currencyCode.isEmpty() || amount <= 0 || analytics.userId.isEmpty()) {
            return false
        }

        // Requires exactly three uppercase ASCII letters: "USD" passes, while "usd" or "US" return
        // false.
        val isValid = currencyCode.matches(Regex("[A-Z]{3}"))

        if (!isValid) {
            return false
        }
        val msg = ChargeMessage(tracker = this, orderId = orderId, currencyCode = currencyCode, amount = amount, product = product)
        msg.start()
        return true
    }
}
