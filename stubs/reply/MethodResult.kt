// Stand-in for the Flutter engine's reply to a method call: keeps what the handler answered.
package reply

import channel.ResultBase

class MethodResult : ResultBase {
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var errorDetails: Any? = null
    var isNotImplemented = false

    fun success(result: Any?) {
        value = result
    }

    fun error(code: String, message: String?, details: Any?) {
        errorCode = code
        errorMessage = message
        errorDetails = details
    }

    fun notImplemented() {
        isNotImplemented = true
    }
}
