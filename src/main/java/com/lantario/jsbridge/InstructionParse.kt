/*
 * Turns the page's JSON instruction into an RpcRequest with one shared Gson, which JsBridge also
 * uses for replies.
 */
package com.lantario.jsbridge

import com.google.gson.Gson
import com.google.gson.JsonObject

object InstructionParse {

    val gson = Gson()

    /**
     * Reads {"id":…,"method":…,"params":[…]}; a missing params becomes an empty array.
     */
    fun parse(instruction: String): RpcRequest {
        val json = gson.fromJson(instruction, JsonObject::class.java)
        // A missing method field makes this line throw.
        return RpcRequest(json.get("id"), json.get("method").asString, json.get("params")?.toString() ?: "[]")
    }
}
