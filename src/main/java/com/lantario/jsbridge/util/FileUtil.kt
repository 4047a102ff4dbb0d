/*
 * File helpers for the page bridges: writing, reading, copying, renaming, deleting and listing
 * files by path, plus name splitting. Each method catches its IOException cases and reports them
 * as null, false or an empty value instead of throwing. copyFile and renameFile build new names
 * from getFileName and dottedFileType.
 */
package com.lantario.jsbridge.util

import android.content.Context
import java.io.File
import java.io.IOException

object FileUtil {

    /**
     * Writes content to dir/fileName, making dir first; null when it cannot be written.
     */
    fun writeFileO(content: String, dir: String, fileName: String): File? {
        return try {
            File(dir).mkdirs()
            // writeText replaces any existing content; a folder that cannot be made surfaces as
            // the IOException caught below.
            File(dir, fileName).apply { writeText(content) }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    fun readFileI(path: String?): String? {
        val file = File(path ?: return null)
        // A missing file or a folder gives null, just as a null path does.
        return if (file.isFile) file.readText() else null
    }

    fun getTxtFromAssets(ctx: Context, path: String): String {
        return try {
            ctx.assets.open(path).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            ""
        }
    }

    /**
     * Copies the file into its own folder as "name(n).ext", with the first n that no file there has;
     * null when it cannot be copied.
     */
    fun copyFile(path: String): File? {
        val source = File(path)
        val extension = dottedFileType(source.name)
        var index = 1
        var target: File
        do {
            // The number is read before the increment, so "a.block" is tried as "a(1).block", then
            // "a(2).block", until a free name turns up.
            target = File(source.parentFile, "${getFileName(source.name)}($index)$extension")
            index++
        } while (target.exists())
        return try {
            // copyTo refuses an existing target or a missing source with IOException subclasses,
            // and both cases give null.
            source.copyTo(target)
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Renames the file in its folder to newName, keeping the old extension; null when a file of
     * that name is there already or the rename fails.
     */
    fun renameFile(path: String, newName: String): File? {
        val source = File(path)
        val extension = dottedFileType(source.name)
        // The old extension is appended to newName: "a.block" renamed to "b" becomes "b.block".
        val target = File(source.parentFile, newName + extension)
        return if (!target.exists() && source.renameTo(target)) target else null
    }

    fun deleteFile(path: String): Boolean = File(path).delete()

    /** Whether the file, links and ".." resolved, lies inside dir. */
    fun isInDir(file: File, dir: String): Boolean {
        val base = File(dir).canonicalFile
        // The separator stops a sibling such as "/p2/x" from matching dir "/p"; the folder itself
        // does not count as inside itself.
        return file.canonicalFile.path.startsWith(base.path + File.separator)
    }

    /**
     * The absolute paths of the folder's files, sorted by comparator when one is given.
     */
    fun listFilePath(dir: String, comparator: ((File, File) -> Int)? = null): List<String> {
        val files = File(dir).listFiles()?.filter { it.isFile } ?: return emptyList()
        return (if (comparator == null) files else files.sortedWith(Comparator(comparator))).map { it.absolutePath }
    }

    fun getFileName(name: String): String {
        val index = name.lastIndexOf('.')
        // index > 0 keeps a leading-dot name whole: ".cfg" stays ".cfg", while "a.tar.gz" gives
        // "a.tar".
        return if (index > 0) name.substring(0, index) else name
    }

    fun getFileType(name: String): String {
        val index = name.lastIndexOf('.')
        return if (index > 0) name.substring(index + 1) else ""
    }

    /** ".ext", or "" for a name without extension. */
    private fun dottedFileType(name: String) = getFileType(name).let { if (it.isEmpty()) "" else ".$it" }
}
