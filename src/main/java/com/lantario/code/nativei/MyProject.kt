/*
 * Gives the project-list page a JavaScript bridge to the saved .block files for one outfit and
 * phase. Through it the page lists them newest first, copies, renames and deletes them, and opens
 * them in the code page. Files live under the app's external files directory, in a folder named by
 * the MD5 of outfit plus phase, which is the same folder MyCode writes to. Each file's device name
 * is stored in shared preferences under its name from FileUtil.getFileName, so copy and rename
 * carry that entry over to the new name. Every path the page sends is checked against fileDir
 * before a file is changed.
 */
package com.lantario.code.nativei

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.lantario.code.WebReadLocalFileService
import com.lantario.code.util.CodeSharedPref
import com.lantario.jsbridge.util.FileUtil
import com.lantario.code.util.GsonUtil
import com.lantario.code.util.IntentUtil
import com.lantario.code.util.MD5Utils
import java.io.File
import java.util.Arrays
import java.util.HashMap
import org.json.JSONArray

//把数据从app传给页面
//本地文件方式
class MyProject(private val act: Activity, private val webView: WebView, private val webReadLocalFileService: WebReadLocalFileService) {
    private val fileDir: String

    init {
        // This must match MyCode's root, or the list will not show projects saved there.
        fileDir = webView.context.getExternalFilesDir(null)!!.absolutePath

    }

    @JavascriptInterface
    fun getProjectList(outfit: String, phase: String): String {
        // The page receives a JSON list of maps, and a missing folder gives an empty list.
        return GsonUtil.jsonToString(listFilePath(fileDir + "/" + getFileName(outfit, phase)))
    }

    /**
     * This must hash exactly like MyCode.getFileName.
     */
    fun getFileName(outfit: String, phase: String): String {
        return MD5Utils.MD5(outfit + phase)
    }

    private fun isInFileDir(file: File): Boolean = FileUtil.isInDir(file, fileDir)

    private fun listFilePath(rootPath: String): ArrayList<HashMap<String, Any>> {
        val projectList = ArrayList<HashMap<String, Any>>()
        val dirFile = File(rootPath)
        if (dirFile.exists()) {
            // listFiles returns null when the folder cannot be read, which also ends in an empty
            // list.
            val files = dirFile.listFiles() ?: return projectList
            //按文件修改时间降序排列
            Arrays.sort(files) { f1, f2 ->
                val diff = f2.lastModified() - f1.lastModified()
                // Files are sorted newest first. If f2 was modified at 2000 and f1 at 1000, diff
                // is 1000, and returning 1 puts f1 after f2. Mapping the Long to -1, 0 or 1 avoids
                // a narrowing cast.
                if (diff > 0L) 1 else if (diff == 0L) 0 else -1
            }
            for (f in files) {
                // Only .block files are listed, and other files in the folder are skipped.
                if (FileUtil.getFileType(f.name) == "block") {
                    projectList.add(getItemProjectData(f))
                }
            }
        }
        return projectList
    }

    private fun getItemProjectData(file: File): HashMap<String, Any> {
        val fileName = FileUtil.getFileName(file.name)
        val parseMap = HashMap<String, Any>()
        parseMap["path"] = file.absolutePath
        parseMap["time"] = file.lastModified()
        parseMap["fileName"] = fileName
        // The lookup uses the same key MyCode.saveNewProject wrote.
        parseMap["deviceName"] = CodeSharedPref.getString(act, fileName)
        return parseMap
    }

    //复制文件 返回新项目的数据
    @JavascriptInterface
    fun copy(filePath: String): String {
        //先找此源文件
        val sourceFile = File(filePath)
        // An empty string tells the page the copy failed: the file is missing, lies outside
        // fileDir, or copyFile returned null.
        if (!sourceFile.exists() || !isInFileDir(sourceFile)) {
            return ""
        }
        val newItemPath = FileUtil.copyFile(filePath) ?: return ""
        val fileName = FileUtil.getFileName(newItemPath.name)
        val sourceFileName = FileUtil.getFileName(sourceFile.name)
        val deviceName = CodeSharedPref.getString(act, sourceFileName)
        // The copy inherits the source's device name under its own key.
        CodeSharedPref.putString(act, fileName, deviceName)
        return GsonUtil.jsonToString(getItemProjectData(newItemPath))
    }

    //修改名字 返回是否成功
    @JavascriptInterface
    fun rename(filePath: String, newName: String): Boolean {
        //先找此源文件
        val sourceFile = File(filePath)
        // newName must be a bare name. "x/y" has the File name "y", so it is refused.
        if (!sourceFile.exists() || !isInFileDir(sourceFile) || File(newName).name != newName) {
            return false
        }
        val newItemPath = FileUtil.renameFile(filePath, newName) ?: return false
        val fileName = FileUtil.getFileName(newItemPath.name)
        val sourceFileName = FileUtil.getFileName(sourceFile.name)
        val deviceName = CodeSharedPref.getString(act, sourceFileName)
        // The device name is copied to the new key, and the old key is left in place.
        CodeSharedPref.putString(act, fileName, deviceName)
        return true
    }

    //删除项目文件
    @JavascriptInterface
    fun delete(filePath: String): String {
        // filePath holds a JSON array of paths, and malformed JSON makes JSONArray throw. Paths
        // outside fileDir are skipped, and "1" is returned either way.
        val jsonArray = JSONArray(filePath)
        for (i in 0 until jsonArray.length()) {
            val path = jsonArray.get(i).toString()
            if (isInFileDir(File(path))) {
                FileUtil.deleteFile(path)
            }
        }
        return "1"
    }

    //新建项目
    @JavascriptInterface
    fun createNewProject(outfit: String, phase: String, name: String): Boolean {
        // This returns true as soon as IntentUtil has been asked to open the page.
        IntentUtil.openCodePage(act, outfit, phase, name)
        return true
    }

    //打开
    @JavascriptInterface
    fun openProject(outfit: String, phase: String, name: String, filePath: String): Boolean {
        // Unlike createNewProject, this also passes filePath, so the code page gets the existing
        // file.
        IntentUtil.openCodePage(act, outfit, phase, name, filePath)
        return true
    }


}
