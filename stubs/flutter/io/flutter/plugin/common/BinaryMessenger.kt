/*
 * Stand-in for Flutter's BinaryMessenger. Channels are routed by name with the messages passed as
 * objects, not encoded. The native side registers through MethodChannel and EventChannel; the Dart
 * side (a test or the start) uses the members below.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val nativeHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Dart calls [method] on [channel]: its native handler answers [result], or notImplemented when none. */
    fun invokeNative(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        nativeHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }

    /** Dart handles native invokeMethod calls on [channel]. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        dartHandlers[channel] = handler
    }

    /** Dart listens to the event [channel]; [events] receives what the native side sends. */
    fun listen(channel: String, events: EventChannel.EventSink) {
        streamHandlers.getValue(channel).onListen(null, events)
    }

    fun cancel(channel: String) {
        streamHandlers.getValue(channel).onCancel(null)
    }
}
