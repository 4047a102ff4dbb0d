/*
 * Handles the openQrScan bridge method by starting ScanQrActivity; other methods go to the
 * optional extMethod.
 */
package com.lantario.code.rpc

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.lantario.code.ui.qr.ScanQrActivity
import com.lantario.jsbridge.IRpc
import com.lantario.jsbridge.IRpcSend
import com.lantario.jsbridge.RpcRequest

class OpenNativeRpc(
    private val act: FragmentActivity,
    private val rpcSend: IRpcSend,
    private val extMethod: ((RpcRequest) -> Unit)? = null
) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "openQrScan" -> {
                val intent = Intent(act, ScanQrActivity::class.java)
                act.startActivity(intent)
                // Replies false right after launching the activity, so the response carries no
                // scan result.
                rpcSend.sendResponse(rpcRequest, false)
            }
            else -> extMethod?.invoke(rpcRequest)
        }
    }
}
