/*
 * Network facts about the device.
 */
package com.lantario.jsbridge.util

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

object NetUtil {

    /**
     * This device's IPv4 address on a network interface; the loopback address when it has none.
     */
    fun getLocalIPAddress(): InetAddress {
        // Returns the first non-loopback IPv4 address in enumeration order, so interfaces with
        // only IPv6 addresses are passed over.
        for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
            for (address in networkInterface.inetAddresses) {
                if (address is Inet4Address && !address.isLoopbackAddress) {
                    return address
                }
            }
        }
        return InetAddress.getLoopbackAddress()
    }

    fun isNetworkAvailable(ctx: Context): Boolean {
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, which the == true comparison turns into false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
