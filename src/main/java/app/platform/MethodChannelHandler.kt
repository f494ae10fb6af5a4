/*
 * Serves method-channel calls for the main activity. `onMethodCall` switches on the method name
 * and replies through `MethodResult` exactly once per call. It can gather device, battery, storage
 * and network figures into a string map, clear the app's cache directories, start analytics only
 * once stored privacy consent exists, open URLs and start an update download. `owner` and
 * `argument` are untyped and cast on use: `owner` to `MainActivity` for calls, and `argument` to
 * `ChannelBinding` in the analytics branch but to `EmbeddingCompat` in `accept`. The instance
 * therefore has to be built with the types the path it serves expects, or a `ClassCastException`
 * is thrown.
 */
package app.platform

import binding.ChannelBinding
import reply.MethodResult
import channel.MethodCall
import channel.MethodCallHandler
import channel.ResultBase
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import androidx.window.embedding.EmbeddingCompat
import androidx.window.embedding.EmbeddingInterfaceCompat
import androidx.window.extensions.core.util.function.Consumer
import com.yuanqi.mohe.MainActivity
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlin.math.abs

class MethodChannelHandler(
    val owner: Any,
    val argument: Any,
) : MethodCallHandler, Consumer<Any> {
    /**
     * Branches that reply early return at once, so no call is answered twice.
     */
    override fun onMethodCall(call: MethodCall, result: ResultBase) {
        val activity = owner as MainActivity
        val methodResult = result as MethodResult
        when (call.method) {
            "getDeviceInfo" -> {
                val displayMetrics = activity.resources.displayMetrics
                val batteryManager = activity.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                val batteryPercentage = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                // If `StatFs` fails, both storage totals fall back to zero and the storage usage
                // field shows the fallback text.
                val dataDirectory = runCatching { StatFs(Environment.getDataDirectory().absolutePath) }.getOrNull()
                val totalStorage = dataDirectory?.totalBytes ?: 0L
                val availableStorage = dataDirectory?.availableBytes ?: 0L
                val memoryInfo = ActivityManager.MemoryInfo()
                (activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(memoryInfo)
                val totalRam = memoryInfo.totalMem
                val availableRam = memoryInfo.availMem
                val usedRam = (totalRam - availableRam).coerceAtLeast(0)
                // Integer percent, truncated: 3 GB used of 8 GB gives 300 / 8 = 37.
                val ramUsage = if (totalRam <= 0) 0 else ((usedRam * 100) / totalRam).toInt()
                val usedStorage = (totalStorage - availableStorage).coerceAtLeast(0)
                // Tenths kept by integer math: 37 used of 128 gives 37000 / 128 = 289, then 289 /
                // 10.0 = 28.9, shown as "28.9%".
                val storageUsage = if (totalStorage <= 0L) 0.0 else usedStorage * 1000 / totalStorage / 10.0
                // With a null receiver this only returns the sticky battery intent and registers
                // nothing; the intent may be null.
                val batteryIntent = activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                val deviceInfo = mapOf(
                    "batteryLevel" to (batteryPercentage?.takeIf { it >= 0 }?.let { "$it%" } ?: "不能展示"),
                    "availableStorage" to MainActivity.formatBytes(availableStorage),
                    "brightness" to runCatching {
                        // The raw setting runs 0–255, so 128 gives 50%; a missing setting or any
                        // other exception yields the fallback text.
                        val screenBrightness = Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
                        "${(screenBrightness / 255.0 * 100).toInt()}%"
                    }.getOrDefault("不能展示"),
                    "deviceModel" to "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifEmpty { "不能展示" },
                    "processor" to Build.HARDWARE.ifBlank { "不能展示" },
                    "physicalMemory" to MainActivity.formatBytes(totalRam),
                    "ramUsage" to (if (totalRam > 0) "$ramUsage%" else "不能展示"),
                    "ramDesc" to (if (totalRam > 0) "已用 ${MainActivity.formatBytes(usedRam)} / ${MainActivity.formatBytes(totalRam)}" else "不能展示"),
                    "totalStorage" to "总容量 ${MainActivity.formatBytes(totalStorage)}",
                    "storageUsage" to (if (totalStorage > 0) "%.1f%%".format(storageUsage) else "不能展示"),
                    "releasableCache" to MainActivity.formatBytes(
                        listOf(activity.cacheDir, activity.codeCacheDir).sumOf { MainActivity.directorySize(it) },
                    ),
                    "screenResolution" to "${displayMetrics.widthPixels} x ${displayMetrics.heightPixels}",
                    "batteryInfoLabel" to "电池容量",
                    "batteryStatus" to run {
                        // Excluding levels of zero or below keeps the division by the level
                        // further down from dividing by zero.
                        if (batteryManager == null || batteryPercentage == null || batteryPercentage <= 0) {
                            "不能展示"
                        } else {
                            val chargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
                            // `getIntProperty` returns `Int.MIN_VALUE` when the property is
                            // unsupported.
                            if (chargeCounter <= 0 || chargeCounter == Int.MIN_VALUE) {
                                "不能展示"
                            } else {
                                // Full capacity estimated from the remaining charge (µAh) and the current level.
                                val designCapacity = chargeCounter / 1000.0 / (batteryPercentage / 100.0)
                                // For example, 2,000,000 µAh remaining at 50% gives 2000 / 0.5 =
                                // 4000 mAh.
                                if (designCapacity <= 0.0) "不能展示" else "约 ${designCapacity.toInt()} mAh"
                            }
                        }
                    },
                    "batteryTemperature" to run {
                        val temperature = batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE) ?: Int.MIN_VALUE
                        // The extra is in tenths of a degree, so 305 shows as "30.5 ℃"; zero or
                        // below counts as unavailable.
                        if (temperature == Int.MIN_VALUE || temperature <= 0) "系统未公开" else "%.1f ℃".format(temperature / 10.0)
                    },
                    "chargingPower" to run {
                        if (batteryManager == null || batteryIntent == null) {
                            "正在获取中"
                        } else {
                            val currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                            val voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
                            val plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                            // A `plugged` value of 0 means no power source, so no charging figure
                            // is shown.
                            if (currentNow == Int.MIN_VALUE || currentNow == 0 || voltage <= 0 || plugged == 0) {
                                "正在获取中"
                            } else {
                                // Current is in µA and voltage in mV.
                                val watts = abs(currentNow) / 1_000_000.0 * voltage / 1000.0
                                // The absolute value covers devices that report charging current
                                // as negative; for example, 2,000,000 µA at 5000 mV gives 10.0 W.
                                // Readings under 0.5 W are treated as not yet settled.
                                if (watts < 0.5) "正在获取中" else "%.1fW 智能充电".format(watts)
                            }
                        }
                    },
                    "networkLatency" to "正在探测",
                    "connectionType" to run {
                        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                            ?: return@run "不能展示"
                        // No active network gets its own label, separate from the
                        // unavailable-service case.
                        val network = connectivityManager.activeNetwork ?: return@run "无网络"
                        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@run "不能展示"
                        // The check order decides the label when a network has several transports:
                        // Wi-Fi wins over cellular, and cellular over Ethernet.
                        when {
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "无线 Wi-Fi"
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "蜂窝网络"
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
                            else -> "其他网络"
                        }
                    },
                    "gateway" to "192.168.1.1",
                    "dns" to "8.8.8.8",
                    "subnetMask" to "255.255.255.0",
                    "localIp" to runCatching {
                        // Takes the first non-loopback IPv4 address over all interfaces in
                        // enumeration order; any exception gives the fallback text.
                        NetworkInterface.getNetworkInterfaces().toList()
                            .flatMap { networkInterface -> networkInterface.inetAddresses.toList() }
                            .firstOrNull { address -> !address.isLoopbackAddress && address is Inet4Address }
                            ?.hostAddress
                            ?: "不能展示"
                    }.getOrDefault("不能展示"),
                    "systemVersion" to "Android ${Build.VERSION.RELEASE}",
                    "buildVersion" to Build.ID.ifBlank { "不能展示" },
                    "kernelVersion" to (System.getProperty("os.version") ?: "不能展示"),
                    "uptime" to run {
                        // For example, 7,500 s of uptime is 125 minutes, shown as 2 hours 5
                        // minutes.
                        val totalMinutes = SystemClock.elapsedRealtime() / 1000 / 60
                        val hours = totalMinutes / 60
                        val minutes = totalMinutes % 60
                        "${hours}小时${minutes}分"
                    },
                )
                methodResult.success(deviceInfo)
            }

            "cleanAppCache" -> {
                // Deletes the contents but keeps the directories themselves. `delete()` failures
                // return false and are ignored, so `true` only means nothing threw.
                val cleared = runCatching {
                    listOf(activity.cacheDir, activity.codeCacheDir).forEach { directory ->
                        directory.listFiles()?.forEach { child -> child.walkBottomUp().forEach { it.delete() } }
                    }
                    true
                }.getOrDefault(false)
                methodResult.success(cleared)
            }

            "getAppBuildNumber" -> {
                methodResult.success("32")
            }

            "prepareUmengAnalyticsInitialization" -> {
                // A missing key reads as false, so analytics stay off until consent is stored.
                val consent = activity.getSharedPreferences(
                    "FlutterSharedPreferences",
                    Context.MODE_PRIVATE,
                ).getBoolean("flutter.privacy_consent_agreed", false)
                if (!consent) {
                    methodResult.error(
                        "privacy_not_agreed",
                        "Privacy consent is required before initializing Umeng.",
                        null,
                    )
                    return
                }

                // The binding-based preparation runs before `initUmeng`; a non-`ChannelBinding`
                // argument throws here.
                activity.prepareUmengAnalytics(argument as ChannelBinding)
                PlatformSupport.initUmeng(activity)
                methodResult.success(null)
            }

            "openExternalUrl" -> {
                // A missing or blank URL returns false rather than an error.
                val url = call.argument<String>("url")?.trim().orEmpty()
                if (url.isEmpty()) {
                    methodResult.success(false)
                    return
                }
                // Failures such as no app handling the URI are reported as false, not as a channel
                // error.
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    )
                    methodResult.success(true)
                } catch (exception: Exception) {
                    methodResult.success(false)
                }
            }

            "downloadUpdatePackage" -> {
                val url = call.argument<String>("url")?.trim().orEmpty()
                if (url.isEmpty()) {
                    methodResult.success(false)
                    return
                }
                try {
                    // The activity's return value is passed through unchanged; a thrown exception
                    // becomes a `download_update_failed` error carrying its message.
                    methodResult.success(activity.downloadUpdatePackage(url))
                } catch (exception: Exception) {
                    methodResult.error(
                        "download_update_failed",
                        exception.message,
                        null,
                    )
                }
            }

            else -> methodResult.notImplemented()
        }
    }

    // Forwards split info updates to the embedding callback.
    override fun accept(value: Any) {
        // Here `owner` must be the embedding callback and `argument` an `EmbeddingCompat`, the
        // opposite of the call path's expectations.
        EmbeddingCompat.forwardSplitInfo(
            owner as EmbeddingInterfaceCompat.EmbeddingCallbackInterface,
            argument as EmbeddingCompat,
            value as List<*>,
        )
    }

}
