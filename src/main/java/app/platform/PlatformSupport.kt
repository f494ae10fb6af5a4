/*
 * Reads the Umeng app key and channel from the manifest's application meta-data and passes them to
 * UMConfigure.init for a phone device with no push secret.
 */
package app.platform

import android.content.Context
import android.content.pm.PackageManager
import com.umeng.commonsdk.UMConfigure

object PlatformSupport {
    fun initUmeng(context: Context) {
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        UMConfigure.init(
            context,
            metaData.getString("UMENG_APPKEY"),
            metaData.getString("UMENG_CHANNEL"),
            UMConfigure.DEVICE_TYPE_PHONE,
            null,
        )
    }
}
