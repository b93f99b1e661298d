/*
 * Opens the Android share chooser from JS with either text or a single media file. A non-empty
 * shareUrl without a photoUri sends plain text built from desc and the URL. Otherwise a local
 * video or photo path is turned into a URI through the app's FileProvider, read access is granted
 * to every app that can receive it, and the chooser is launched. The promise resolves true once
 * the chooser starts. It rejects with -10087 when the file is missing and with -10086 on any
 * launch error.
 */
package com.zenvivex.yourbox.modules.share

import android.content.ClipData
import android.content.Intent
import android.content.pm.ResolveInfo
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.zenvivex.yourbox.utils.media.FileProvider
import java.io.File

class QDSystemShareModule(private val reactContext: ReactApplicationContext) :
    
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "QDSystemShareModule"
    }

    @ReactMethod
    fun share(param: ReadableMap, promise: Promise) {

        // Absent keys become null, and title is a var because an empty title is reset to null
        // below.
        var title = if (param.hasKey("title")) param.getString("title") else null
        val desc = if (param.hasKey("desc")) param.getString("desc") else null
        val shareUrl = if (param.hasKey("shareUrl")) param.getString("shareUrl") else null
        val photoUri = if (param.hasKey("photoUri")) param.getString("photoUri") else null
        val videoUri = if (param.hasKey("videoUri")) param.getString("videoUri") else null

        // An absent or empty title falls back to the fixed default, which serves as both the
        // chooser title and EXTRA_TITLE.
        if (title != null && title.isNotEmpty() == false) {
            title = null
        }
        
        val shareTitle = title ?: "分享"
        
        // The text branch is taken whenever shareUrl is set and photoUri is empty, even if
        // videoUri is given, in which case the video is not shared.
        if (shareUrl != null && shareUrl.isNotEmpty() && (photoUri == null || photoUri.isEmpty())) {
            try {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TITLE, shareTitle)
                    // An empty desc is dropped, so desc "Hi" with url "u" gives "Hi\nu", and no
                    // desc gives just "u".
                    val textParts = listOfNotNull(
                        desc?.takeIf { it.isNotEmpty() },
                        shareUrl
                    )
                    val shareText = textParts.joinToString("\n")
                    putExtra(Intent.EXTRA_TEXT, shareText)
                }
                
                val chooser = Intent.createChooser(shareIntent, shareTitle)
                // The context here is not an Activity, so the chooser needs a new task to start.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactContext.startActivity(chooser)
                promise.resolve(true)
            } catch (e: Exception) {
                e.printStackTrace()
                promise.reject("-10086", "分享失败")
            }
            return
        }

        // A video takes priority over a photo when both are given, and the same test picks the
        // MIME type below.
        val imagePath = when {
            videoUri != null && videoUri.isNotEmpty() -> videoUri
            else -> photoUri
        }
        
        if (imagePath != null && imagePath.isNotEmpty()) {
            val cleanedPath = imagePath.removePrefix("file://")
            val file = File(cleanedPath)
            
            if (!file.exists()) {
                promise.reject("-10087", "文件不存在")
                return
            }
            
            try {
                val fileUri = FileProvider.getUriForFile(
                    reactContext,
                    reactContext.packageName + ".fileprovider",
                    file
                )
                
                val type = if (videoUri != null && videoUri.isNotEmpty()) "video/*" else "image/*"
                
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    this.type = type
                    putExtra(Intent.EXTRA_STREAM, fileUri)
                    putExtra(Intent.EXTRA_TITLE, shareTitle)
                    putExtra(Intent.EXTRA_TEXT, desc)
                    // ClipData carries the URI so the read-grant flag applies to it when the
                    // intent is passed on.
                    clipData = ClipData.newUri(reactContext.contentResolver, shareTitle, fileUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                

                // Read access is granted explicitly to every package that can handle the send
                // intent, because the actual target is only picked later inside the chooser.
                val resInfoList: List<ResolveInfo> = reactContext.packageManager.queryIntentActivities(shareIntent, 0)
                for (resolveInfo: ResolveInfo in resInfoList) {
                    reactContext.grantUriPermission(resolveInfo.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                
                val chooser = Intent.createChooser(shareIntent, shareTitle)
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                reactContext.startActivity(chooser)
                promise.resolve(true)
            } catch (e: Exception) {
                e.printStackTrace()
                promise.reject("-10086", "分享失败")
            }
        } else {
            // Reached when the text branch did not apply and neither videoUri nor photoUri is set,
            // and it reports the same code as a missing file.
            promise.reject("-10087", "文件不存在")
        }
    }
}
