/*
 * Downloads zip resource packages for the page and unpacks each into a folder under the external
 * cache directory, then answers existence and listing queries against that same folder.
 * getFileName is the shared key: download, ieExistProjectResource and getProjectResourceList each
 * derive the folder name from it, so they agree only when called with the same four values.
 * Download results do not come back as return values but as window.downloadProgress,
 * downloadFinish and downloadError calls posted into the WebView.
 */
package com.lantario.code.nativei

import android.app.Activity
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.download.library.DownloadListenerAdapter
import com.download.library.Downloader
import com.download.library.Extra
import com.lantario.code.WebReadLocalFileService
import com.lantario.code.util.DownloadUtil
import com.lantario.jsbridge.util.FileUtil
import com.lantario.code.util.GsonUtil
import com.lantario.code.util.MD5Utils
import com.lantario.code.util.ZipUtils
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

class AppResource(
    private val act: Activity,
    private val webView: WebView,
    private val webReadLocalFileService: WebReadLocalFileService
) {
    /**
     * Resolved once at construction; the !! makes construction throw a NullPointerException when
     * the external cache directory is unavailable.
     */
    private val cacheDir = webView.context.externalCacheDir!!.absolutePath

    //下载资源
    @JavascriptInterface
    fun download(
        outfit: String,
        phase: String,
        type: String,
        name: String,
        downloadUrl: String?
    ): String {
        if (downloadUrl == null) {
            // JavascriptInterface methods run off the UI thread and evaluateJavascript must run on
            // the WebView's thread, so every reply to the page is posted.
            webView.post {
                webView.evaluateJavascript("window.downloadError()", null)
            }
            return "1"
        }
        // Every download known to DownloadUtil is paused before this one is queued.
        DownloadUtil.pausedAll(webView.context)
        DownloadUtil.downloadFile(webView.context, downloadUrl, name, object :
            DownloadListenerAdapter() {
            override fun onStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long,
                extra: Extra?
            ) {

            }

            override fun onResult(t: Throwable?, p: Uri?, pc: String?, e: Extra?): Boolean {
                // A failed download ends here with no file; its error reaches the page on the STATUS_ERROR status change.
                val path = p?.path ?: return super.onResult(t, p, pc, e)
                // This is the same key ieExistProjectResource checks, so once unpacking succeeds
                // that check returns "1" for the same arguments.
                val fileName = getFileName(outfit, phase, type, name)
                // The archive is unpacked only if every entry stays inside the target folder; one
                // entry such as "../x" fails the check, nothing is unpacked and the page gets
                // downloadError.
                val entriesInside = entriesStayInside(path, File(cacheDir, fileName))
                if (entriesInside) {
                    ZipUtils.unzip(path, cacheDir, fileName)
                }
                //删除zip
                val file = File(path)
                // The zip is removed whether or not it was unpacked, leaving only the unpacked
                // folder.
                if (file.exists()) file.delete()
                webView.post {
                    webView.evaluateJavascript(
                        if (entriesInside) "window.downloadFinish()" else "window.downloadError()",
                        null
                    )
                }
                return super.onResult(t, p, pc, e)
            }

            override fun onProgress(url: String?, downloadedSize: Long, totalSize: Long, usedT: Long) {
                // Whole-number percent: 512 of 2048 bytes gives "25%". No percent without a total size.
                if (totalSize <= 0) return super.onProgress(url, downloadedSize, totalSize, usedT)
                // Multiplying before dividing keeps the integer result: 512 / 2048 alone would
                // already be 0.
                val progressStr = "${(100 * downloadedSize) / totalSize}%"
                println("progressStr = $progressStr")
                webView.post {
                    webView.evaluateJavascript("window.downloadProgress('${progressStr}')", null)
                }
                super.onProgress(url, downloadedSize, totalSize, usedT)
            }

            override fun onDownloadStatusChanged(extra: Extra?, downloadStatus: Int) {
                super.onDownloadStatusChanged(extra, downloadStatus)
                // Only STATUS_ERROR is acted on; every other status change reaches only the super
                // implementation.
                when (downloadStatus) {
                    //下载出错
                    Downloader.STATUS_ERROR -> {
                        webView.post {
                            webView.evaluateJavascript("window.downloadError()", null)
                        }
                    }
                }
            }
        })
        // Always "1". The outcome, a missing address included, arrives through the window callbacks.
        return "1"
    }

    /**
     * The parts are joined with no separator in the order outfit, phase, name, type, which differs
     * from the parameter order, and the MD5 of that string names the folder.
     */
    fun getFileName(outfit: String, phase: String, type: String, name: String): String =
        MD5Utils.MD5("$outfit$phase$name$type")

    /**
     * An archive that cannot be opened or read throws IOException and counts as failing, just like
     * one with an escaping entry. The separator is appended to the prefix so a sibling path passes
     * neither test: with base /c/abc, an entry resolving to /c/abcd/f starts with "/c/abc" but not
     * "/c/abc/".
     */
    private fun entriesStayInside(zipPath: String, destDir: File): Boolean {
        return try {
            val basePath = destDir.canonicalPath
            val prefix = basePath + File.separator
            ZipFile(zipPath).use { zip ->
                zip.entries().asSequence().all {
                    val entryPath = File(destDir, it.name).canonicalPath
                    // Equality admits an entry that resolves to the folder itself, such as "./".
                    entryPath == basePath || entryPath.startsWith(prefix)
                }
            }
        } catch (e: IOException) {
            false
        }
    }

    //停止下载
    @JavascriptInterface
    fun stopDownload() {
        // This is the same pause call that download makes before it starts.
        DownloadUtil.pausedAll(webView.context)
    }

    //判断项目资源是否存在
    @JavascriptInterface
    fun ieExistProjectResource(outfit: String, phase: String, type: String, name: String): String {
        // Only the folder's existence is checked, not what it contains.
        val path = "$cacheDir/${getFileName(outfit, phase, type, name)}"
        return if (File(path).exists()) "1" else "0"
    }

    //获取资源列表
    @JavascriptInterface
    fun getProjectResourceList(
        outfit: String,
        phase: String,
        type: String,
        name: String
    ): String {
        val path = "$cacheDir/" + getFileName(outfit, phase, type, name)
        // The result is a JSON array of paths mapped through webReadLocalFileService into
        // addresses the page can load.
        return GsonUtil.jsonToString(
            FileUtil.listFilePath(path) { o1: File, o2: File ->
                try {
                    // For type "dj", files compare by their names parsed as integers through
                    // FileUtil.getFileName, so 2 sorts before 10. For any other type, or when a
                    // name fails to parse, the comparator returns 1.
                    if (type == "dj") {
                        val fileName1 = FileUtil.getFileName(o1.name).toInt()
                        val fileName2 = FileUtil.getFileName(o2.name).toInt()
                        return@listFilePath fileName1 - fileName2
                    }
                } catch (e: Exception) {
                    return@listFilePath 1
                }
                return@listFilePath 1
            }.map { webReadLocalFileService.localPathToServicePath(it) }
        )
    }
}
