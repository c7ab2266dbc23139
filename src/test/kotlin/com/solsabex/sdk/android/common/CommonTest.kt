/*
 * Checks two helpers without the SDK running. NetworkHelper is checked against active-network
 * transports set through Robolectric shadows. DBHelper is checked on upgrade from databases
 * written in the version 1 and version 2 layouts.
 */
package com.solsabex.sdk.android.common

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class CommonTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Each call builds new capabilities from only the given transports and sets them on the
     * current active network, replacing the last setup.
     */
    private fun activeTransport(vararg transports: Int) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    @Test
    fun networkTypeFollowsTheActiveTransport() {
        val expected = mapOf(NetworkCapabilities.TRANSPORT_WIFI to "wifi", NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
                NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet", NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
                NetworkCapabilities.TRANSPORT_VPN to "unknow")
        for ((transport, type) in expected) {
            activeTransport(transport)
            assertEquals(type, NetworkHelper().getNetworkType(context))
        }
    }

    @Test
    fun vpnFlagFollowsTheVpnTransport() {
        // Wi-Fi combined with VPN must still be flagged as VPN.
        activeTransport(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN)
        assertTrue(NetworkHelper().isVpnNetwork(context))
        activeTransport(NetworkCapabilities.TRANSPORT_WIFI)
        assertFalse(NetworkHelper().isVpnNetwork(context))
    }

    /**
     * Writes an old-layout database with plain SQLite and stamps its version. It then reopens the
     * file through DBHelper, whose open helper upgrades any lower stored version.
     */
    private fun upgrade(version: Int, vararg tables: String): SQLiteDatabase {
        // The databases folder may not exist yet, so it is created first.
        val old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("analytics.db").apply { parentFile!!.mkdirs() }, null)
        tables.forEach { old.execSQL(it) }
        // Seeds a System row so the test can show that its data survives the upgrade.
        old.execSQL("INSERT INTO System VALUES ('deviceId', 'd-1')")
        old.version = version
        old.close()
        val db = DBHelper(context, null).writableDatabase
        // Only key and value are inserted, so number must get its default from the upgraded
        // schema.
        db.execSQL("INSERT INTO Message (key, value) VALUES ('k', 'v')")
        return db
    }

    /**
     * Reads the first column of the first row; the query must return a row.
     */
    private fun SQLiteDatabase.single(sql: String): String = rawQuery(sql, null).use { it.moveToFirst(); it.getString(0) }

    @Test
    fun databaseUpgradesFromVersionOneAndTwo() {
        val system = "CREATE TABLE System (key text PRIMARY KEY,value text not null)"
        // The version 1 layout has only the System table; Message must be created with a number
        // column.
        val fromOne = upgrade(1, system)
        assertEquals("0", fromOne.single("SELECT number FROM Message"))
        assertEquals("d-1", fromOne.single("SELECT value FROM System"))
        fromOne.close()
        // The file is deleted so the version 2 case starts from an empty folder.
        context.deleteDatabase("analytics.db")

        // The version 2 layout has Message without number; the upgrade must add the column with a
        // default of 0.
        val fromTwo = upgrade(2, system, "CREATE TABLE Message (key text PRIMARY KEY,value text not null)")
        assertEquals("0", fromTwo.single("SELECT number FROM Message"))
    }
}
