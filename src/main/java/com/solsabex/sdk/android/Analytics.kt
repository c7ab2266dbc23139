/*
 * Collects device, app and session details for the tracker and keeps one lasting device id in a
 * local database. Construction first reads or creates that device id, then draws a random session
 * id; the user fields stay empty until setUser fills them. The getters read the current activity,
 * default locale and Build constants at call time, so they report through whichever activity ac
 * holds. The package and settings lookups catch exceptions and return null, an empty string or
 * zero.
 */
package com.solsabex.sdk.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.os.Build
import com.solsabex.sdk.android.common.DBHelper
import com.solsabex.sdk.android.common.NetworkHelper
import java.util.Locale
import java.util.UUID

class Analytics(internal var ac: Activity) {

    /**
     * Device id loaded or created by setUUID; it stays the same across instances only if the
     * database write succeeded.
     */
    internal var uuId: String = ""
    internal var sessionId: String = ""
    /**
     * An empty userId means no user is logged in; Tracker.charge refuses to send while it is
     * empty.
     */
    internal var userId: String = ""
    internal var platformUserId: String = ""
    /**
     * Declared before the init block, so it is already built when setUUID runs, because Kotlin
     * runs property initializers and init blocks in source order.
     */
    internal val dbHelper = DBHelper(context = ac.application, factory = null)

    init {
        setUUID()
        genSessionId()
    }

    @SuppressLint("HardwareIds")
    internal fun getAndroidId(): String? {
        val result: String?
        try {
            result = android.provider.Settings.Secure.getString(ac.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            return null
        }
        return result
    }

    internal fun getNetwork(): String {
        return NetworkHelper().getNetworkType(context = ac)
    }

    internal fun getUseVPN(): Boolean {
        return NetworkHelper().isVpnNetwork(context = ac)
    }

    internal fun getPackageName(): String {
        return ac.packageName
    }

    internal fun getVersionName(): String {
        return try {
            ac.packageManager.getPackageInfo(getPackageName(), 0).versionName ?: ""
        } catch (ex: Exception) {
            println(ex.message)
            ""
        }
    }

    /**
     * From Android P the 64-bit longVersionCode is read; older releases only have the int
     * versionCode, widened here.
     */
    internal fun getVersionCode(): Long {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ac.packageManager.getPackageInfo(ac.packageName, 0).longVersionCode
            } else {
                ac.packageManager.getPackageInfo(ac.packageName, 0).versionCode.toLong()
            }
        } catch (ex: Exception) {
            println(ex.message)
            0L
        }
    }

    internal fun getWidthPixels(): Int {
        return ac.resources.displayMetrics.widthPixels
    }

    internal fun getHeightPixels(): Int {
        return ac.resources.displayMetrics.heightPixels
    }

    internal fun getDensityDpi(): Int {
        return ac.resources.displayMetrics.densityDpi
    }

    internal fun getDensity(): Float {
        return ac.resources.displayMetrics.density
    }

    internal fun getLanguage(): String {
        return Locale.getDefault().language
    }

    internal fun getCountry(): String {
        return Locale.getDefault().country
    }

    internal fun getOsVersion(): String {
        return Build.VERSION.RELEASE
    }

    internal fun getDeviceModel(): String {
        return Build.MODEL
    }

    internal fun getDeviceBrand(): String {
        return Build.BRAND
    }

    internal fun setUser(userId: String, platformUserId: String) {
        this.userId = userId
        this.platformUserId = platformUserId
    }

    internal fun genSessionId() {
        this.sessionId = UUID.randomUUID().toString()
    }

    internal fun clearSessionId() {
        this.sessionId = ""
    }

    // Loads the stored device id, or creates and stores a new one.
    private fun setUUID() {
        val db = dbHelper.writableDatabase

        val table = "System"
        val key = "deviceId"
        var uuid = ""

        val sql = String.format("SELECT value FROM %s WHERE key = '%s' LIMIT 1;", table, key)
        val cursor = db.rawQuery(sql, null)
        try {
            // If there is no matching row or the read fails, uuid stays empty, so a new id is made
            // below.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                uuid = cursor.getString(0)
            } else {
                println("查無deviceID")
            }
        } catch (e: Exception) {
            println("查詢deviceID錯誤: ${e.message}")
        } finally {
            cursor.close()
        }

        // A stored empty value also counts as missing. If the insert returns -1, the new id is
        // still used for this instance, but the next construction finds no row and makes a
        // different one.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString()
            val values = ContentValues()
            values.put("key", key)
            values.put("value", uuid)
            val result = db.insert(table, null, values)
            if (result == -1L) {
                println("寫入deviceID失敗")
            }
        }

        this.uuId = uuid
    }
}
