/*
 * Stores and reads strings in the private "code" preferences file; writes commit synchronously and
 * return whether they succeeded, and a missing key reads as an empty string.
 */
package com.lantario.code.util

import android.content.Context
import android.content.SharedPreferences

object CodeSharedPref {

    private fun getSharedPref(ctx: Context): SharedPreferences {
        return ctx.getSharedPreferences("code", Context.MODE_PRIVATE)
    }

    fun putString(ctx: Context, key: String, value: String): Boolean {
        return getSharedPref(ctx).edit().putString(key, value).commit()
    }

    fun getString(ctx: Context, key: String): String {
        return getSharedPref(ctx).getString(key, "")!!
    }



}
