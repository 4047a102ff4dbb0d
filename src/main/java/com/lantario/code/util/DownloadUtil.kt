package com.lantario.code.util

import android.content.Context
import com.download.library.DownloadListenerAdapter
import com.download.library.Downloader
import java.io.File

object DownloadUtil {

    /**
     * Downloads url into the app's cache as name; a null url starts nothing.
     */
    fun downloadFile(ctx: Context, url: String?, name: String, listener: DownloadListenerAdapter) {
        if (url == null) return
        Downloader.getInstance().download(url, File(ctx.externalCacheDir ?: ctx.cacheDir, name), listener)
    }

    fun pausedAll(ctx: Context) {
        Downloader.getInstance().pauseAll()
    }
}
