/*
 * Builds a JSON payload of app, device, session and user fields and posts it to
 * AnalyticsBuilder.apiUrl, keeping unsent payloads in the local Message table. run makes two
 * attempts three seconds apart and stores the payload only when both return an empty result. retry
 * later reads every stored row, deletes rows that post successfully, and counts failures in the
 * number column until the row is dropped.
 */
package com.solsabex.sdk.android.message

import android.content.ContentValues
import android.text.TextUtils
import com.solsabex.sdk.android.AnalyticsBuilder
import com.solsabex.sdk.android.Tracker
import com.solsabex.sdk.android.common.HttpHelper
import org.json.JSONObject

/**
 * As a Thread subclass, run executes off the caller's thread once start() is called, while retry
 * runs and sleeps on whatever thread invokes it.
 */
open class MessageBase(val tracker: Tracker) : Thread() {

    internal val http = HttpHelper()
    private var dbHelper = tracker.analytics.dbHelper
    /**
     * The writable database is opened once at construction and shared by run and retry.
     */
    private val db = dbHelper.writableDatabase
    private val table = "Message"

    /**
     * Open so subclasses can add their own fields to this base object.
     */
    open fun toJson(): JSONObject {
        val analytics = tracker.analytics
        val obj = JSONObject()
        obj.put("appKey", AnalyticsBuilder.appKey)
        obj.put("androidId", analytics.getAndroidId())
        obj.put("deviceId", analytics.uuId)
        obj.put("sessionId", analytics.sessionId)
        obj.put("packageName", analytics.getPackageName())
        obj.put("versionName", analytics.getVersionName())
        obj.put("versionCode", analytics.getVersionCode())
        obj.put("width", analytics.getWidthPixels())
        obj.put("height", analytics.getHeightPixels())
        obj.put("densityDpi", analytics.getDensityDpi())
        obj.put("density", analytics.getDensity())
        obj.put("lang", analytics.getLanguage())
        obj.put("country", analytics.getCountry())
        obj.put("osVersion", analytics.getOsVersion())
        obj.put("deviceModel", analytics.getDeviceModel())
        obj.put("deviceBrand", analytics.getDeviceBrand())
        obj.put("network", analytics.getNetwork())
        obj.put("useVPN", analytics.getUseVPN())
        obj.put("osType", 1)
        obj.put("userId", tracker.analytics.userId)
        obj.put("platformUserId", tracker.analytics.platformUserId)
        return obj
    }

    override fun run() {
        val data = toJson().toString()

        //第1次嘗試
        var result = http.post(AnalyticsBuilder.apiUrl, data)
        // TextUtils.isEmpty treats both null and an empty string as empty, so either counts as a
        // failed post.
        if (!TextUtils.isEmpty(result)) {
            return
        }

        //等待3秒後第2次嘗試
        Thread.sleep(3000)
        result = http.post(AnalyticsBuilder.apiUrl, data)
        if (!TextUtils.isEmpty(result)) {
            return
        }

        //儲存message至資料庫
        try {
            // The key is the payload's String hashCode, so identical payloads produce the same
            // key.
            val key = data.hashCode()
            val values = ContentValues()
            values.put("key", key)
            values.put("value", data)
            // number counts failed retry passes and starts at zero.
            values.put("number", 0)
            var c = db.insert(table, null, values)
            if (c == 0L) {
                println("寫入message失敗")
            }
        } catch (e: Exception) {
            println("寫入message錯誤: ${e.message}")
        }
    }

    fun retry() {
        val sql = String.format("SELECT key,value,number FROM %s;", table)
        val cursor = db.rawQuery(sql, null)
        try {
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val key = cursor.getString(0)
                    val data = cursor.getString(1)
                    val number = cursor.getInt(2)
                    val result = http.post(AnalyticsBuilder.apiUrl, data)
                    // Matches the row by the key value as read back from the cursor.
                    val wc = String.format("key=%s;", key)
                    if (TextUtils.isEmpty(result)) {
                        // A row stored with number 0 is retried 60 times (reaching 60) and deleted
                        // on its next failure, 61 retry attempts in all.
                        if (number >= 60) {
                            println("重試次數超出限制，刪除message: $key")
                            var c = db.delete(table, wc, null)
                            if (c == 0) {
                                println("刪除message失敗")
                            }
                        } else {
                            val values = ContentValues()
                            values.put("number", number + 1)
                            var c = db.update(table, values, wc, null)
                            if (c == 0) {
                                println("編輯message失敗")
                            }
                        }
                    } else {
                        var c = db.delete(table, wc, null)
                        if (c == 0) {
                            println("刪除message失敗")
                        }
                    }
                    // Spaces out posts by 200 ms per row, blocking the calling thread.
                    sleep(200)
                }
            }
        } catch (e: Exception) {
            // An exception ends the loop, leaving later rows for the next call; the cursor is
            // still closed.
            println("查詢message錯誤: ${e.message}")
        } finally {
            cursor.close()
        }
    }
}
