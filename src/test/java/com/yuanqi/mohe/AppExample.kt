/*
 * Turns JVM system properties into device state, makes at most one channel call, and prints what
 * follows from it. The output covers the reply, the analytics state, any queued download and its
 * outcome, every started activity and the latest toast. Consent must be saved before the call,
 * since the handler checks it then. Install permission is also set up front, so it is in place
 * when a completed download reaches the receiver. Split forwarding runs on its own and needs no
 * method property.
 */
package com.yuanqi.mohe

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.window.embedding.EmbeddingCompat
import androidx.window.embedding.EmbeddingInterfaceCompat
import app.platform.MethodChannelHandler
import com.umeng.commonsdk.UMConfigure
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The README's start: launches MainActivity as Android does and plays the Dart side, the window extensions
// and DownloadManager as the -D options ask, printing what the app answers and does.
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (System.getProperty("consent") == "true") {
            activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.privacy_consent_agreed", true).commit()
        }
        if (System.getProperty("installAllowed") == "true") shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        System.getProperty("split")?.let { split ->
            val callback = object : EmbeddingInterfaceCompat.EmbeddingCallbackInterface {
                override fun onSplitInfoChanged(splitInfo: List<*>) = println("split info received: $splitInfo")
            }
            MethodChannelHandler(callback, EmbeddingCompat()).accept(split.split(","))
        }
        // Without a method property the run ends here, after any split forwarding.
        val method = System.getProperty("method") ?: return
        val url = System.getProperty("url")
        val reply = activity.channelBinding.invokeFromDart(method, url?.let { mapOf("url" to it) })
        // Not implemented is checked first, then an error code; otherwise the value is printed,
        // even when null.
        when {
            reply.isNotImplemented -> println("$method: not implemented")
            reply.errorCode != null -> println("$method: error ${reply.errorCode}: ${reply.errorMessage}")
            else -> println("$method: ${reply.value}")
        }
        if (method == "prepareUmengAnalyticsInitialization") {
            with(UMConfigure) { println("analytics: appKey=$appKey channel=$channel preInitialized=$preInitialized initialized=$initialized") }
        }
        // A downloadId other than -1 shows that the call queued an update, and only then is there
        // a request to print or complete.
        if (activity.downloadId != -1L) {
            val downloadManager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
            val request = shadowOf(downloadManager.getRequest(activity.downloadId))
            println("download request: ${request.uri} -> ${request.destination}")
            System.getProperty("download")?.let { download ->
                val successful = download == "successful"
                request.setStatus(if (successful) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED)
                if (successful) activity.updateApkFile!!.writeText("apk")
                activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.downloadId))
                // Idling the main looper delivers the broadcast to the receiver before anything
                // below is printed.
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        val application = shadowOf(activity.application)
        // nextStartedActivity removes each intent it returns and gives null once none are left,
        // which ends the sequence. Every started activity therefore prints once, in start order.
        generateSequence { application.nextStartedActivity }.forEach {
            println("started activity: action=${it.action} data=${it.data} type=${it.type} flags=0x${Integer.toHexString(it.flags)}")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
    }
}
