/*
 * Wraps socket emits in typed request/response helpers that use the shared core instance's Gson
 * and network logger. Each emitWith* function serializes the payload, logs the send, emits with a
 * 60-second ack and maps the ack arguments onto success or error according to its own reply shape.
 * A failure in any branch is thrown, caught, passed to logEventError and then reported through
 * error. waitFor instead registers a lasting listener, and emitEvent sends with no ack at all.
 */
package app.connection

import app.observer.util.toJSON
import com.privator.core_av.PrivatorCoreAV
import com.google.gson.reflect.TypeToken
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck
import io.socket.emitter.Emitter
import org.json.JSONObject

/**
 * Expects the ack to carry the result as its first argument.
 */
inline fun <reified T> Emitter.emitWithAck(event: String, payload: Any?, crossinline success: (T) -> Unit, crossinline error: (String) -> Unit) {
    // A null payload is reported through error and the function returns before anything is
    // emitted.
    if (payload == null) error("Object to Emit was null").let { return }

    (PrivatorCoreAV.getInstance()!! as PrivatorCoreAV).run {
        // A String payload is sent unchanged; any other object is serialized with the toJSON
        // extension.
        val jsonObject = payload as? String ?: gson.toJSON(payload)
        networkLogger?.onMessageSent("com.privator.core_av", event)
        networkLogger?.onMessageSent("com.privator.core_av", "$jsonObject")
        // Unlike the other emitWith* helpers, this sends an extra empty JSONObject before the ack.
        // The timeout is 1000 * 60 = 60,000 ms.
        emit(event, jsonObject, JSONObject(), object : AckWithTimeOut(1000 * 60) {
            override fun call(vararg args: Any?) {
                // The ack body runs only when isFirstCall(args) is true; otherwise it returns
                // without calling success or error.
                if (!isFirstCall(*args)) return
                try {
                    // A NoAck first argument marks the timeout case, which is reported as "Server
                    // response timed out!!".
                    if (args.firstOrNull() is NoAck) {
                        throw Exception("Server response timed out!!")
                    } else if (args.isEmpty() || args.size == 1 && args[0] == null) {
                        throw Throwable("response is null!!")
                    } else if (args[0] != null) {
                        networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))
                        // Decoding through T::class.java gives Gson only the raw class, so type
                        // arguments of a generic T are not available here. The TypeToken-based
                        // helpers below keep them.
                        success(gson.fromJson(args[0].toString(), T::class.java))
                    } else {
                        // Reached only with a null first argument and more arguments after it. For
                        // example, (null, "not found") leads to error("not found"). A non-String
                        // second argument gives a null message, which falls back to the default
                        // text.
                        throw Throwable(args[1] as? String)
                    }
                } catch (e: Throwable) {
                    logEventError(event, e, request = null, *args)
                    error(e.message ?: "Failed to convert response from server")
                }
            }
        })
    }
}

// The ack answers either ("success", payload) or (true).
inline fun <reified T> Emitter.emitWithSuccessAck(
    event: String,
    payload: Any?,
    crossinline success: (T) -> Unit,
    crossinline error: (String) -> Unit
) {
    if (payload == null) error("Object to Emit was null").let { return }
    (PrivatorCoreAV.getInstance()!! as PrivatorCoreAV).run {
        val jsonObject = payload as? String ?: gson.toJSON(payload)
        networkLogger?.onMessageSent("com.privator.core_av", event)
        networkLogger?.onMessageSent("com.privator.core_av", "$jsonObject")
        // No empty JSONObject is sent here, so the ack follows the payload directly.
        emit(event, jsonObject, object : AckWithTimeOut(1000 * 60) {
            override fun call(vararg args: Any?) {
                if (!isFirstCall(*args)) return
                try {
                    if (args.firstOrNull() is NoAck) {
                        throw Exception("Server response timed out!!")
                    } else if (args.isEmpty() || args.size == 1 && args[0] == null) {
                        throw Throwable("response is null!!")
                    } else if (args[0] == "success") {
                        networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))
                        success(gson.fromJson(args[1].toString(), T::class.java))
                    } else if (args[0] == true) {
                        networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))
                        success(gson.fromJson(args[0].toString(), T::class.java))
                    } else {
                        // The error text is args[1] when present, else args[0]. For example,
                        // ("failed", "denied") gives "denied", and a lone "denied" also gives
                        // "denied".
                        throw Throwable(args.getOrElse(1) { args[0] } as? String)
                    }
                } catch (e: Throwable) {
                    // Unlike emitWithAck, the sent payload is included in the error log.
                    logEventError(event, e, request = jsonObject, *args)
                    error(e.message ?: "Failed to convert response from server")
                }
            }
        })
    }
}

inline fun <reified T> Emitter.emitWithFalseAck(
    event: String,
    payload: Any?,
    crossinline success: (T) -> Unit,
    crossinline error: (String) -> Unit
) {
    if (payload == null)
        error("Object to Emit was null").let { return }
    (PrivatorCoreAV.getInstance()!! as PrivatorCoreAV).run {
        val jsonObject = payload as? String ?: gson.toJSON(payload)
        networkLogger?.onMessageSent("com.privator.core_av", event)
        networkLogger?.onMessageSent("com.privator.core_av", "$jsonObject")

        emit(event, jsonObject, object : AckWithTimeOut(1000 * 60) {
            override fun call(vararg args: Any?) {
                if (!isFirstCall(*args)) return
                try {
                    if (args.firstOrNull() is NoAck) {
                        throw Exception("Server response timed out!!")
                    } else if (args.isEmpty() || args.size == 1 && args[0] == null) {
                        throw Throwable("response is null!!")
                    } else if (args[0] == false) {
                        networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))
                        // The anonymous TypeToken captures the reified T with its type arguments,
                        // so generic results such as lists decode correctly.
                        success(gson.fromJson(args[1].toString(), object : TypeToken<T>() {}.type))
                    } else {
                        // The error is args[1] after a true, or args[0] when it comes alone.
                        throw Throwable(args.getOrElse(1) { args[0] } as? String)
                    }
                } catch (e: Throwable) {
                    logEventError(event, e, request = jsonObject, *args)
                    error(e.message ?: "Failed to convert response from server")
                }
            }
        })
    }
}

inline fun <reified T> Emitter.emitWithPayloadAck(
    event: String,
    payload: Any?,
    crossinline success: (T) -> Unit,
    crossinline error: (String) -> Unit
) {
    if (payload == null)
        error("Object to Emit was null").let { return }

    (PrivatorCoreAV.getInstance()!! as PrivatorCoreAV).run {
        val jsonObject = payload as? String ?: gson.toJSON(payload)
        networkLogger?.onMessageSent("com.privator.core_av", event)
        networkLogger?.onMessageSent("com.privator.core_av", "$jsonObject")

        emit(event, jsonObject, object : AckWithTimeOut(1000 * 60) {
            override fun call(vararg args: Any?) {
                if (!isFirstCall(*args)) return
                try {
                    if (args.firstOrNull() is NoAck) {
                        throw Exception("Server response timed out!!")
                    } else if (args.isEmpty() || args.size == 1 && args[0] == null) {
                        throw Throwable("response is null!!")
                    } else if (args.size == 1 && args[0] != null) {
                        networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))
                        success(gson.fromJson(args[0].toString(), object : TypeToken<T>() {}.type))
                    } else {
                        // The error text comes from args[1], or is null (and then defaults) when
                        // args[1] is not a String.
                        throw Throwable(args[1] as? String)
                    }
                } catch (e: Throwable) {
                    logEventError(event, e, request = jsonObject, *args)
                    error(e.message ?: "Failed to convert response from server")
                }
            }
        })
    }
}

/**
 * Uses on, so the listener stays registered and handles every later emission of the event. The
 * callbacks are noinline because they are stored in the ResponseListener.
 */
inline fun <reified T> Emitter.waitFor(event: String, noinline success: (T) -> Unit, noinline error: ((String) -> Unit)? = null) {
    on(event, ResponseListener(event, success, error, object : TypeToken<T>() {}.type))
}

fun logEventError(event: String, exception: Throwable, request: Any?, vararg args: Any?) {
    (PrivatorCoreAV.getInstance()!! as PrivatorCoreAV).run {
        // A request that is not already a JSONObject is wrapped as {"request": request}. A NoAck
        // first argument is printed as "NoAck" instead of being serialized.
        val message = """
                Event error failed!!!!:
                event = $event
                error_message = $exception
                request = ${(request as? JSONObject) ?: JSONObject().put("request", request)}
                response = ${args.firstOrNull().let { if (it is NoAck) "NoAck" else gson.toJson(args) }}
                """
        networkLogger?.onError("com.privator.core_av", message)
    }
}

/**
 * Fire-and-forget: no ack is attached, so the server's reply cannot reach the caller.
 */
fun <T> Emitter.emitEvent(event: String, payload: Any?) {
    if (payload == null)
        // Unlike the emitWith* helpers, a null payload throws here instead of calling an error
        // callback.
        throw Throwable("Object to Emit was null")

    (PrivatorCoreAV.getInstance()!! as PrivatorCoreAV).run {
        val jsonObject = payload as? String ?: gson.toJSON(payload)
        networkLogger?.onMessageSent("com.privator.core_av", event)
        networkLogger?.onMessageSent("com.privator.core_av", "$jsonObject")

        // Sends the same extra empty JSONObject argument that emitWithAck sends.
        emit(event, jsonObject, JSONObject())
    }
}
