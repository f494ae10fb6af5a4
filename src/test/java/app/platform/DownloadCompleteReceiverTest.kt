/*
 * Checks under Robolectric the path from a Dart-side downloadUpdatePackage call to
 * DownloadCompleteReceiver's handling of the completion broadcast. Each test builds a fresh
 * MainActivity, whose onCreate registers the receiver, and drives the DownloadManager shadow
 * through completeDownload. The expected outcomes are the package installer on success with
 * install permission, the unknown-sources settings page without it, a toast and no activity on
 * failure, and nothing at all for another download's id.
 */
package app.platform

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.yuanqi.mohe.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadCompleteReceiverTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val downloadManager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @After
    fun resetInstallPermission() = shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)

    private fun download(url: String) = activity.channelBinding.invokeFromDart("downloadUpdatePackage", mapOf("url" to url))

    /**
     * The status always lands on this activity's own request, and id only changes the broadcast
     * extra, so a foreign id arrives while this request looks finished.
     */
    private fun completeDownload(status: Int, id: Long = activity.downloadId) {
        shadowOf(downloadManager.getRequest(activity.downloadId)).setStatus(status)
        // Only a successful download needs the APK to exist at updateApkFile, whose name the
        // installer URI ends with.
        if (status == DownloadManager.STATUS_SUCCESSFUL) activity.updateApkFile!!.writeText("apk")
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun downloadEnqueuesTheUpdateRequest() {
        // A blank URL answers false and an ftp URL answers the download_update_failed error.
        // Neither queues anything, so downloadId stays -1.
        assertEquals(false, download(" ").value)
        assertEquals("download_update_failed", download("ftp://example.com/app.apk").errorCode)
        assertEquals(-1L, activity.downloadId)

        assertEquals(true, download("https://example.com/app.apk").value)
        assertEquals("https://example.com/app.apk", shadowOf(downloadManager.getRequest(activity.downloadId)).uri.toString())
        assertEquals("update.apk", activity.updateApkFile!!.name)
    }

    @Test
    fun finishedDownloadStartsThePackageInstaller() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        download("https://example.com/app.apk")

        completeDownload(DownloadManager.STATUS_SUCCESSFUL)

        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals("content://com.yuanqi.mohe.update.fileprovider/updates/update.apk", started.dataString)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun withoutInstallPermissionUnknownSourcesSettingsOpen() {
        download("https://example.com/app.apk")

        completeDownload(DownloadManager.STATUS_SUCCESSFUL)

        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals("package:com.yuanqi.mohe", started.dataString)
    }

    @Test
    fun failedDownloadShowsAToastAndStartsNothing() {
        download("https://example.com/app.apk")

        completeDownload(DownloadManager.STATUS_FAILED)

        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun anotherDownloadsCompletionIsIgnored() {
        download("https://example.com/app.apk")

        // An id one above the queued download stands for some other download finishing, and the
        // receiver must neither toast nor start an activity.
        completeDownload(DownloadManager.STATUS_SUCCESSFUL, id = activity.downloadId + 1)

        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }
}
