/*
 * Reports the kind of the device's active network connection as a short label, and separately
 * whether that network is a VPN. On API 23 and later both methods ask for the transports of the
 * active network's capabilities. Older versions read the deprecated NetworkInfo type instead. Each
 * call queries the ConnectivityManager afresh and keeps no state between calls.
 */
package com.solsabex.sdk.android.common

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

class NetworkHelper {

    private val NETWORK_WIFI = "wifi"

    private val NETWORK_MOBILE = "mobile"

    private val NETWORK_BLUETOOTH = "bluetooth"

    private val NETWORK_ETHERNET = "ethernet"

    private val NETWORK_VPN = "vpn"

    /**
     * Returned when there is no active network, no capabilities for it, or no matching transport.
     */
    private val NETWORK_UNKNOW = "unknow"

    /**
     * The lint permission check is suppressed; the connectivity calls rely on the app holding
     * ACCESS_NETWORK_STATE.
     */
    @SuppressLint("MissingPermission")
    fun getNetworkType(context: Context): String {
        var result = NETWORK_UNKNOW
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A missing active network or missing capabilities ends the method early with the
            // unknown label.
            val activeNetwork = manager.activeNetwork ?: return result
            val actNw = manager.getNetworkCapabilities(activeNetwork) ?: return result
            // When several transports are present, the first match wins in this order: wifi,
            // cellular, ethernet, bluetooth. A network reporting only the VPN transport falls
            // through to unknown.
            result = when {
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    NETWORK_WIFI
                }
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    NETWORK_MOBILE
                }
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                    NETWORK_ETHERNET
                }
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> {
                    NETWORK_BLUETOOTH
                }
                else -> {
                    NETWORK_UNKNOW
                }
            }
        } else {
            @Suppress("DEPRECATION")
            result = when (manager.activeNetworkInfo?.type) {
                ConnectivityManager.TYPE_WIFI -> {
                    NETWORK_WIFI
                }
                ConnectivityManager.TYPE_MOBILE -> {
                    NETWORK_MOBILE
                }
                ConnectivityManager.TYPE_ETHERNET -> {
                    NETWORK_ETHERNET
                }
                ConnectivityManager.TYPE_BLUETOOTH -> {
                    NETWORK_BLUETOOTH
                }
                else -> {
                    NETWORK_UNKNOW
                }
            }
        }
        return result
    }

    /**
     * True only for the VPN transport on API 23 and later, or TYPE_VPN on older versions. No
     * active network gives false.
     */
    @SuppressLint("MissingPermission")
    fun isVpnNetwork(context: Context): Boolean {
        var result = false
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = manager.activeNetwork ?: return result
            val actNw = manager.getNetworkCapabilities(activeNetwork) ?: return result
            result = actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } else {
            @Suppress("DEPRECATION")
            result = manager.activeNetworkInfo?.type == ConnectivityManager.TYPE_VPN
        }
        return result
    }

}
