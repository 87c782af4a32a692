/* Stand-in for Flutter's MethodChannel, routed by name through the BinaryMessenger stand-in. */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.nativeHandlers[name] = handler
    }

    /** Calls the Dart side's handler of this channel; without one the callback gets notImplemented. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        messenger.dartHandlers[name]?.onMethodCall(MethodCall(method, arguments), callback) ?: callback.notImplemented()
    }
}
