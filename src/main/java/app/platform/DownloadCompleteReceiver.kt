/*
 * Reacts to a finished download only when its id matches the activity's `downloadId`, and then
 * tries to hand the resulting APK to the system installer. It checks the `DownloadManager` status
 * first, then that `updateApkFile` exists. On API 26 and above it also checks whether the app may
 * request package installs. Each failed check shows a toast or settings screen and stops, so the
 * installer opens only after every check passes.
 */
package app.platform

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.yuanqi.mohe.MainActivity

class DownloadCompleteReceiver(val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no id extra yields -1L, which is then compared like any other id.
        val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // Broadcasts for unrelated downloads, including ones from other apps, end here without any
        // feedback.
        if (completedId != activity.downloadId) return

        val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // `use` closes the cursor; an empty result (the download record is gone) or a missing
        // status column both count as failure.
        val succeeded = downloadManager.query(DownloadManager.Query().setFilterById(completedId)).use { cursor ->
            if (!cursor.moveToFirst()) return@use false
            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if (statusIndex < 0) return@use false
            cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL
        }

        if (!succeeded) {
            Toast.makeText(context, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }

        // A null `updateApkFile` ends the handler silently, with no toast.
        val apkFile = activity.updateApkFile ?: return
        if (!apkFile.exists()) {
            Toast.makeText(activity, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }

        // When permission is missing, the user is sent to settings and this broadcast is consumed;
        // nothing here retries the install afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Toast.makeText(activity, "请允许安装未知来源应用后继续更新", Toast.LENGTH_LONG).show()
            activity.startActivity(settingsIntent)
            return
        }

        // `getUriForFile` throws if the authority has no matching provider or the file lies
        // outside its configured paths.
        val uri = FileProvider.getUriForFile(
            activity,
            "com.yuanqi.mohe.update.fileprovider",
            apkFile,
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer open the content URI, which it could not read
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(installIntent)
    }
}
