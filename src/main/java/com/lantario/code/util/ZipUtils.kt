/*
 * Extracts a zip file to disk with java.util.zip.
 */
package com.lantario.code.util

import java.io.File
import java.util.zip.ZipFile

object ZipUtils {

    /**
     * Extracts every entry of the zip into destDir/folderName, folders included.
     */
    fun unzip(zipPath: String, destDir: String, folderName: String) {
        val target = File(destDir, folderName)
        target.mkdirs()
        ZipFile(zipPath).use { zip ->
            for (entry in zip.entries()) {
                // Each entry lands at its own relative path under target. Folders are made for
                // directory entries and for each file's parent, since a zip need not list its
                // folders.
                val file = File(target, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    // A file already at that path is overwritten.
                    zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
                }
            }
        }
    }
}
