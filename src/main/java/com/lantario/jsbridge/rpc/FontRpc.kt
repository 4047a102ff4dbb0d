/*
 * Answers getFontPaths with every entry from FileUtil.listFilePath(rootPath), each prefixed with
 * baseUrl and the platform separator, e.g. "a.ttf" becomes baseUrl + "/a.ttf" on Android. Other
 * methods go to extMethod, and no reply is sent when it is null.
 */
package com.lantario.jsbridge.rpc

import com.lantario.jsbridge.IRpc
import com.lantario.jsbridge.IRpcSend
import com.lantario.jsbridge.RpcRequest
import com.lantario.jsbridge.util.FileUtil
import java.io.File

class FontRpc(private val rpcSend: IRpcSend, private val rootPath: String, private val baseUrl: String, private val extMethod: ((RpcRequest) -> Unit)? = null): IRpc {
    override fun handle(rpcRequest: RpcRequest) {
         when (rpcRequest.method) {

            "getFontPaths" -> {
                val res = FileUtil.listFilePath(rootPath).map { baseUrl + File.separator + it }
                rpcSend.sendResponse(rpcRequest, res)
            }
            else -> {
                if (extMethod != null) {
                    extMethod.invoke(rpcRequest)
                }
            }
        }
    }
}
