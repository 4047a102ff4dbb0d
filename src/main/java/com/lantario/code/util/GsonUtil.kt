/*
 * Parses JSON into a reified type with one shared Gson instance, and turns objects into JSON
 * through InstructionParse.gson.
 */
package com.lantario.code.util

import com.google.gson.Gson
import com.lantario.jsbridge.InstructionParse

object GsonUtil {

    private val gson = Gson()

    fun getGson(): Gson {
        return gson
    }

    inline fun <reified T> parse(data: String): T {
        return getGson().fromJson(data, T::class.java)
    }

    fun jsonToString(json: Any): String {
        return InstructionParse.gson.toJson(json)
    }


}
