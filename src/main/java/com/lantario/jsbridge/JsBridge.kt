/*
 * Connects a WebView's JavaScript to a chain of IRpc handlers. Page text goes through
 * InstructionParse to the chain, and replies return as a script call on the same WebView.
 */
package com.lantario.jsbridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.JsonObject

/**
 * The page's RPC entry for one WebView: the page calls postMessage with a JSON instruction, the
 * handler chain made by createRpc answers through sendResponse as window.rpcResponse({id, result}).
 */
class JsBridge(private val webView: WebView, createRpc: (IRpcSend) -> IRpc) : IRpcSend {

    private val rpc = createRpc(this)

    @JavascriptInterface
    fun postMessage(instruction: String) {
        rpc.handle(InstructionParse.parse(instruction))
    }

    override fun sendResponse(rpcRequest: RpcRequest, result: Any?) {
        val response = JsonObject()
        response.add("id", rpcRequest.id)
        response.add("result", InstructionParse.gson.toJsonTree(result))
        // JavascriptInterface calls arrive off the main thread, and evaluateJavascript must run on
        // the WebView's thread, so the reply is posted there.
        webView.post {
            webView.evaluateJavascript("window.rpcResponse(${InstructionParse.gson.toJson(response)})", null)
        }
    }
}
