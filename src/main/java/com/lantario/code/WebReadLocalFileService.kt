/*
 * Translates between local file locations and URLs made of httpBaseUrl plus a "localhost" segment.
 * readLocalFile strips that prefix and any "?time=" suffix. It then opens absolute paths as files
 * and content: URIs through the activity's resolver. The other methods build the same prefix or
 * strip it off.
 */
package com.lantario.code

import android.app.Activity
import android.net.Uri
import android.text.TextUtils

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URLDecoder

class WebReadLocalFileService(private val cxt: Activity, private val httpBaseUrl: String) {

    val localFileStart = "localhost"

    val baseUrl = "$httpBaseUrl/$localFileStart"

    /**
     * Returns null for URLs outside baseUrl and for paths that are neither absolute nor content:
     * URIs. Only the absolute form is percent-decoded.
     */
    fun readLocalFile(url: String): InputStream? {
        if (url.startsWith(baseUrl)) {
            val path = getLocalFilePath(url)
            if (path.startsWith("/")) {
                return FileInputStream(URLDecoder.decode(path,"UTF-8"))
            }
            if (path.startsWith("content:")) {
                return cxt.contentResolver.openInputStream(Uri.parse(path))
            }
        }
        return null
    }

    private fun getLocalFilePath(url: String): String {
        var result = url
        val startIndex = result.indexOf("/$localFileStart")
        if (startIndex >= 0) {
            // Example: localPathToServicePath("/sdcard/a.png") gives "$baseUrl//sdcard/a.png".
            // Here "/localhost//sdcard/a.png?time=5" loses "/localhost/" and becomes
            // "/sdcard/a.png?time=5", which keeps the leading slash that readLocalFile tests for.
            result = result.subSequence(startIndex, result.length).toString().replace("/$localFileStart/", "")
        }
        val endIndex = result.lastIndexOf("?time=")
        if (endIndex >= 0) {
            result = result.subSequence(0, endIndex).toString()
        }
        return result
    }

    fun localPathToServicePath(path: String): String {
        if (TextUtils.isEmpty(path)) {
            return path
        }
        return "$baseUrl/$path"
    }

    fun requestPathToLocalPath(requestPath: String) = requestPath.replace(localFileStart + File.separator, "")

    fun requestHttpPathToLocalPath(requestPath: String) = requestPath.replace(baseUrl + File.separator, "")
}
