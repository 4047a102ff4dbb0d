/*
 * Hands downloads to the shared Downloader instance. Files go to the external cache folder, or to
 * the internal cache when externalCacheDir is null. pausedAll pauses every download the Downloader
 * holds.
 */
package com.lantario.code.util

import android.content.Context
import com.download.library.DownloadListenerAdapter
import com.download.library.Downloader
import java.io.File

object DownloadUtil {

    /**
     * Downloads url into the app's cache as name.
     */
    fun downloadFile(ctx: Context, url: String, name: String, listener: DownloadListenerAdapter) {
        Downloader.getInstance().download(url, File(ctx.externalCacheDir ?: ctx.cacheDir, name), listener)
    }

    fun pausedAll(ctx: Context) {
        Downloader.getInstance().pauseAll()
    }
}
