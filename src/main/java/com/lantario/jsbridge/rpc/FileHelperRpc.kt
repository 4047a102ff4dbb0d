/*
 * Carries out file requests from the web page. Each method reads positional arguments from a JSON
 * array in rpcRequest.params, calls FileUtil and replies through rpcSend, mostly with a boolean.
 * Incoming paths may start with prefixPath, which clearPrefixPath strips first, and save keeps its
 * deleting and writing inside rootPath. Unlisted methods go to extMethod, and no reply is sent
 * when it is null.
 */
package com.lantario.jsbridge.rpc

import com.google.gson.JsonArray
import com.lantario.jsbridge.IRpc
import com.lantario.jsbridge.IRpcSend
import com.lantario.jsbridge.InstructionParse
import com.lantario.jsbridge.RpcRequest
import com.lantario.jsbridge.util.FileUtil
import java.io.File

/**
 * 用于文件操作的 rpc
 * 提供给前端告诉 Native 执行文件操作。
 * 提供 rename、delete 文件等方法
 */
class FileHelperRpc(private val rootPath: String, private val prefixPath: String, private val rpcSend: IRpcSend, private val extMethod: ((RpcRequest) -> Unit)? = null): IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "rename" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val origin = clearPrefixPath(params[0].asString)
                val target = params[1].asString
                val res = FileUtil.renameFile(origin, target)
                rpcSend.sendResponse(rpcRequest, res != null)
            }

            "delete" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val origin = params[0].asString
                val res = FileUtil.deleteFile(clearPrefixPath(origin))
                rpcSend.sendResponse(rpcRequest, res)
            }

            "save" -> {
                // 保存到文件，并且提供新的文件路径
                // path，content，如果 path 存在，则先删除之（只删 rootPath 里的）
                // 向前端提供文件路径；写不进 rootPath 时回 false
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val path = params[0].asString
                val file = File(path)
                // A path that does not exist is used whole as the name under rootPath, while an
                // existing one keeps only its name, e.g. "/a/b/c.txt" gives "c.txt".
                var fileName = path
                if (file.exists()) {
                    // 已经存在，先删除之
                    fileName = file.name
                    if (FileUtil.isInDir(file, rootPath)) file.delete()
                }
                val content = params[1].asString
                // The target is checked again because a whole path kept as the name may resolve
                // outside rootPath; in that case nothing is written and the reply is false.
                val saved = if (FileUtil.isInDir(File(rootPath, fileName), rootPath)) FileUtil.writeFileO(content, rootPath, fileName) else null
                rpcSend.sendResponse(rpcRequest, if (saved == null) false else fileName)
            }

            "copyFile" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val fileUrl = params[0].asString
                val res = FileUtil.copyFile(clearPrefixPath(fileUrl))
                rpcSend.sendResponse(rpcRequest, res != null)
            }

            else -> {
                if (extMethod != null) {
                    extMethod.invoke(rpcRequest)
                }
            }
        }
    }

    /**
     * 去掉前缀path
     */
    fun clearPrefixPath(path: String): String {
        var p = path
        if (p.indexOf(prefixPath) == 0) {
            // The extra character skips the separator after the prefix: with prefixPath "/fonts",
            // "/fonts/a.ttf" gives "a.ttf".
            p = p.substring(prefixPath.length + 1)
        }
        return p
    }
}
