/*
 * Wraps a Socket.IO socket behind suspend calls. connect wires the socket's and manager's events
 * into two state flows, the connection state and the register flag, and into abstract hooks a
 * subclass implements. send and its wrappers suspend on those flows before emitting. ask emits
 * with an Ack and resumes the waiting coroutine with the answer, and parse turns that answer into
 * the wanted type through Gson. connect must run before any emit, since gson is lateinit and
 * socket starts null. Callback and SocketRequest.Callback carry answers to callback-style callers.
 */
package unnamed

import com.google.gson.Gson
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import java.lang.reflect.Type
import java.net.SocketTimeoutException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * One 30-second limit serves both waiting on the state flows and waiting for an ack.
 */
private const val TIMEOUT = 30_000L

/**
 * Socket.IO client. Pushes reach typed handlers; an emit that waits for an answer takes the
 * server's ack and parses it with Gson. emit/request wait until the user is registered,
 * emitOnConnect/requestOnce only until connected, emitDirect not at all.
 */
abstract class SocketClient {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED }
    enum class MessageType { SENT, RECEIVED, TIMEOUT }

    private var socket: Socket? = null
    private lateinit var gson: Gson
    private val state = MutableStateFlow(State.DISCONNECTED)
    /**
     * Three states: false waits, true lets send go on, null makes send throw.
     */
    private val auth = MutableStateFlow<Boolean?>(false) // true: registered, null: register failed
    /**
     * Counts connect errors since the last successful connect.
     */
    private var errors = 0

    abstract fun onOpen(vararg objects: Any?)
    abstract fun onClose()
    abstract fun onDisconnect()
    abstract fun onMessage(type: MessageType, action: String, o: Any?)
    abstract fun onMessageError(action: String, error: String?, o: Any?)
    abstract fun onReopen(vararg objects: Any?)
    abstract fun onReconnecting(attempt: Int)
    abstract fun onError(e: Exception?, attempt: Int)

    open fun connect(url: String, gson: Gson, options: IO.Options) {
        this.gson = gson
        // The old socket's handlers are removed before it closes, so its disconnect events can't
        // reset the flows after the new socket is made.
        socket?.off()
        socket?.close()
        // Each new connection needs a fresh register before send proceeds.
        auth.value = false
        state.value = State.CONNECTING
        socket = IO.socket(url, options).apply {
            on(Socket.EVENT_CONNECT) { errors = 0; state.value = State.CONNECTED; onOpen(*it) }
            // Clearing auth on disconnect makes emits after a reconnect wait until the user is
            // registered again.
            on(Socket.EVENT_DISCONNECT) { state.value = State.DISCONNECTED; auth.value = false; onDisconnect() }
            // errors++ hands onError the count before this error: 0 for the first failure, 1 for
            // the second, until a connect resets it.
            on(Socket.EVENT_CONNECT_ERROR) { state.value = State.DISCONNECTED; onError(it.getOrNull(0) as? Exception, errors++) }
            io().on(Manager.EVENT_CLOSE) { onClose() }
            // The manager's first argument is taken as the attempt number; a reconnect attempt
            // moves the state back to CONNECTING.
            io().on(Manager.EVENT_RECONNECT_ATTEMPT) { state.value = State.CONNECTING; onReconnecting(it[0] as Int) }
            io().on(Manager.EVENT_RECONNECT) { onReopen(*it) }
            connect()
        }
    }

    fun disconnect() {
        // The state is set before the socket reports its own disconnect, so callers reading
        // getState see DISCONNECTED at once.
        state.value = State.DISCONNECTED
        socket?.disconnect()
    }

    fun isConnected() = socket?.connected() == true
    fun socketId(): String? = socket?.id()
    fun getState() = state.value
    fun setAuthorized(authorized: Boolean) { auth.value = authorized }
    /**
     * Clearing the failure sets auth back to false (waiting), not to registered.
     */
    fun setRegisterFailed(failed: Boolean) { auth.value = if (failed) null else false }

    /** Runs the reopen path again (register and reload the bookings) on the open connection. */
    fun reload(reason: String?) = onReopen(reason)

    /** Handles the push [event]: its first argument parsed into [classOfT] is handed on as args[0]. */
    fun on(event: String, handler: (Array<out Any?>) -> Unit, classOfT: Class<*>) {
        // Removing the event's listeners first means a second on() for the same event replaces the
        // handler instead of adding one.
        socket?.off(event)
        socket?.on(event) { args ->
            try {
                onMessage(MessageType.RECEIVED, event, args.getOrNull(0))
                // The handler always gets a one-element array, holding null when the push has no
                // argument or parses to nothing.
                handler(arrayOf(parse<Any>(args.getOrNull(0), classOfT)))
            } catch (e: Exception) {
                // Parse and handler exceptions both end here, so one bad push never stops later
                // ones.
                onMessageError(event, e.message, e)
            }
        }
    }

    /** Sends once the user is registered; with [isBody] it waits for the answer, else returns null at once. */
    open suspend fun <S> send(action: String, params: Any?, callback: Callback<S>?, classOfT: Type?, isBody: Boolean): S? {
        // first resumes on true or on null; null throws here, and if neither comes within 30 s
        // withTimeout throws TimeoutCancellationException.
        if (withTimeout(TIMEOUT) { auth.first { it != false } } == null) throw IllegalStateException("register failed")
        // The callback sees the same result that is returned, which is null when isBody is false.
        return ask<S>(action, params, classOfT, isBody).also { callback?.onResult(it) }
    }

    suspend fun <T> emit(action: String, params: JSONObject, classOfT: Class<T>): T = emit(action, params, classOfT as Type)
    /**
     * answer turns a null result into IllegalStateException, so this returns non-null or throws.
     */
    suspend fun <T> emit(action: String, params: JSONObject, type: Type): T = send<T>(action, params, null, type, true).answer(action)
    suspend fun <T> emitChat(action: String, params: JSONObject, classOfT: Class<T>): T = emit(action, params, classOfT)
    suspend fun <T> request(action: String, params: JSONObject, classOfT: Class<T>): T = emit(action, params, classOfT)
    /**
     * Like request, but a null answer comes back as null instead of throwing.
     */
    suspend fun <T> requestAs(action: String, params: JSONObject, classOfT: Class<T>): T? = send(action, params, null, classOfT, true)
    suspend fun <T> requestRaw(action: String, params: Any?, classOfT: Class<T>, isBody: Boolean): T? = send(action, params, null, classOfT, isBody)

    /** Sent without waiting for an answer; while offline socket.io keeps it until the connection opens. */
    suspend fun emitQueued(action: String, params: JSONObject, classOfT: Class<*>): Any = send<Any>(action, params, null, classOfT, false) ?: Unit

    suspend fun <T> emitDirect(action: String, params: JSONObject, classOfT: Class<T>): T {
        // Skips both waits; when the socket is not connected, check throws IllegalStateException
        // before anything is sent.
        check(isConnected()) { "not connected" }
        return ask<T>(action, params, classOfT, true).answer(action)
    }

    suspend fun <T> emitOnConnect(action: String, params: JSONObject, classOfT: Class<T>): T {
        // Waits only for CONNECTED, not for register, so these events can go out before the user
        // is signed in.
        withTimeout(TIMEOUT) { state.first { it == State.CONNECTED } }
        return ask<T>(action, params, classOfT, true).answer(action)
    }

    suspend fun <T> requestOnce(action: String, params: JSONObject, classOfT: Class<T>): T = emitOnConnect(action, params, classOfT)

    /** Emits [queries] as the event named by its "action"; the answer (null on failure) goes to [callback]. */
    fun emitWithCallback(queries: JSONObject, callback: SocketRequest.Callback?) {
        // Each call launches on its own scope on Dispatchers.IO, so the caller returns at once and
        // nothing cancels the work.
        CoroutineScope(Dispatchers.IO).launch {
            // The whole queries object, "action" key included, is sent as the params; a missing
            // "action" throws JSONException, which also ends in a null callback.
            runCatching { send<Any>(queries.getString("action"), queries, callback, Any::class.java, true) }
                .onFailure { callback?.onResult(null) }
        }
    }

    private suspend fun <S> ask(action: String, params: Any?, type: Type?, answer: Boolean): S? {
        // A null socket, before the first connect, throws instead of sending.
        val s = socket ?: throw IllegalStateException("not connected")
        onMessage(MessageType.SENT, action, params)
        if (!answer) {
            // Sent without an Ack, so nothing waits and the result is null.
            s.emit(action, params)
            return null
        }
        // If no ack arrives within 30 s, the wait is cancelled; a TIMEOUT message is logged and
        // SocketTimeoutException is thrown.
        val args = withTimeoutOrNull(TIMEOUT) {
            // The Ack resumes the suspended coroutine with all the answer's arguments; only the
            // first is used below.
            suspendCancellableCoroutine<Array<out Any?>> { c -> s.emit(action, arrayOf(params), Ack { c.resume(it) }) }
        } ?: run {
            onMessage(MessageType.TIMEOUT, action, params)
            throw SocketTimeoutException(action)
        }
        onMessage(MessageType.RECEIVED, action, args.getOrNull(0))
        return parse(args.getOrNull(0), type)
    }

    /**
     * null, JSONObject.NULL or no type give null. JSON values go in through their own text, and
     * anything else is first written out with gson.toJson, so a plain string answer "ok" becomes
     * the JSON string "\"ok\"" and parses back to "ok".
     */
    private fun <S> parse(value: Any?, type: Type?): S? =
        if (value == null || value == JSONObject.NULL || type == null) null
        else gson.fromJson(if (value is JSONObject || value is JSONArray) value.toString() else gson.toJson(value), type)

    /**
     * Gives the value, or throws IllegalStateException naming the action when it is null.
     */
    private fun <T> T?.answer(action: String): T = this ?: throw IllegalStateException("$action: no answer")
}

/**
 * A single-method interface, so Kotlin lambdas and Java callers can both pass it.
 */
fun interface Callback<S> {
    fun onResult(result: S?)
}

class SocketRequest {
    /**
     * Fixes the result type to Any for callers that take untyped answers.
     */
    fun interface Callback : unnamed.Callback<Any>
}

/** The app's one OkHttp client; the socket uses it for both its transports. */
@javax.inject.Singleton
class HttpClient @javax.inject.Inject constructor() : OkHttpClient()

/**
 * A type string with an optional code and payload, both null unless given.
 */
class SocketEvent(val type: String, val code: Int? = null, val data: Any? = null)
