package com.elbelio.mystream.activity

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.elbelio.mystream.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject
import java.io.IOException

/**
 * Reads the answer on OkHttp's thread and hands it to the main thread: a successful answer to
 * onSuccess, an error answer or a network failure to onError, which tells the user.
 */
open class ApiCallback(val context: Context) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post { onError(context.getString(R.string.network_error)) }
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body()
        // The body is read in full here, on OkHttp's thread, so the main thread never reads from
        // the network. A missing body becomes an empty one.
        val buffered = response.newBuilder()
            .body(ResponseBody.create(body?.contentType(), body?.bytes() ?: ByteArray(0))).build()
        Handler(Looper.getMainLooper()).post {
            if (buffered.isSuccessful) {
                onSuccess(call, buffered)
            } else {
                // A body that is not JSON, or has no "message", gives an empty text, which onError
                // shows as the unknown-error text.
                onError(getJson(buffered.body()?.string() ?: "")?.optString("message") ?: "")
            }
        }
    }

    open fun onSuccess(call: Call, response: Response) {
    }

    open fun onError(message: String) {
        val text = if (message.isEmpty()) context.getString(R.string.unknown_error_text) else message
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * The body as a JSON object, or null when it is not one.
     */
    fun getJson(body: String): JSONObject? {
        return try {
            JSONObject(body)
        } catch (e: Exception) {
            null
        }
    }
}
