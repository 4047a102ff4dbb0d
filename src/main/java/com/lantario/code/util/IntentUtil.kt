/*
 * Builds and launches intents for system pages and the app's own screens: picking any file,
 * opening a web page, the app's settings detail page and the code page. Both openCodePage
 * overloads build their intent with createCodeIntent, so the outfit, phase and name extras are set
 * the same way, and the longer overload only adds path.
 */
package com.lantario.code.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.lantario.code.ui.code.CodeActivity
import com.lantario.code.ui.web.WebActivity

class IntentUtil {
    companion object {

        /**
         * The chosen file comes back in the activity's onActivityResult under requestCode; below
         * API 19 it uses GET_CONTENT because OPEN_DOCUMENT is not available there.
         */
        fun selectSystemFile(activity: Activity, requestCode: Int) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { //api 老于4.4的选择文件方式
                val intent = Intent()
                intent.action = Intent.ACTION_GET_CONTENT
                intent.type = "*/*"
                activity.startActivityForResult(intent, requestCode)
            } else {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                activity.startActivityForResult(intent, requestCode)
            }
        }

        fun openBrowser(activity: Activity, url: String) {
            WebActivity.start(activity, url)
        }

        fun openAppDetailPage(act: Activity) {
            // 应用管理 -> 应用 -> 详情页面
            val localIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                Uri.fromParts(
                    "package",
                    act.packageName,
                    null
                )
            )
            // NEW_TASK makes the settings page open in its own task instead of stacking on this
            // one.
            localIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            act.startActivity(localIntent)
        }

        fun openCodePage(activity: Activity, outfit: String, phase: String, name: String) {
            activity.startActivity(createCodeIntent(activity, outfit, phase, name))
        }

        private fun createCodeIntent(
            activity: Activity,
            outfit: String,
            phase: String,
            name: String
        ): Intent {
            val intent = Intent(activity, CodeActivity::class.java)
            intent.putExtra("outfit", outfit)
            intent.putExtra("phase", phase)
            intent.putExtra("name", name)
            return intent
        }

        fun openCodePage(
            activity: Activity,
            outfit: String,
            phase: String,
            name: String,
            path: String
        ) {
            val intent = createCodeIntent(activity, outfit, phase, name)
            intent.putExtra("path", path)
            activity.startActivity(intent)
        }

    }
}
