/*
 * Hosts the app's method channel and its update download. onCreate wraps the application context
 * in a ChannelBinding and installs a MethodChannelHandler that calls back into this activity. It
 * also registers DownloadCompleteReceiver for DownloadManager completion broadcasts until
 * onDestroy. downloadUpdatePackage queues the APK into the app's external Downloads folder and
 * leaves the download id and target file in public fields for the receiver to read. The companion
 * helpers sum a directory tree's file sizes and render byte counts as readable text.
 */
package com.yuanqi.mohe

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import androidx.core.content.ContextCompat
import app.platform.DownloadCompleteReceiver
import app.platform.MethodChannelHandler
import binding.ChannelBinding
import com.umeng.commonsdk.UMConfigure
import java.io.File

class MainActivity : Activity() {
    lateinit var channelBinding: ChannelBinding
    /**
     * -1 means no update download has been queued yet; every enqueue replaces it.
     */
    var downloadId = -1L
    var updateApkFile: File? = null
    private val downloadCompleteReceiver = DownloadCompleteReceiver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        channelBinding = ChannelBinding(applicationContext)
        channelBinding.handler = MethodChannelHandler(this, channelBinding)
        ContextCompat.registerReceiver(
            this,
            downloadCompleteReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    override fun onDestroy() {
        unregisterReceiver(downloadCompleteReceiver)
        super.onDestroy()
    }

    fun prepareUmengAnalytics(binding: ChannelBinding) {
        val metaData = binding.applicationContext.packageManager
            .getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        UMConfigure.preInit(binding.applicationContext, metaData.getString("UMENG_APPKEY"), metaData.getString("UMENG_CHANNEL"))
    }

    fun downloadUpdatePackage(url: String): Boolean {
        val request = DownloadManager.Request(Uri.parse(url))
            .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, UPDATE_APK_NAME)
        downloadId = (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        updateApkFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UPDATE_APK_NAME)
        return true
    }

    companion object {
        private const val UPDATE_APK_NAME = "update.apk"

        fun formatBytes(bytes: Long): String {
            if (bytes < 1024) return "$bytes B"
            // unit is the highest set bit divided by 10, which is the largest power of 1024 that
            // fits. For 1536 the top bit is 10, so unit is 1, the divisor is 1024 and the prefix
            // is "KMGTPE"[0], giving "1.5 KB".
            val unit = (63 - java.lang.Long.numberOfLeadingZeros(bytes)) / 10
            return "%.1f %sB".format(bytes.toDouble() / (1L shl unit * 10), "KMGTPE"[unit - 1])
        }

        fun directorySize(directory: File): Long = directory.walk().filter { it.isFile }.sumOf { it.length() }
    }
}
