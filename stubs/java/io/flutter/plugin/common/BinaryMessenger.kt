// Stands in for the Flutter engine's messenger. A run plays the Dart side: call() sends a call to the
// app's handler and returns its reply; calls the app sends to Dart are recorded and answered by dartAnswers.
package io.flutter.plugin.common

class BinaryMessenger {
    /** The reply to one call: answered once success, error or notImplemented has come. */
    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null

        override fun success(result: Any?) { answered = true; value = result }
        override fun error(code: String, message: String?, details: Any?) { answered = true; errorCode = code }
        override fun notImplemented() { answered = true; errorCode = "notImplemented" }
    }

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    /** Calls the app sent to Dart, as channel to call. */
    val sentToDart = ArrayList<Pair<String, MethodCall>>()
    /** What Dart answers to a method the app calls on it; methods not listed get no answer. */
    val dartAnswers = HashMap<String, Any?>()

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), it) }

    fun toDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        sentToDart.add(channel to call)
        if (dartAnswers.containsKey(call.method)) callback?.success(dartAnswers[call.method])
    }
}
