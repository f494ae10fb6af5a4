// Stand-in for the Flutter engine's binding of the app's method channel: the application context, the handler
// registered on the channel, and the entry through which a call from the Dart side reaches that handler.
package binding

import android.content.Context
import channel.MethodCall
import channel.MethodCallHandler
import reply.MethodResult

class ChannelBinding(val applicationContext: Context) {
    lateinit var handler: MethodCallHandler

    fun invokeFromDart(method: String, arguments: Any? = null): MethodResult =
        MethodResult().also { handler.onMethodCall(MethodCall(method, arguments), it) }
}
