/*
 * Requests and checks runtime permissions for location, Bluetooth and storage with PermissionX,
 * choosing the permission set by Android version. The grant methods post to the UI thread and
 * report through a callback. The callback gets true once every requested permission is granted and
 * false when PermissionX forwards to settings; other outcomes invoke it with nothing.
 * grantBlueToothPermission and isGrantedBluetoothPermission branch on the same version check, so a
 * request and a later check use the same permissions.
 */
package com.lantario.code.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

import androidx.fragment.app.FragmentActivity

import com.permissionx.guolindev.PermissionX

import java.util.ArrayList

/**
 * 授予权限工具类
 */
class PermissionUtil {

    companion object {

        /**
         * From Android 10 (Q) fine location is requested, earlier coarse; isLocationPermission
         * checks the same one, so the two must change together.
         */
        private fun getLocationPermission(): ArrayList<String> {
            val permissions = arrayListOf<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            } else {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            return permissions
        }

        fun grantLocationPermission(act: FragmentActivity, callback: (Boolean) -> Unit) {
            // Lets callers on any thread start the request.
            act.runOnUiThread {
                PermissionX.init(act)
                    .permissions(getLocationPermission())
                    .onForwardToSettings { scope, deniedList ->
                        callback(false)
                    }
                    .request { allGranted, grantedList, deniedList ->
                        if (allGranted) {
                            callback(true)
                        }
                    }
            }
        }

        /**
         * BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from Android 12 (S);
         * grantBlueToothPermission calls this only on S and above.
         */
        fun grantBlueToothPermission12(act: FragmentActivity, callback: (Boolean) -> Unit) {
            act.runOnUiThread {
                PermissionX.init(act)
                    .permissions(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                    .onForwardToSettings { scope, deniedList ->
                        callback(false)
                    }
                    .request { allGranted, grantedList, deniedList ->
                        if (allGranted) {
                            callback(true)
                        }
                    }
            }
        }

        fun grantBlueToothPermission(act: FragmentActivity, callback: (Boolean) -> Unit) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                grantBlueToothPermission12(act, callback)
            } else {
                // Below Android 12, Bluetooth scanning depends on location permission, so the
                // location request takes its place.
                grantLocationPermission(act, callback)
            }
        }

        fun isGrantedBluetoothPermission(act: FragmentActivity): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                isBluetoothPermission12(act)
            } else {
                isLocationPermission(act)
            }
        }

        /**
         * True only when both Android 12 Bluetooth permissions are granted; one without the other
         * counts as not granted.
         */
        private fun isBluetoothPermission12(act: Activity): Boolean {
            return act.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    act.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        }

        fun isLocationPermission(act: Activity): Boolean {
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Manifest.permission.ACCESS_FINE_LOCATION
            } else {
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
            val result = act.checkSelfPermission(permission)
            return result == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Asks for read and write external storage together, so the callback gets true only when
         * both are granted.
         */
        fun grantStoragePermission(act: FragmentActivity, callback: (Boolean) -> Unit) {
            act.runOnUiThread {
                PermissionX.init(act)
                    .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .onForwardToSettings { scope, deniedList ->
                        callback(false)
                    }
                    .request { allGranted, grantedList, deniedList ->
                        if (allGranted) {
                            callback(true)
                        }
                    }
            }
        }

    }

}
