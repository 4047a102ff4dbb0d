/*
 * Reply side of the bridge; JsBridge implements it and hands itself to the handlers.
 */
package com.lantario.jsbridge

/**
 * Answers a page request with its result.
 */
interface IRpcSend {
    fun sendResponse(rpcRequest: RpcRequest, result: Any?)
}
