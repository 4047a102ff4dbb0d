/*
 * Answers system queries from the web page. getLocalIp replies with the host address string of
 * whatever NetUtil.getLocalIPAddress returns, and getPlatform always replies with the fixed string
 * "Android". Other methods are handed to extMethod, and no reply is sent if it is null.
 */
package com.lantario.jsbridge.rpc

import com.lantario.jsbridge.IRpc
import com.lantario.jsbridge.IRpcSend
import com.lantario.jsbridge.RpcRequest
import com.lantario.jsbridge.util.NetUtil

/**
 * 系统信息相关操作
 */
class SystemRpc(private val rpcSend: IRpcSend, private val extMethod: ((RpcRequest) -> Unit)? = null): IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "getLocalIp" -> {
                val ip = NetUtil.getLocalIPAddress()
                rpcSend.sendResponse(rpcRequest, ip.hostAddress)
            }

            "getPlatform" -> {
                rpcSend.sendResponse(rpcRequest, "Android")
            }

            "getFontPaths" -> {
                val localIp = NetUtil.getLocalIPAddress()
                rpcSend.sendResponse(rpcRequest, localIp.hostAddress)
            }

            else -> {
                if (extMethod != null) {
                    extMethod.invoke(rpcRequest)
                }
            }
        }
    }
}
