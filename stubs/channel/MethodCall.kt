// Stand-in for the Flutter engine's method call: the method's name and its arguments as the Dart side sent them.
package channel

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Non-map arguments give null here, whereas Flutter's MethodCall.argument also reads a
     * JSONObject and throws ClassCastException for anything else.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
