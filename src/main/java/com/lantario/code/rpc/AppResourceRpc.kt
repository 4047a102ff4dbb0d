/*
 * Handles two project-resource bridge methods and forwards any other method name to the optional
 * extMethod callback; nothing happens when that callback is null. Both handlers decode params as a
 * JSON array and read its first two elements as strings. Each then replies through rpcSend with a
 * constant value: false for the existence check, and a list of three image paths for the list
 * request.
 */
package com.lantario.code.rpc

import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonArray
import com.lantario.jsbridge.IRpc
import com.lantario.jsbridge.IRpcSend
import com.lantario.jsbridge.InstructionParse
import com.lantario.jsbridge.RpcRequest

class AppResourceRpc(
    private val act: FragmentActivity,
    private val rpcSend: IRpcSend,
    private val extMethod: ((RpcRequest) -> Unit)? = null
) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "ieExistProjectResource" -> {
                // Fails with an exception if params is not a JSON array or has fewer than two
                // usable elements.
                val param = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val userId = param[0].asString
                val projectId = param[1].asString
                rpcSend.sendResponse(rpcRequest, false)
            }
            "getProjectResourceList" -> {
                val param = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val userId = param[0].asString
                val projectId = param[1].asString
                rpcSend.sendResponse(
                    rpcRequest, arrayListOf(
                        "http://sdcard/Android/data/com.lantario.code/cache/1.jpg",
                        "http://sdcard/Android/data/com.lantario.code/cache/2.jpg",
                        "http://sdcard/Android/data/com.lantario.code/cache/3.jpg",
                    )
                )
            }
            else -> extMethod?.invoke(rpcRequest)
        }
    }

}
