/*
 * Turns a socket event emission into a typed callback: it logs the arguments, decodes them with
 * Gson into `type` and passes the result to `success`. Any failure is logged and then reported to
 * `error` with a fixed message.
 */
package app.connection

import com.privator.core_av.PrivatorCoreAV
import io.socket.emitter.Emitter
import org.json.JSONObject
import java.lang.reflect.Type

// type is the Gson target type of the response, taken from the caller's reified T.
class ResponseListener<T>(val event: String, val success: (T) -> Unit, val error: ((String) -> Unit)? = null, val type: Type) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        try {
            (PrivatorCoreAV.getInstance()!! as PrivatorCoreAV).run {
                networkLogger?.onMessageReceived("com.privator.core_av", event)
                networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))

                if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")

                // A JSONObject first argument is decoded from its own text. Anything else makes
                // the whole argument array be serialized, so args ("a") becomes ["a"] and `type`
                // must accept a list.
                val response = if (args[0] is JSONObject) args[0].toString() else gson.toJson(args)

                success(gson.fromJson(response, type))
            }
        } catch (e: Throwable) {
            logEventError(event, e, request = null, args)
            // Whatever the cause, including an empty argument array, the caller only sees this
            // fixed text; the real exception goes to the log.
            error?.let { it("Failed to convert response from server") }
        }
    }
}
