/*
 * Wraps Android platform calls for location: reading the GPS provider state and this app's
 * location permission, and launching the system location settings screen and the app details
 * screen.
 */
package com.lantario.jsbridge.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

object PermissionUtil {

    /**
     * 打开 GPS 设置页面
     */
    fun openGpsSettings(act: Activity) {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        act.startActivity(intent)
    }

    /**
     * 获取手机当前 GPS 的状态
     */
    fun getGpsStatus(ctx: Context): Boolean {
        val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked, so location served by the network provider alone still
        // reads as false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * 打开应用详情页面
     */
    fun openAppDetailPage(act: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", act.packageName, null))
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        act.startActivity(intent)
    }

    /**
     * 获取当前应用是否已授予位置权限
     */
    fun isLocationPermission(act: Activity): Boolean {
        // From Android 10 (Q) on, the fine location permission is checked, and below it the coarse
        // one; e.g. on API 28 a grant of coarse location alone returns true.
        val permName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.Manifest.permission.ACCESS_FINE_LOCATION
        } else {
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        }
        val res = act.checkSelfPermission(permName)
        return PackageManager.PERMISSION_GRANTED == res
    }
}
