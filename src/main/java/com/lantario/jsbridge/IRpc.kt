/*
 * Handler contract for one parsed page request, called from JsBridge.postMessage.
 */
package com.lantario.jsbridge

/**
 * Handles one page request; a handler that does not know the method hands it on or leaves it
 * unanswered.
 */
interface IRpc {
    fun handle(rpcRequest: RpcRequest)
}
