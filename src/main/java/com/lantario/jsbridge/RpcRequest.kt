package com.lantario.jsbridge

import com.google.gson.JsonElement

/**
 * One instruction from the page. id is echoed back as the page sent it; params is the JSON text
 * of the argument array.
 */
data class RpcRequest(
    val id: JsonElement?,
    val method: String,
    val params: String
)
