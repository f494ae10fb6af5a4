// Stand-in for the Flutter engine's handler of calls on a method channel.
package channel

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: ResultBase)
}
