/*
 * Lets the web page check and change location access: it answers whether the location permission
 * is granted and whether the GPS provider is on, and it opens the app's details screen or the
 * location settings screen. Each result comes from PermissionUtil, using the Activity given at
 * construction. The two open calls reply true as soon as the screen is started, so the reply says
 * nothing about what the user chose there. Unknown methods go to extMethod.
 */
package com.lantario.jsbridge.rpc

import android.app.Activity
import com.lantario.jsbridge.IRpc
import com.lantario.jsbridge.IRpcSend
import com.lantario.jsbridge.RpcRequest
import com.lantario.jsbridge.util.PermissionUtil

/**
 * 权限检查、GPS 状态获取等功能
 */
class PermissionRpc(private val act: Activity, private val rpcSend: IRpcSend, private val extMethod: ((RpcRequest) -> Unit)? = null): IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "openAppPermissionPage" -> {
                // 打开自己的应用权限页面
                PermissionUtil.openAppDetailPage(act)
                rpcSend.sendResponse(rpcRequest, true)
            }

            "isGrantedLocationPermission" -> {
                // 是否开启了定位权限
                val isGranted = PermissionUtil.isLocationPermission(act)
                rpcSend.sendResponse(rpcRequest, isGranted)
            }

            "isLocationOpen" -> {
                // 手机是否开启了定位服务，也就是 GPS
                val isOpen = PermissionUtil.getGpsStatus(act)
                rpcSend.sendResponse(rpcRequest, isOpen)
            }

            "openLocationPage" -> {
                // 打开位置页面
                PermissionUtil.openGpsSettings(act)
                rpcSend.sendResponse(rpcRequest, true)
            }

            else -> {
                if (extMethod != null) {
                    extMethod.invoke(rpcRequest)
                }
            }
        }
    }
}
