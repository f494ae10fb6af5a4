/*
 * Sends calls through the activity's ChannelBinding as the Dart side would and checks
 * MethodChannelHandler's replies. These cover device info, cache cleanup, build number, unknown
 * methods, consent-gated analytics, external links and split-info forwarding. Device state is
 * planted in Robolectric shadows and system settings first, so each expected string can be traced
 * back to those inputs.
 */
package app.platform

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import android.provider.Settings
import androidx.window.embedding.EmbeddingCompat
import androidx.window.embedding.EmbeddingInterfaceCompat
import com.umeng.commonsdk.UMConfigure
import com.yuanqi.mohe.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MethodChannelHandlerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The url goes under the "url" key only when given; otherwise the call has null arguments.
     */
    private fun call(method: String, url: String? = null) =
        activity.channelBinding.invokeFromDart(method, url?.let { mapOf("url" to it) })

    @Test
    fun deviceInfoFormatsWhatTheDeviceReports() {
        val batteryManager = shadowOf(activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
        batteryManager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        // The charge counter is in µAh: 3,200,000 µAh at 80 % means a full charge of 4,000,000
        // µAh, the "4000 mAh" expected below.
        batteryManager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3_200_000)
        // 2,000,000 µA is 2 A, and at the 5000 mV voltage extra that makes 10 W. The current is
        // negative, yet the expected power is positive.
        batteryManager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -2_000_000)
        activity.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 5000)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC),
        )
        // Brightness runs from 0 to 255, and 128/255 is 50.2 %, shown as 50%.
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        shadowOf(activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(
            ActivityManager.MemoryInfo().apply {
                totalMem = 4L shl 30
                availMem = 1L shl 30
            },
        )
        // 1000 blocks of Robolectric's 4096-byte block size are 4,096,000 bytes, which is 3.9 MB
        // at 1024 per step. The 750 of 1000 blocks that are not free give 75.0%.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250)
        // These 1536 bytes are the 1.5 KB of releasable cache.
        File(activity.cacheDir, "pages").apply { mkdirs() }.resolve("a.bin").writeBytes(ByteArray(1536))

        val info = call("getDeviceInfo").value as Map<*, *>

        assertEquals("80%", info["batteryLevel"])
        assertEquals("约 4000 mAh", info["batteryStatus"])
        assertEquals("30.5 ℃", info["batteryTemperature"])
        assertEquals("10.0W 智能充电", info["chargingPower"])
        assertEquals("50%", info["brightness"])
        assertEquals("已用 3.0 GB / 4.0 GB", info["ramDesc"])
        assertEquals("总容量 3.9 MB", info["totalStorage"])
        assertEquals("75.0%", info["storageUsage"])
        assertEquals("1.5 KB", info["releasableCache"])
    }

    @Test
    fun deviceInfoShowsWhatTheDeviceDoesNotGiveAsUnavailable() {
        // Only current and voltage are planted. The expectations still leave charging power
        // pending rather than computed, and battery level, brightness, RAM and storage
        // unavailable.
        shadowOf(activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -2_000_000)
        activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_VOLTAGE, 5000))
        val info = call("getDeviceInfo").value as Map<*, *>

        listOf("batteryLevel", "batteryStatus", "brightness", "ramUsage", "ramDesc", "storageUsage").forEach {
            assertEquals(it, "不能展示", info[it])
        }
        assertEquals("系统未公开", info["batteryTemperature"])
        assertEquals("正在获取中", info["chargingPower"])
    }

    @Test
    fun cleanAppCacheDeletesEverythingUnderBothCacheDirectories() {
        File(activity.cacheDir, "images/thumbs").apply { mkdirs() }.resolve("a.png").writeText("png")
        File(activity.codeCacheDir, "b.dex").writeText("dex")

        assertEquals(true, call("cleanAppCache").value)
        // list() returns null for a missing directory, so both cache directories must still exist,
        // just empty.
        assertEquals(0, activity.cacheDir.list()!!.size + activity.codeCacheDir.list()!!.size)
    }

    @Test
    fun buildNumberAgreesWithTheManifest() {
        val versionCode = activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode
        assertEquals(versionCode.toString(), call("getAppBuildNumber").value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(call("launchRocket").isNotImplemented)
    }

    @Test
    fun analyticsStartsOnlyAfterPrivacyConsent() {
        // With no consent flag saved, the call errors and neither UMConfigure step runs.
        assertEquals("privacy_not_agreed", call("prepareUmengAnalyticsInitialization").errorCode)
        assertFalse(UMConfigure.preInitialized || UMConfigure.initialized)

        // Flutter's shared_preferences plugin keeps Dart keys in this file with a "flutter."
        // prefix. commit writes synchronously, so the next call sees the flag.
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.privacy_consent_agreed", true).commit()
        val reply = call("prepareUmengAnalyticsInitialization")

        assertNull(reply.errorCode)
        assertNull(reply.value)
        assertTrue(UMConfigure.preInitialized && UMConfigure.initialized)
        assertEquals("placeholder_appkey", UMConfigure.appKey)
        assertEquals("placeholder_channel", UMConfigure.channel)
    }

    @Test
    fun openExternalUrlStartsAViewActivityUnlessBlank() {
        assertEquals(false, call("openExternalUrl", "  ").value)
        assertNull(shadowOf(activity.application).nextStartedActivity)

        // The padded URL is trimmed before it becomes the intent's data.
        assertEquals(true, call("openExternalUrl", " https://example.com/help ").value)
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/help", started.dataString)
    }

    @Test
    fun splitInfoIsHandedToTheEmbeddingCallback() {
        var received: List<*>? = null
        val callback = object : EmbeddingInterfaceCompat.EmbeddingCallbackInterface {
            override fun onSplitInfoChanged(splitInfo: List<*>) {
                received = splitInfo
            }
        }
        // This constructor takes the embedding callback and compat object instead of an activity,
        // and accept must hand the list on unchanged.
        MethodChannelHandler(callback, EmbeddingCompat()).accept(listOf("a", "b"))
        assertEquals(listOf("a", "b"), received)
    }
}
