// Stands in for the Flutter engine's method channel: handlers and calls go through the stand-in messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(code: String, message: String?, details: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    /** Sends a call to the Dart side; its answer (if Dart answers) goes to [callback]. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) = messenger.toDart(name, MethodCall(method, arguments), callback)
}
